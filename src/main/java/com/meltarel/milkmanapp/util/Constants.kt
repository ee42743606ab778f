package com.meltarel.milkmanapp.util

import com.meltarel.milkmanapp.models.Country

object Constants {

    // action types, passed under KEY_ACTION_TYPE
    const val ACTION_ADD_PERSON = 1
    const val ACTION_SHOW_PERSON_DETAIL = 2

    // boolean Intent extra: the backup reminder notification opens the backup screen
    const val ACTION_MAKE_BACKUP = "action_make_backup"

    const val APP_LINK = "https://play.google.com/store/apps/details?id=com.meltarel.milkmanapp"

    // placeholder numbers
    const val COMPANY_UFONE_NUMBER = "+923000000000"
    const val COMPANY_JAZZ_NUMBER = "+923000000001"

    // Firestore collection of milkman profiles, document id = MilkMan.phoneNo
    const val DB_COLLECTION_MILK_MANS = "milkMans"

    // app folder under Downloads on the device and root folder on Google Drive
    const val DOWNLOADS_DIR_NAME = "MilkManApp"

    // time parts of the stored "yyyy-MM-dd HH:mm:ss" strings; callers add the separating space
    const val START_TIME_OF_DAY = "00:00:00"
    const val END_TIME_OF_DAY = "23:59:59"

    // bundle keys
    const val KEY_ACTION_TYPE = "key_action_type"
    const val KEY_BILLING_MONTH = "key_billing_month"
    const val KEY_FILE_URI = "key_file_uri"
    const val KEY_ITEM_POSITION = "key_item_position"
    const val KEY_MILK_TIME = "key_milk_time"
    const val KEY_PAYMENT_ENTITY = "key_payment_entity"
    const val KEY_PERSON = "key_person"
    const val KEY_PERSONS_LIST = "key_persons_list"
    const val KEY_PERSON_LIST_INDEX = "key_person_list_index"
    const val KEY_PERSON_TYPE = "key_person_type"
    const val KEY_REVERSE_ENTRY_INFO_OF = "key_reverse_entry_info_of"
    const val KEY_SALE_DETAIL_LIST = "key_sale_detail_list"
    const val KEY_SELECTED_DATE = "key_selected_date"

    // backup JSON keys; DbUtil also writes these two as literals
    const val KEY_TABEL_NAME = "tabel_name"
    const val KEY_VALUES = "values"

    // milk time 0 = morning
    const val MORNING_PURCHASE = 0

    // which info ReverseEntryInfoDialog shows
    const val SHOW_MILK_REVERSE_ENTRY_INFO = 0
    const val SHOW_CASH_REVERSE_ENTRY_INFO = 1

    // backup table names (also the backup file names + ".txt"), as in AppDatabase's migrations
    const val TABLE_NAME_PERSONS = "persons"
    const val TABLE_NAME_PAYMENTS = "Payments"
    const val TABLE_NAME_PurchaseEntryTracking = "PurchaseEntryTracking"
    const val TABLE_NAME_SaleEntryTracking = "SaleEntryTracking"
    const val TABLE_NAME_Sales = "Sales"
    const val TABLE_NAME_Purchases = "purchases"

    val countryCodesArrayList: ArrayList<Country> = arrayListOf(
        Country("Pakistan", "+92"),
        Country("India", "+91"),
        Country("Bangladesh", "+880"),
        Country("Saudi Arabia", "+966"),
        Country("United Arab Emirates", "+971"),
        Country("United Kingdom", "+44"),
        Country("United States", "+1")
    )
}
