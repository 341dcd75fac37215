/*
 * Saves and finds a JSON copy of the user's list under one fixed file name, in a Q folder of
 * public Downloads and at the top of writable removable drives. On Android Q and later the device
 * copy goes through the MediaStore Downloads collection. Older versions use the storage path
 * directly and share the temporary-file write used for drives. found collects every readable copy
 * as a labelled Copy whose read lambda loads the text again when it is picked.
 */
package tv.q.player.player

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import java.io.File

// One convenience copy of the user's own list. These files sit where the user
// can see and carry them.
object MyListBackupFiles {
  private const val file = "q-mylist-backup.json"

  // Where a found copy came from, for the picker.
  data class Copy(val label: String, val read: () -> String?)

  fun writeDevice(context: Context, text: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Drop the copy left before, then write a fresh one.
      val resolver = context.contentResolver
      // Every row with this display name is removed first, so the name query in readDevice only
      // finds the copy written below.
      resolver.delete(
        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(file),
      )
      val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, file)
        put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
        // This is the same Q subfolder of Downloads that the pre-Q branch writes, so both paths
        // keep the copy in one visible place.
        put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/Q")
      }
      // A null uri or a null stream raises IllegalStateException through error, so callers see a
      // failed write as an exception.
      val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: error("Downloads is not available")
      resolver.openOutputStream(uri)?.use { it.write(text.toByteArray()) }
        ?: error("Could not write Downloads")
    } else {
      @Suppress("DEPRECATION")
      val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Q")
      // Going through write means this branch gets the temporary-file rename, which the MediaStore
      // branch does not.
      write(File(dir, file), text)
    }
  }

  fun readDevice(context: Context): String? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      @Suppress("DEPRECATION")
      val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Q")
      return read(File(dir, file))
    }
    val resolver = context.contentResolver
    // Only _ID is projected, so the id sits at column index 0 below; a null cursor yields null.
    val cursor = resolver.query(
      MediaStore.Downloads.EXTERNAL_CONTENT_URI,
      arrayOf(MediaStore.MediaColumns._ID),
      "${MediaStore.MediaColumns.DISPLAY_NAME}=?", arrayOf(file), null,
    ) ?: return null
    return cursor.use {
      // Only the first matching row is read, and an empty result gives null.
      if (!it.moveToFirst()) null
      else {
        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(0))
        resolver.openInputStream(uri)?.use { stream -> stream.readBytes().decodeToString() }
      }
    }
  }

  // The file a drive would carry the list in.
  fun onDrive(drive: RecordDrive): File = File(drive.path, file)

  // Writes through a temporary file, then renames it into place.
  fun write(file: File, text: String) {
    file.parentFile?.mkdirs()
    // The temporary file sits beside the target, so the rename stays within one directory.
    val temp = File(file.parentFile, "${file.name}.tmp")
    temp.writeText(text)
    // Clear the old one before renaming over it.
    if (file.exists() && !file.delete()) error("Could not replace the old backup")
    // When the rename fails, the text is written straight to the target and the leftover temporary
    // file is removed.
    if (!temp.renameTo(file)) {
      file.writeText(text)
      temp.delete()
    }
  }

  // A drive that cannot be read yields nothing rather than an error.
  fun read(file: File): String? = runCatching {
    // A missing file gives null, and runCatching turns any read exception into null as well.
    if (file.isFile) file.readText() else null
  }.getOrNull()

  // Writable drives other than internal storage.
  fun usbDrives(drives: List<RecordDrive>): List<RecordDrive> =
    drives.filter { it.writable && it.kind != RecordDriveKind.Internal }

  // Every copy the user could pick, this device first.
  fun found(context: Context, drives: List<RecordDrive>): List<Copy> {
    val copies = mutableListOf<Copy>()
    // readDevice runs once here to test for a copy and again inside the lambda, so a picked copy
    // is read fresh.
    if (readDevice(context) != null) copies += Copy("This device") { readDevice(context) }
    usbDrives(drives).map { onDrive(it) }.filter { it.isFile }.forEach { found ->
      copies += Copy(found.parentFile?.name ?: "USB") { read(found) }
    }
    return copies
  }
}
