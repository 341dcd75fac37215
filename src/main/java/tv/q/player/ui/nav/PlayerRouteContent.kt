/*
 * Renders the full-screen player destination: the back stack entry's arguments become a PlayArgs,
 * and PlayerScreen receives callbacks that drive the shared NavHostController. When
 * catalogueAllowed rejects the activity, a non-live route never shows the player and runs
 * catalogueFallback instead. Back navigation picks one of three targets: the series folder, the
 * personal guide, or the main guide. The choice depends on the entry's "kind", "src" and "live"
 * arguments and on the route of the entry beneath the player. Before returning to the main guide,
 * the currently watched channel is recorded into desk, which goGuide later uses.
 */
package tv.q.player.ui.nav

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import tv.q.player.MainActivity
import tv.q.player.data.model.MediaKind
import tv.q.player.player.PlaybackSession
import tv.q.player.ui.guide.GuideDesk
import tv.q.player.ui.guide.GuideWatchingResume
import tv.q.player.ui.player.PlayerScreen

/**
 * Lecteur plein écran.
 */
internal class PlayerRouteContent(
    private val nav: NavHostController,
    private val session: PlaybackSession,
    private val personalDesk: GuideDesk,
    private val desk: GuideDesk,
    private val activity: MainActivity,
) {
    /**
     * As an operator invoke, an instance is called like a function with the route's animation
     * scope and back stack entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, e: NavBackStackEntry) {
        val arguments = e.arguments!!
        val isLive = arguments.getBoolean("live")
        if (!isLive && !catalogueAllowed(activity)) {
            // Navigating is a side effect, so it runs in a LaunchedEffect keyed on Unit, once when
            // this branch enters composition; the return skips building the player.
            LaunchedEffect(Unit) { catalogueFallback(nav) }
            return
        }

        // Keyed on the entry, so the caller route is read once when this entry first composes and
        // later stack changes do not alter it.
        val callerRoute = remember(e) { nav.previousBackStackEntry?.destination?.route }
        // Missing strings default to empty and kind to "LIVE"; text fields are Uri.decode'd
        // because they travel encoded in the route; a blank logo or channelId becomes null.
        val args = PlayArgs(
            arguments.getString("kind") ?: "LIVE",
            arguments.getString("id") ?: "",
            Uri.decode(arguments.getString("url") ?: ""),
            Uri.decode(arguments.getString("title") ?: ""),
            Uri.decode(arguments.getString("logo") ?: "").ifBlank { null },
            arguments.getBoolean("live"),
            arguments.getString("channelId")?.ifBlank { null },
            arguments.getLong("startMs"),
            arguments.getInt("dur"),
            arguments.getBoolean("browse"),
            Uri.decode(arguments.getString("src") ?: ""),
            Uri.decode(arguments.getString("personalCategory") ?: ""),
            Uri.decode(arguments.getString("personalPlaylist") ?: ""),
            Uri.decode(arguments.getString("personalProfile") ?: ""),
            Uri.decode(arguments.getString("seriesId") ?: ""),
            Uri.decode(arguments.getString("entryTool") ?: ""),
        )
        // Retour du lecteur : fiche série, guide perso ou guide.
        val onPlayerBack: () -> Unit = remember(arguments, nav, callerRoute, session, personalDesk, desk) {
            // The label lets each branch leave the lambda early with return@back.
            back@{
                val kind = arguments.getString("kind").orEmpty()
                if (PlayerBack.toSeriesFolder(kind)) {
                    // Épisode de série : dépile les lecteurs empilés (40 au plus).
                    var guard = 0
                    // Pops while the top route starts with "player" and the pop succeeds, capped
                    // by the guard; e.g. three stacked players over seriesDetail give three pops,
                    // and the check below then returns.
                    while (guard++ < 40 &&
                        (nav.currentBackStackEntry?.destination?.route ?: "")
                            .startsWith("player") && nav.popBackStack()
                    ) { }
                    // Déjà sur la fiche série ? Rien à faire.
                    if ((nav.currentBackStackEntry?.destination?.route ?: "").startsWith("seriesDetail")) {
                        return@back
                    }
                    // Sinon ouvre la fiche de la série.
                    val seriesId = Uri.decode(arguments.getString("seriesId") ?: "")
                    if (seriesId.isNotBlank()) {
                        // With a blank seriesId nothing is opened, leaving whatever the pops
                        // exposed.
                        nav.navigate("seriesDetail/" + Uri.encode(seriesId)) { launchSingleTop = true }
                    }
                    return@back
                }
                // Lancé depuis la guide perso : on y revient si elle est encore dans la pile.
                val src = Uri.decode(arguments.getString("src") ?: "")
                val prevCat = Uri.decode(arguments.getString("personalCategory") ?: "")
                    .ifBlank { null }
                // The channelId argument wins; id is the fallback, and null results when both are
                // blank.
                val prevChannel = arguments.getString("channelId")?.ifBlank { null }
                    ?: arguments.getString("id")?.ifBlank { null }
                if (GuideWatchingResume.returnsToPersonalCaller(
                        arguments.getBoolean("live"),
                        src,
                        callerRoute,
                    )
                ) {
                    // Returns true only if a personalGuide entry exists and is now on top;
                    // otherwise control falls through to the src-based choice below.
                    if (nav.popBackStack("personalGuide", inclusive = false)) return@back
                }
                when {
                    src == "personalGuide" ->
                        goPersonalGuide(session, personalDesk, nav, category = prevCat, channelId = prevChannel)
                    else -> {
                        // A null result means nothing is watched, so no state is persisted.
                        val wn = GuideDesk.watchingNow(
                            session.preview.value.channel,
                            session.lastLive,
                            session.currentId,
                            session.isActive,
                        )
                        // Persist the playing channel and its category before going back.
                        if (wn != null) {
                            // The desk's playing category takes precedence over the channel's own
                            // categoryId.
                            val pager = desk.playingCategory()
                                ?: wn.categoryId
                            desk.returnedFromPlayer(wn, pager)
                        }
                        when {
                            PlayerBack.opensGuide(arguments.getBoolean("live"), callerRoute) ->
                                goGuide(session, desk, nav, animated = true)
                            // If nothing lies below to pop, popBackStack returns false and the
                            // guide opens instead.
                            PlayerBack.popsCaller() ->
                                if (!nav.popBackStack()) goGuide(session, desk, nav, animated = true)
                            else -> goGuide(session, desk, nav, animated = true)
                        }
                    }
                }
            }
        }

        PlayerScreen(
            args = args,
            onBack = onPlayerBack,
            onPlay = { next ->
                val cur = nav.currentDestination?.id
                nav.navigate(route(next)) {
                    // Popping the current destination inclusively replaces this player entry with
                    // the next item, so Back from it skips the previous item.
                    cur?.let { popUpTo(it) { inclusive = true } }
                    launchSingleTop = true
                }
            },
            onGuideBack = {
                val wasLive = arguments.getBoolean("live")
                val src = Uri.decode(arguments.getString("src") ?: "")
                if (GuideWatchingResume.returnsToPersonalCaller(
                        wasLive,
                        src,
                        callerRoute,
                    )
                    && nav.popBackStack("personalGuide", inclusive = false)
                ) {
                } else {
                // This repeats the non-series path of onPlayerBack, but it neither records the
                // watched channel into desk nor pops the caller.
                val src = Uri.decode(arguments.getString("src") ?: "")
                if (src == "personalGuide") {
                    val cat = Uri.decode(arguments.getString("personalCategory") ?: "").ifBlank { null }
                    val ch = arguments.getString("channelId")?.ifBlank { null }
                        ?: arguments.getString("id")?.ifBlank { null }
                    // Category and channel are passed so the personal guide can reopen where the
                    // user left it.
                    goPersonalGuide(session, personalDesk, nav, category = cat, channelId = ch)
                } else {
                    // This is the main-guide fallback for any src other than "personalGuide".
                    goGuide(session, desk, nav, animated = true)
                }
                }
            },
            onVodSelect = { item ->
                val t = if (item.kind == MediaKind.SERIES) "seriesDetail" else "detail"
                nav.navigate("$t/" + Uri.encode(item.id))
            },
            onReminders = { nav.navigate("reminders") { launchSingleTop = true } },
        )
    }
}
