package tv.q.player.player

/** Thrown when a running capture loses its admission. */
class RecordingAdmissionDenied(message: String) : RecordingCaptureFailure(message)
