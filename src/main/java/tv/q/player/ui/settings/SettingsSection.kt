/*
 * Enumerates settings sections, each pairing a display title with a one-line description;
 * declaration order fixes ordinals and entries order.
 */
package tv.q.player.ui.settings

enum class SettingsSection(
    val title: String,
    val description: String,
) {
    General("General", "App controls and artwork cache"),
    Playlists("Playlists", "Add, refresh, and switch sources"),
    /**
     * Display titles can differ from entry names, as here and for MyList.
     */
    Epg("TV Guide", "Programme coverage, updates and idle behaviour"),
    Appearance("Appearance", "Make Q comfortable to read and watch"),
    Playback("Playback", "Clock, subtitles, and multi-view"),
    Recording("Recording", "Choose a drive for recordings"),
    MyList("My Q", "Save and restore favourites"),
    Parental("Parental", "PIN lock and hidden groups"),
    About("About", "Version and legal note"),
}
