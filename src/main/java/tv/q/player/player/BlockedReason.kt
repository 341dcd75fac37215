package tv.q.player.player

/** Asks the manager why the request may not record, without forcing; null when it may. */
internal suspend fun blockedReason(service: RecordService, request: RecordingRequest): String? =
    service.manager.recordingBlockedReason(request, false)
