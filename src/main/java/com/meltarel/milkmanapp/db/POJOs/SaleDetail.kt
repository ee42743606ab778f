/*
 * Holds a person's milk quantity with ids, sort order, name and location, and passes it through a
 * Parcel in the same seven-field layout as PurchaseDetail: writeToParcel writes in declaration
 * order and the Parcel constructor reads back in that order.
 */
package com.meltarel.milkmanapp.db.POJOs

import android.os.Parcel
import android.os.Parcelable

data class SaleDetail(
    var purchaseId: Int = 0,
    var personId: Int = 0,
    var personSortOrderNo: Int = 0,
    var personName: String = "",
    var milkQty: Float = 0f,
    var area: String = "",
    var cityOrVillage:String = ""
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readFloat(),
        parcel.readString()!!,
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(purchaseId)
        parcel.writeInt(personId)
        parcel.writeInt(personSortOrderNo)
        parcel.writeString(personName)
        parcel.writeFloat(milkQty)
        parcel.writeString(area)
        parcel.writeString(cityOrVillage)
    }

    /**
     * Zero because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SaleDetail> {
        override fun createFromParcel(parcel: Parcel): SaleDetail {
            return SaleDetail(parcel)
        }

        /**
         * Returns an all-null array that Android fills when it reads an array of these from a
         * Parcel.
         */
        override fun newArray(size: Int): Array<SaleDetail?> {
            return arrayOfNulls(size)
        }
    }
}
