/*
 * Defines the Room database over six entity tables and the DAOs that query them, with
 * DateConverter registered, and hands out one shared instance. getInstance builds the database on
 * its first call and registers the migrations 1→2 through 8→9, so a stored database at any version
 * from 1 to 9 opens at schema version 9. openInstance only returns an instance that getInstance
 * has already built, and destroyInstance clears it so the next getInstance builds a new one. Each
 * migration raises the schema by one version, either by creating a table, by rebuilding tables
 * through a temp copy, or by adding a column.
 */
package com.meltarel.milkmanapp.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.meltarel.milkmanapp.db.DAOs.PaymentDao
import com.meltarel.milkmanapp.db.DAOs.PersonDao
import com.meltarel.milkmanapp.db.DAOs.PurchaseDao
import com.meltarel.milkmanapp.db.DAOs.PurchaseEntryTrackingDao
import com.meltarel.milkmanapp.db.DAOs.SaleDao
import com.meltarel.milkmanapp.db.DAOs.SaleEntryTrackingDao
import com.meltarel.milkmanapp.db.DAOs.SummaryDao
import com.meltarel.milkmanapp.db.Entities.PaymentEntity
import com.meltarel.milkmanapp.db.Entities.PersonEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntity
import com.meltarel.milkmanapp.db.Entities.PurchaseEntryTrackingEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntity
import com.meltarel.milkmanapp.db.Entities.SaleEntryTrackingEntity
import com.meltarel.milkmanapp.db.TypeConverters.DateConverter

/**
 * Raising version needs a matching Migration added in getInstance. Without a path from the stored
 * version, Room throws when it opens the database. exportSchema = false stops Room from writing a
 * schema file.
 */
@Database(entities = [PersonEntity::class, PurchaseEntity::class, SaleEntity::class, PaymentEntity::class,
    PurchaseEntryTrackingEntity::class, SaleEntryTrackingEntity::class], version = 9, exportSchema = false)
/**
 * Makes DateConverter's conversions available to every entity and DAO in this database.
 */
