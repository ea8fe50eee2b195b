/*
 * Orders categories by their position in DeviceHelper's main category id list; ids absent from
 * that list get -1 and sort first.
 */
package com.alrerex.conexumOne.jsetup

import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.model.Category

class CategoryComparator : Comparator<Category> {
    override fun compare(o1: Category, o2: Category) = compareValues(
        DeviceHelper.getMainCategoryIds().indexOf(o1.id),
        DeviceHelper.getMainCategoryIds().indexOf(o2.id)
    )
}
