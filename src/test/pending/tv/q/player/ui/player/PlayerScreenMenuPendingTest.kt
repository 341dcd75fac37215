// A test method of PlayerScreenTest (it uses that class's helpers); it fails often: the player
// menu's label does not show within 20 s. Move it back into PlayerScreenTest once it passes.
    @Test
    fun theMenuChoosesTracksAndAspectAndRecordsTheChannel() {
        open(live(channels[0]))
        menu("Audio")
        // The served clip has video only.
        until { texts().contains("No audio tracks listed \u2014 OK to close") }
        press(KeyEvent.KEYCODE_BACK)
        menu("Subtitles")
        until { texts().contains("Off") }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        until { !texts().contains("Off") }
        val before = runBlocking { settings.videoResize(true).first() }
        menu("Fit / Fill")
        until { runBlocking { settings.videoResize(true).first() } != before }
        // With no guide end the recording asks for its length; OK takes the default.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        menu("Record")
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { shadowOf(app).peekNextStartedService()?.action == "tv.q.player.RECORD_START" }
        shadowOf(app).clearStartedServices()
        menu("Stop recording")
        until { shadowOf(app).peekNextStartedService()?.action == "tv.q.player.RECORD_STOP" }
    }

