/*
 * Removes the foreground notification, stops the service, drops its work and clears the manager's
 * active recording.
 */
package tv.q.player.player

import android.app.Service

/** Tears down the foreground service and clears the active recording. */
internal fun finishCapture(service: RecordService) {
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    service.stopSelf()
    service.work = null
    service.manager.setActive(null)
}
