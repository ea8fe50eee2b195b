/*
 * Orders categories by their position in DeviceHelper's other category id list; ids absent from
 * that list get -1 and sort first.
 */
package com.alrerex.conexumOne.jsetup

import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.model.Category

class OtherCategoryComparator : Comparator<Category> {
    override fun compare(o1: Category, o2: Category) = compareValues(
        DeviceHelper.getOtherCategoryIds().indexOf(o1.id),
        DeviceHelper.getOtherCategoryIds().indexOf(o2.id)
    )
}
