/*
 * Room type converters that store a Date as a timestamp string through Utils; a null value returns
 * null in both directions without reaching Utils.
 */
package com.meltarel.milkmanapp.db.TypeConverters

import androidx.room.TypeConverter
import com.meltarel.milkmanapp.util.Utils
import java.util.Date

class DateConverter {
    @TypeConverter
    fun toDate(timestamp: String?): Date? {
        return timestamp?.let { Utils.convertTimeStamStrToDateObj(timestamp) }
    }

    @TypeConverter
    fun toTimestamp(date: Date?): String? {
        return date?.let { Utils.convertDateToTimeStampStr(date) }
    }
}
