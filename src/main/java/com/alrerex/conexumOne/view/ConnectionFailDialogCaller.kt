/*
 * Receives which dialog button was pressed. Its Parcelable default members let an implementation
 * be stored in a Bundle.
 */
package com.alrerex.conexumOne.view

import android.os.Parcel
import android.os.Parcelable

interface ConnectionFailDialogCaller:  Parcelable {
    fun onOkClicked()
    fun onNoClicked()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        //Nothing to do here
    }
}
