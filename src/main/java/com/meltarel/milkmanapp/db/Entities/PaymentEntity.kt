/*
 * Holds one row of the payment table and lets it be passed between Android components as a
 * Parcelable. The Parcel constructor reads the fields in exactly the order writeToParcel writes
 * them, and both dates travel as epoch milliseconds, so the two must be changed together.
 */
package com.meltarel.milkmanapp.db.Entities

import android.os.Parcel
import android.os.Parcelable

import androidx.room.Entity
import androidx.room.PrimaryKey

import java.util.Date

/**
 * Because the key is autoGenerate, an id of 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "payment")
data class PaymentEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0,
    var personId: Int = 0,
    var cash: Int = 0,
    var note: String = "",
    var billingMonth: Int = 0,
    var transactionDate: Date = Date(),
    var createdAt: Date = Date()
) : Parcelable {

    // Dates are parcelled as epoch milliseconds
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        Date(parcel.readLong()),
        Date(parcel.readLong())
    )

    /**
     * Reading back in any other order would put values into the wrong fields, because a Parcel
     * carries no field names.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(personId)
        parcel.writeInt(cash)
        parcel.writeString(note)
        parcel.writeInt(billingMonth)
        parcel.writeLong(transactionDate.time)
        parcel.writeLong(createdAt.time)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaymentEntity> {
        override fun createFromParcel(parcel: Parcel): PaymentEntity {
            return PaymentEntity(parcel)
        }

        override fun newArray(size: Int): Array<PaymentEntity?> {
            return arrayOfNulls(size)
        }
    }
}
