/*
 * Carries one person's milk quantity with ids, sort order, name and location, and makes it
 * Parcelable: writeToParcel flattens the seven fields in declaration order and CREATOR rebuilds
 * the object through the Parcel constructor.
 */
package com.meltarel.milkmanapp.db.POJOs

import android.os.Parcel
import android.os.Parcelable

data class PurchaseDetail(
    var purchaseId: Int = 0,
    var personId: Int = 0,
    var personSortOrderNo: Int = 0,
    var personName: String = "",
    var milkQty: Float = 0f,
    var area: String = "",
    var cityOrVillage:String = ""
) : Parcelable {
    /**
     * Reads must follow writeToParcel's order exactly; swapping two Int reads would silently mix
     * up the ids.
     */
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

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that Android finds it as the static field Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<PurchaseDetail> {
        override fun createFromParcel(parcel: Parcel): PurchaseDetail {
            return PurchaseDetail(parcel)
        }

        override fun newArray(size: Int): Array<PurchaseDetail?> {
            return arrayOfNulls(size)
        }
    }
}
