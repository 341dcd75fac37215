package tv.q.player.ui.guide

/**
 * Breaks a provider's channel title across two lines.
 */
object ChannelLabel {
    private val quality = Regex("")

    fun clean(raw: String): String = quality.replace(raw, " ").replace(Regex(""), " ").trim(*charArrayOf())

    /**
     * The two short lines a cell shows: a label and an optional second line.
     *
     * The label line is never empty: when cleaning leaves nothing, the trimmed name is used.
     */
    fun lines(name: String, nowTitle: String? = null): Pair<String, String?> {
        val parts = name.split(*charArrayOf()).map { clean(it) }.filter { it.isNotBlank() }
        val label = parts.firstOrNull().orEmpty().ifBlank { name.trim() }
        val show = parts.drop(1).joinToString("").ifBlank { null }
            ?: nowTitle?.trim()?.takeIf { it.isNotBlank() && !it.equals(label, ignoreCase = true) }
        return label to show
    }

    /**
     * Like [lines], but a single-line label with a short prefix before ": " is split into
     * prefix and rest. Anything else keeps the whole label.
     */
    fun glance(name: String): Pair<String, String?> {
        val (label, show) = lines(name)
        if (show != null) return label to show
        val at = label.indexOf(": ")
        if (at !in 2..18 || at >= label.length - 3) return label to null
        return label.substring(0, at) to label.substring(at + 2).trim()
    }
}
