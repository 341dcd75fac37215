package tv.q.player.ui.settings

import java.io.File

import tv.q.player.account.BoxLabel

/** This box's name. */
internal suspend fun loadBoxLabel(filesDir: File): String = BoxLabel.load(filesDir)
