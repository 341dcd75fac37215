/*
 * Checks and launches system settings screens by intent action. request builds the intent, and
 * available requires the resolved activity to be enabled, exported, and either unguarded or
 * permitted. open launches only after that check and returns false if startActivity throws.
 */
package tv.q.player.ui.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

object DeviceSettings {
    const val GoogleCast = "com.google.android.settings.CAST_RECEIVER_SETTINGS"
    const val Storage = Settings.ACTION_INTERNAL_STORAGE_SETTINGS

    private fun request(action: String): Intent = Intent(action).apply {
        // Pins the Cast action to one package, so only that app's activity can resolve it.
        if (action == GoogleCast) setPackage("com.google.android.apps.mediashell")
    }

    fun available(context: Context, action: String): Boolean {
        val resolved = context.packageManager.resolveActivity(
            request(action),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo ?: return false
        return resolved.enabled &&
            resolved.exported &&
            (resolved.permission.isNullOrBlank() ||
                context.checkSelfPermission(resolved.permission) == PackageManager.PERMISSION_GRANTED)
    }

    fun open(context: Context, action: String): Boolean {
        if (!available(context, action)) return false
        return runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets the launch work when the context is not an Activity.
            context.startActivity(
                request(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.isSuccess
    }
}
