package com.meltarel.milkmanapp.util

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.api.client.http.ByteArrayContent
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executor

/**
 * Google Drive v3 calls for the backups. The Task methods run on a thread of their own, as DbUtil's
 * calls do, and may be called from the main thread; the others block and must be called from a
 * worker thread. With the drive.file scope only files this app created are visible.
 */
class DriveServiceHelper(private val drive: Drive) {

    private val executor: Executor = Executor { Thread(it).start() }

    /**
     * Result: the app's root folder (named Constants.DOWNLOADS_DIR_NAME), or null when it does
     * not exist yet.
     */
    fun isMilkManAppFolderExist(): Task<File?> {
        return Tasks.call(executor) {
            val result = drive.files().list()
                .setQ("name = '${Constants.DOWNLOADS_DIR_NAME}' and mimeType = '$FOLDER_MIME_TYPE' and 'root' in parents and trashed = false")
                .setSpaces("drive")
                .setFields("files(id, name)")
                .execute()
            result.files?.firstOrNull()
        }
    }

    /**
     * Result: the id of the new root folder.
     */
    fun createMilkManAppFolder(): Task<String> {
        return Tasks.call(executor) {
            val metadata = File()
                .setName(Constants.DOWNLOADS_DIR_NAME)
                .setMimeType(FOLDER_MIME_TYPE)
                .setParents(listOf("root"))
            drive.files().create(metadata).setFields("id").execute().id
        }
    }

    fun createFolderOnDrive(parent: File, folderName: String): File? {
        val metadata = File()
            .setName(folderName)
            .setMimeType(FOLDER_MIME_TYPE)
            .setParents(listOf(parent.id))
        return drive.files().create(metadata).setFields("id, name").execute()
    }

    /**
     * Creates an empty text file; saveFile fills it.
     */
    fun createJsonFile(parentFolder: File, fileName: String): File? {
        val metadata = File()
            .setName(fileName)
            .setMimeType(TEXT_MIME_TYPE)
            .setParents(listOf(parentFolder.id))
        return drive.files().create(metadata).setFields("id, name").execute()
    }

    fun saveFile(file: File, content: String) {
        val mediaContent = ByteArrayContent.fromString(TEXT_MIME_TYPE, content)
        drive.files().update(file.id, File(), mediaContent).execute()
    }

    /**
     * The most recently created backup folder inside the app folder, or null when there is none.
     */
    fun getRecentBackUpFolder(appFolder: File): File? {
        val result = drive.files().list()
            .setQ("mimeType = '$FOLDER_MIME_TYPE' and '${appFolder.id}' in parents and trashed = false")
            .setSpaces("drive")
            .setOrderBy("createdTime desc")
            .setPageSize(1)
            .setFields("files(id, name)")
            .execute()
        return result.files?.firstOrNull()
    }

    /**
     * The files directly inside the folder (first page, up to 100).
     */
    fun getFilesList(folder: File): List<File>? {
        val result = drive.files().list()
            .setQ("'${folder.id}' in parents and trashed = false")
            .setSpaces("drive")
            .setFields("files(id, name)")
            .execute()
        return result.files
    }

    /**
     * Returns (fileId, file content as UTF-8 text).
     */
    fun downloadFile(fileId: String): Pair<String, String>? {
        val outputStream = ByteArrayOutputStream()
        drive.files().get(fileId).executeMediaAndDownloadTo(outputStream)
        return Pair(fileId, outputStream.toString("UTF-8"))
    }

    companion object {
        private const val FOLDER_MIME_TYPE = "application/vnd.google-apps.folder"
        private const val TEXT_MIME_TYPE = "text/plain"
    }
}