@TypeConverters(DateConverter::class)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates the bodies of these abstract DAO getters.
     */
    abstract fun personDao(): PersonDao

    abstract fun purchaseDao(): PurchaseDao

    abstract fun saleDao(): SaleDao

    abstract fun paymentDao(): PaymentDao

    abstract fun summaryDao(): SummaryDao

    abstract fun purchaseEntryTrackingDao(): PurchaseEntryTrackingDao

    abstract fun saleEntryTrackingDao(): SaleEntryTrackingDao


    // Currently a no-op
    fun checkPoint(){
    }

    companion object {

        // For Singleton instantiation
        private var instance: AppDatabase? = null
        /**
         * The file name Room gives the database within the app's database storage.
         */
        val DB_NAME = "MilkManDB"

        /**
         * Builds only while instance is null, and later calls ignore their context and return the
         * same object. The application context is used so that an activity passed in here is not
         * kept alive by the singleton.
         */
        fun getInstance(context: Context): AppDatabase {
            if (instance == null) {
                instance = Room
                        .databaseBuilder(context.getApplicationContext(),
                                AppDatabase::class.java, DB_NAME)
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                                       MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9)
                        .build()
            }
            return instance!!
        }

        /**
         * Ignores its context and throws NullPointerException if getInstance has not built the
         * instance yet or destroyInstance has cleared it.
         */
        fun openInstance(context: Context): AppDatabase {
            return instance!!
        }

        /**
         * Only drops the reference without closing the database, so the next getInstance call
         * builds a new RoomDatabase.
         */
        fun destroyInstance() {
            instance = null
        }

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // IF NOT EXISTS lets this step succeed on a database that already has the table.
                database.execSQL("CREATE TABLE IF NOT EXISTS `PurchaseEntryTracking` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "`milkTime` INTEGER NOT NULL," +
                        "`createdAt` TEXT  NOT NULL" +")")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Same columns as PurchaseEntryTracking, for the sales side.
                database.execSQL("CREATE TABLE IF NOT EXISTS `SaleEntryTracking` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "`milkTime` INTEGER NOT NULL," +
                        "`createdAt` TEXT  NOT NULL" +")")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Payments is created here without billingMonth, which is added in the 5→6
                // migration.
                database.execSQL("CREATE TABLE IF NOT EXISTS `Payments` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "`personId` INTEGER NOT NULL," +
                        "`cash` INTEGER NOT NULL," +
                        "`note` TEXT NOT NULL," +
                        "`transactionDate` TEXT NOT NULL," +
                        "`createdAt` TEXT  NOT NULL" +")")
            }
        }

        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // persons table
                database.execSQL("DROP TABLE IF EXISTS persons_temp; ")
                // Each of the three tables is rebuilt by create temp, copy rows, drop old, then
                // rename, since this is how SQLite changes column types or constraints. Dropping
                // any leftover _temp table first lets a rerun after a failed attempt start
                // cleanly. Columns not named in a SELECT are not carried over.
                database.execSQL("CREATE TABLE persons_temp(" +
                        " `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                        " `personType` INTEGER NOT NULL," +
                        " `name` TEXT NOT NULL," +
                        " `phoneNo` TEXT NOT NULL," +
                        " `milkTime` INTEGER NOT NULL," +
                        " `morningQty` REAL NOT NULL," +
                        " `eveningQty` REAL NOT NULL," +
                        " `milkRate` REAL NOT NULL," +
                        " `startDate` TEXT NOT NULL," +
                        " `area` TEXT NOT NULL," +
                        " `cityOrVillage` TEXT NOT NULL," +
                        " `address` TEXT NOT NULL," +
                        " `createdAt` TEXT NOT NULL" +
                        " ); ")
                // INSERT without a column list fills the temp table's columns by position, so the
                // SELECT must list columns in the CREATE order. Ids are copied as they are, so
                // rows in other tables that refer to them still match.
                database.execSQL("INSERT INTO  persons_temp  SELECT id,personType,name,phoneNo,milkTime,morningQty,eveningQty,milkRate,startDate,area,cityOrVillage,address,createdAt FROM persons; ")
                database.execSQL("DROP TABLE persons; ")
                database.execSQL("ALTER TABLE persons_temp RENAME TO persons; ")

                // Sales table
                database.execSQL("DROP TABLE IF EXISTS Sales_temp;")
                database.execSQL("CREATE TABLE \"Sales_temp\" (\n" +
                        "\t\"id\"\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "\t\"personId\"\tINTEGER NOT NULL,\n" +
                        "\t\"milkTime\"\tINTEGER NOT NULL,\n" +
                        "\t\"milkQty\"\tREAL NOT NULL,\n" +
                        "\t\"receivedDate\"\tTEXT NOT NULL,\n" +
                        "\t\"createdAt\"\tTEXT NOT NULL\n" +
                        ");\n")
                // Same positional copy for Sales, keeping each row's id and personId.
                database.execSQL("INSERT INTO Sales_temp SELECT id,personId,milkTime,milkQty,receivedDate,createdAt FROM Sales;")
                database.execSQL("DROP TABLE Sales;")
                database.execSQL("ALTER TABLE Sales_temp RENAME TO Sales;")

                // purchases table
                database.execSQL("DROP TABLE IF EXISTS purchases_temp;")
                database.execSQL("CREATE TABLE \"purchases_temp\" (\n" +
                        "\t\"id\"\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "\t\"personId\"\tINTEGER NOT NULL,\n" +
                        "\t\"milkTime\"\tINTEGER NOT NULL,\n" +
                        "\t\"milkQty\"\tREAL NOT NULL,\n" +
                        "\t\"receivedDate\"\tTEXT NOT NULL,\n" +
                        "\t\"createdAt\"\tTEXT NOT NULL\n" +
                        ");\n")
                // Same positional copy for purchases.
                database.execSQL("INSERT INTO purchases_temp SELECT id,personId,milkTime,milkQty,receivedDate,createdAt FROM purchases;")
                database.execSQL("DROP TABLE purchases;")
                database.execSQL("ALTER TABLE purchases_temp RENAME TO purchases;")

            }
        }


        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Payments table
                database.execSQL("\n" +
                        "CREATE TABLE Payments_temp (\n" +
                        "\tid\tINTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                        "\tpersonId\tINTEGER NOT NULL,\n" +
                        "\tcash\tINTEGER NOT NULL,\n" +
                        "\tnote\tTEXT NOT NULL,\n" +
                        "\tbillingMonth\tINTEGER NOT NULL,\n" +
                        "\ttransactionDate\tTEXT NOT NULL,\n" +
                        "\tcreatedAt\tTEXT NOT NULL\n" +
                        ");\n" +
                        "\n" +
                        "\n" +
                        "\"")
                // Worked example: if the first '-' in transactionDate is at position 5 and is
                // followed by "03", substr returns "03". SQLite converts that text to a number for
                // the subtraction, so billingMonth becomes 2.
                database.execSQL("-- Copy Data from Previous Table to Temp Table\n" +
                        "-- Also note that 'billingMonth' is (0 to 11) according to Calendar.getIntance()\n" +
                        "-- So copy month from 'transactionDate' decrease by 1 then save in 'billingMonth' field\n" +
                        "INSERT INTO Payments_temp SELECT id,personId,cash,note, \n" +
                        "            (substr(transactionDate, instr(transactionDate,'-')+1, 2) - 1) AS month,transactionDate,createdAt \n" +
                        "            FROM Payments;\n" +
                        "\n" +
                        "\"")
                // The drop and rename run only after the copy has finished, so the rows survive in
                // the renamed table.
                database.execSQL("DROP TABLE Payments;")
                database.execSQL("ALTER TABLE Payments_temp RENAME TO Payments;")
            }
        }

        /** Added a column 'status' to 'persons' table */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get status 1 through the DEFAULT. SQLite accepts an added NOT NULL
                // column only when it has a non-null default.
                database.execSQL("ALTER TABLE persons ADD COLUMN status INTEGER NOT NULL DEFAULT 1;")
            }
        }

        /** Added a column 'manualEntry' to 'Sales' AND 'purchases' table */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows stored before version 8 get manualEntry 0 in both tables.
                database.execSQL("ALTER TABLE Sales ADD COLUMN manualEntry INTEGER NOT NULL DEFAULT 0;")
                database.execSQL("ALTER TABLE purchases ADD COLUMN manualEntry INTEGER NOT NULL DEFAULT 0;")
            }
        }

        /** Added a column 'sortOrderNo' to 'persons' table */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE persons ADD COLUMN sortOrderNo INTEGER NOT NULL DEFAULT 0;")
                // Seeds sortOrderNo from id so existing persons keep their insertion order instead
                // of all tying at 0; for example, ids 1, 2 and 5 get sortOrderNo 1, 2 and 5.
                database.execSQL("UPDATE persons SET sortOrderNo=id;")
            }
        }
    }

}
