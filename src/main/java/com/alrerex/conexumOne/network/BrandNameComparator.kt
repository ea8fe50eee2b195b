/*
 * Orders brands ascending by logo, which getBrands sets to the accent-folded brand name.
 */
package com.alrerex.conexumOne.network

import com.alrerex.conexumOne.model.Brand

class BrandNameComparator : Comparator<Brand> {
    override fun compare(lhs: Brand, rhs: Brand): Int {
        return compareValues(lhs.logo, rhs.logo);
    }
}
