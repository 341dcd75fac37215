/*
 * Pure rules that map a connection limit ("lines") to how many screens may be open at once and
 * whether a recording can start. Every function first raises the line count to at least 1, so a
 * stored zero or negative value behaves as one line.
 */
package tv.q.player.data.model

/**
 * Métier pur des "lignes" (= plafond de connexions simultanées) et du mode Multiscreen.
 */
object LineBudget {

    /** Interprète un nombre de connexions brut ; absent, vide ou invalide → 1. */
    fun parseMaxConnections(raw: String?): Int = raw?.trim()?.toIntOrNull()?.coerceAtLeast(1) ?: 1

    /** Nombre de lignes effectif — jamais 0. */
    fun effectiveLines(stored: Int): Int = stored.coerceAtLeast(1)

    /**
     * Nombre d'écrans maximal selon les lignes : 1 → 0 (mono-écran strict), 2 → 2, 3 → 3,
     * 4 → 4, 5+ → 5.
     */
    fun maxScreens(lines: Int): Int = when (effectiveLines(lines)) {
        // Five lines or more all share the top tier of 5, and a single line yields 0, meaning no
        // multiscreen.
        1 -> 0; 2 -> 2; 3 -> 3; 4 -> 4; else -> 5
    }

    /**
     * Ramène [requested] au plus grand palier autorisé qui ne le dépasse pas, sinon au plus
     * petit palier autorisé ; 0 si le multiscreen n'est pas possible.
     */
    fun clampScreens(requested: Int, lines: Int): Int {
        // Zero or one requested screen is single-screen mode and is reported as 0.
        if (requested <= 1) return 0
        val max = maxScreens(lines)
        if (max <= 0) return 0
        val allowed = listOf(2, 3, 4, 5).filter { it <= max }
        if (requested in allowed) return requested
        // Example: a request of 4 screens with 3 lines gives allowed [2, 3], so the result is 3.
        return allowed.lastOrNull { it <= requested } ?: allowed.firstOrNull() ?: 0
    }

    /** Vrai si [requested] écrans peuvent être ouverts tels quels. */
    fun canOpenScreens(requested: Int, lines: Int): Boolean {
        // This check is needed because clampScreens maps 1 to 0, which would fail the equality
        // below for a plain single screen.
        if (requested <= 1) return true
        return clampScreens(requested, lines) == requested
    }

    /** Au moins UNE ligne doit être libre pour lancer un enregistrement supplémentaire. */
    fun canStartRecording(lines: Int, watchingScreens: Int): Boolean =
        watchingScreens.coerceAtLeast(0) < effectiveLines(lines)

    /** Forme booléenne de [canStartRecording] pour un seul écran regardé ou non. */
    fun canRecordWhileWatching(lines: Int, watching: Boolean): Boolean =
        canStartRecording(lines, if (watching) 1 else 0)
}
