/*
 * Lists the ten selectable themes, each pairing a stored id with a display label.
 */
package tv.q.player.ui.theme

enum class QThemeId(val id: String, val label: String) {
    Midnight("midnight", "Midnight"),
    Glass("glass", "Glass"),
    Cinema("cinema", "Cinema"),
    /**
     * The stored id here differs from the constant name: "aurora", not "blue".
     */
    Blue("aurora", "Blue"),
    Ember("ember", "Ember"),
    Royal("royal", "Royal"),
    Noir("noir", "Noir"),
    Ocean("ocean", "Ocean"),
    Slate("slate", "Slate"),
    Forest("forest", "Forest"),
}
