package tv.q.player.ui.settings

import android.content.Context

import java.io.File

import tv.q.player.update.AppUpdateClient
import tv.q.player.update.AppUpdateOffer

/** Download the update APK into the cache directory. */
internal suspend fun downloadUpdate(release: AppUpdateOffer.Release, context: Context): File =
    AppUpdateClient.download(release, context.cacheDir)
