/*
 * Four outcomes a caller can pick between when Ok is held, including doing nothing.
 */
package tv.q.player.ui.menu

/** What the Ok centre button does when the key is held (long-press). */
enum class HeldOk {
    Ignore,

    OpenMenu,

    Activate,

    SelectMenu,
}
