package com.meltarel.milkmanapp

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import org.robolectric.Shadows.shadowOf

/**
 * The device's media store (authority "media"), the part a device plays when the app saves a file through
 * MediaStore and when a picker hands such a file back: insert of a file row (DISPLAY_NAME, RELATIVE_PATH,
 * MIME_TYPE) into any collection, answered with content://media/<volume>/file/<n> (n = 1, 2, ... per run);
 * its content is the file RELATIVE_PATH/DISPLAY_NAME in external storage (the first folder of RELATIVE_PATH is a
 * public one, e.g. Download, where Environment.getExternalStoragePublicDirectory puts it), the name made
 * valid for the file system as a device does (":" and the like become "_"). Streams, query and getType
 * of a row; nothing else. AppLauncher registers it.
 */
class DeviceMediaStore : ContentProvider() {

    private val rows = ArrayList<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val name = row.getAsString(MediaColumns.DISPLAY_NAME).replace(Regex("[\"*/:<>?\\\\|]"), "_")
        row.put(MediaColumns.DISPLAY_NAME, name)
        val path = row.getAsString(MediaColumns.RELATIVE_PATH)
        row.put(MediaColumns.DATA, File(Environment.getExternalStoragePublicDirectory(path.substringBefore("/")), path.substringAfter("/", "") + "/" + name).path)
        rows.add(row)
        val file = File(row.getAsString(MediaColumns.DATA))
        file.parentFile!!.mkdirs()
        // The content is read and written through plain file streams: closing a ParcelFileDescriptor
        // needs java.io opened to Robolectric on JDK 17.
        return ContentUris.withAppendedId(Uri.parse("content://media/${uri.pathSegments[0]}/file"), rows.size.toLong()).also {
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) }
            shadowOf(context!!.contentResolver).registerInputStreamSupplier(it) { FileInputStream(file) }
        }
    }

    private fun row(uri: Uri) = rows.getOrNull(ContentUris.parseId(uri).toInt() - 1) ?: throw FileNotFoundException("$uri")

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
        val row = row(uri)
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DISPLAY_NAME, MediaColumns.DATA, MediaColumns.MIME_TYPE, MediaColumns.SIZE)
        return MatrixCursor(columns).apply {
            addRow(columns.map {
                when (it) {
                    MediaColumns._ID -> ContentUris.parseId(uri)
                    MediaColumns.SIZE -> File(row.getAsString(MediaColumns.DATA)).length()
                    else -> row.get(it)
                }
            })
        }
    }

    override fun getType(uri: Uri): String? = row(uri).getAsString(MediaColumns.MIME_TYPE)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
}
