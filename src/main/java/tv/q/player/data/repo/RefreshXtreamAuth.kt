package tv.q.player.data.repo

import tv.q.player.data.remote.xtream.XtreamApi
import tv.q.player.data.remote.xtream.XtreamAuth

/** Xtream auth call for the given credentials. */
internal suspend fun refreshXtreamAuth(
    api: XtreamApi, user: String, pass: String,
): XtreamAuth = api.auth(user, pass)
