/*
 * Pairs a person's morning and evening milk quantities and their ids for one received date, and
 * makes the pair Parcelable. Writing puts three Int ids and then two Float quantities into the
 * parcel, and leaves both dates out.
 */
package com.meltarel.milkmanapp.db.POJOs

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class MilkDetail(var morningMilkId: Int = 0,
                      var eveningMilkId: Int = 0,
                      var personId: Int = 0,
                      var morningMilkQty: Float = 0f,
                      var eveningMilkQty: Float = 0f,
                      var receivedDate: Date = Date(),
                      var createdAt: Date = Date()) : Parcelable {
    // Reading the dates back from a parcel is not implemented; this constructor always throws.
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        TODO("receivedDate"),
        TODO("createdAt"))

    /**
     * The write order has to match the read order in the Parcel constructor: morning id, evening
     * id, person id, morning quantity, then evening quantity.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(morningMilkId)
        parcel.writeInt(eveningMilkId)
        parcel.writeInt(personId)
        parcel.writeFloat(morningMilkQty)
        parcel.writeFloat(eveningMilkQty)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MilkDetail> {
        /**
         * These totals live on the companion, so every MilkDetail shares one pair of values
         * instead of each having its own.
         */
        var totalMilkQty = 0.0
        var totalBill = 0.0
        override fun createFromParcel(parcel: Parcel): MilkDetail {
            return MilkDetail(parcel)
        }

        override fun newArray(size: Int): Array<MilkDetail?> {
            // The array holds size null slots, and a size of 0 gives an empty array.
            return arrayOfNulls(size)
        }
    }
}
