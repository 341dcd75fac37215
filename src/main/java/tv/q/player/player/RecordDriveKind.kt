/*
 * Storage categories that RecordDrive.kind takes, with Internal as its default.
 */
package tv.q.player.player

enum class RecordDriveKind {
    Internal,
    Shared,
    Usb,
    Network,
    Custom
}
