/*
 * Room row for the person table that also implements Parcelable so it can be passed between
 * Android components. writeToParcel writes every field in declaration order, with dates as epoch
 * milliseconds. The Parcel constructor reads them back in that same order, and the CREATOR
 * companion calls that constructor when Android rebuilds an instance.
 */
package com.meltarel.milkmanapp.db.Entities

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity(tableName = "person")
data class PersonEntity(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var personType: Int = 0,
    var name: String = "",
    var phoneNo: String = "",
    var milkTime: Int = 0,
    var morningQty: Float = 0.0f,
    var eveningQty: Float = 0.0f,
    var milkRate: Float = 0.0f,
    var startDate :Date = Date(),
    var area: String = "",
    var cityOrVillage: String = "",
    var address: String = "",
    var createdAt:Date = Date(),
    var status:Int = 1,
    var sortOrderNo:Int =0

):Parcelable{
    /**
     * Reads must mirror writeToParcel exactly, because swapping two reads silently moves values
     * into the wrong fields; each !! throws if a null string comes back.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readFloat(),
        parcel.readFloat(),
        parcel.readFloat(),
        Date(parcel.readLong()),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        Date(parcel.readLong()),
        parcel.readInt(),
        parcel.readInt()
    ) {}


    // Always returns 0.
    fun getMilkQty(milkTime: Int): Int {
        return 0
    }

    fun getPersonTypeLabel() : String {
        // Only personType 1 maps to Supplier; any other value, including the default 0, is
        // labelled Customer.
        return if(personType==1)  "Supplier" else "Customer"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(personType)
        parcel.writeString(name)
        parcel.writeString(phoneNo)
        parcel.writeInt(milkTime)
        parcel.writeFloat(morningQty)
        parcel.writeFloat(eveningQty)
        parcel.writeFloat(milkRate)
        // Stored as milliseconds since the epoch and rebuilt with Date(long) in the Parcel
        // constructor.
        parcel.writeLong(startDate.time)
        parcel.writeString(area)
        parcel.writeString(cityOrVillage)
        parcel.writeString(address)
        parcel.writeLong(createdAt.time)
        parcel.writeInt(status)
        parcel.writeInt(sortOrderNo)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes the static field Android looks up to recreate instances
     * from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<PersonEntity> {
        override fun createFromParcel(parcel: Parcel): PersonEntity {
            return PersonEntity(parcel)
        }

        override fun newArray(size: Int): Array<PersonEntity?> {
            return arrayOfNulls(size)
        }
    }
}
