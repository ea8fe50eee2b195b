/*
 * Sorts categories so ids later in DeviceHelper.deviceTypeOrder come first; ids absent from it get
 * index -1 and sort last.
 */
package com.alrerex.conexumOne.network

import com.alrerex.conexumOne.DeviceHelper
import com.alrerex.conexumOne.model.Category

class DeviceTypeOrderComparator : Comparator<Category> {
    override fun compare(o1: Category, o2: Category): Int {
        return compareValues(
                DeviceHelper.deviceTypeOrder.toList().indexOf(o2.id),
                DeviceHelper.deviceTypeOrder.toList().indexOf(o1.id))
    }
}
