/*
 * Storage target for recordings with a path and kind; byte counts and mountId are nullable, and
 * writable defaults to true.
 */
package tv.q.player.player

data class RecordDrive(
    val id: String,
    val label: String,
    val path: String,
    val kind: RecordDriveKind = RecordDriveKind.Internal,
    val totalBytes: Long? = null,
    val availableBytes: Long? = null,
    val writable: Boolean = true,
    val storageDescription: String = "",
    val mountId: String? = null
)
