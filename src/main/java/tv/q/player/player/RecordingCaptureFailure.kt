/*
 * Open IOException subclass that carries only a message and can be subclassed.
 */
package tv.q.player.player

import java.io.IOException

open class RecordingCaptureFailure(message: String) : IOException(message)
