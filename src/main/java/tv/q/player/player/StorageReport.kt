/*
 * Formats storage figures for display: byte sizes, free and total text, a free fraction with a
 * colour value chosen from it, volume descriptions and recording-folder messages. A total counts
 * only when positive, and an available count only when it lies between zero and the total;
 * otherwise each is reported as unknown.
 */
package tv.q.player.player

import java.util.Locale

internal object StorageReport {
  /**
   * Steps by powers of 1000 with one decimal, so 1_500_000 gives "1.5 MB".
   */
  fun bytes(value: Long): String = when {
    value < 1_000L -> "$value B"
    value < 1_000_000L -> "%.1f kB".format(Locale.ROOT, value / 1_000.0)
    value < 1_000_000_000L -> "%.1f MB".format(Locale.ROOT, value / 1_000_000.0)
    value < 1_000_000_000_000L -> "%.1f GB".format(Locale.ROOT, value / 1_000_000_000.0)
    else -> "%.1f TB".format(Locale.ROOT, value / 1_000_000_000_000.0)
  }

  fun space(total: Long?, available: Long?): String {
    val safeTotal = total?.takeIf { it > 0L }
    // An available count above a known total is dropped, so 5 available of 4 total reads
    // "Available space unknown / 4 B total".
    val safeAvailable = available?.takeIf { it >= 0L && (safeTotal == null || it <= safeTotal) }
    if (safeTotal == null && safeAvailable == null) return "Space unavailable"
    val freeText = safeAvailable?.let { "${bytes(it)} available" } ?: "Available space unknown"
    val totalText = safeTotal?.let { "${bytes(it)} total" } ?: "total unknown"
    return "$freeText / $totalText"
  }

  /**
   * Null when either figure is invalid, while 25 available of 100 total gives 0.25.
   */
  fun freeFraction(total: Long?, available: Long?): Float? {
    val safeTotal = total?.takeIf { it > 0L } ?: return null
    val safeAvailable = available?.takeIf { it in 0L..safeTotal } ?: return null
    return safeAvailable.toFloat() / safeTotal.toFloat()
  }

  /**
   * A null fraction gets its own value, and the ranges from 0.25 up, from 0.10 to below 0.25, and
   * below 0.10 each map to a distinct value.
   */
  fun healthInk(fraction: Float?): Long = when {
    fraction == null -> 0xFF8B93A7L
    fraction >= 0.25f -> 0xFF3DDC97L
    fraction >= 0.10f -> 0xFFF5A524L
    else -> 0xFFE11D48L
  }

  fun identity(primary: Boolean, removable: Boolean, emulated: Boolean, description: String): String {
    val kind = when {
      // Emulated is checked before removable, so an emulated removable volume gets the emulated
      // text.
      emulated && primary -> "Primary shared/emulated storage; may be backed by adopted storage, not necessarily internal."
      emulated -> "Shared/emulated storage; backing hardware is not exposed."
      removable -> "Removable storage; USB versus SD hardware is not exposed."
      else -> "Shared storage; backing hardware is not exposed."
    }
    return listOf(description.takeIf { it.isNotBlank() }, kind, "Hardware identity is not guaranteed by public storage APIs.")
      .filterNotNull()
      .joinToString(" ")
  }

  /** A missing or blank saved path falls back to the internal recorder folder. */
  fun selectedPath(saved: String?, internal: String): String = saved?.takeIf { it.isNotBlank() } ?: internal

  fun selectionMessage(saved: String, writable: Boolean, fallback: String): String = if (writable) {
    "Current recording folder: $saved"
  } else {
    "Saved folder unavailable or not writable: $saved\n" +
      "Saved selection unchanged. Existing recorder fallback: $fallback " +
      "(if the saved folder is still unavailable when recording starts)."
  }
}
