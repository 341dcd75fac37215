/*
 * Immutable description of one storage volume, where mountId defaults to null.
 */
package tv.q.player.player

data class StorageVolumeInfo(
  val id: String,
  val label: String,
  val path: String,
  val removable: Boolean,
  val primary: Boolean,
  val mountId: String? = null,
)
