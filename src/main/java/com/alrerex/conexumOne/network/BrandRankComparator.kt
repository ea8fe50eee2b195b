/*
 * Orders brands ascending by rank; getBrandsByOrder sorts its results with it.
 */
package com.alrerex.conexumOne.network

import com.alrerex.conexumOne.model.Brand

class BrandRankComparator : Comparator<Brand> {
    override fun compare(lhs: Brand, rhs: Brand): Int {
        return compareValues(lhs.rank, rhs.rank);
    }
}
