/*
 * Renders the sign-in, add and edit form for an Xtream Codes or M3U playlist, with an optional
 * side panel and a drawn ring-and-spoke mark. LoginScreen keeps every field in remembered state,
 * fills it from the stored playlist when editId is set, and passes it to the view model when
 * Connect or Save is pressed. busy and editLoaded gate connect, so only one request runs at a time
 * and an edit cannot be saved before its prefill arrives. While the screen is shown it changes the
 * host window's fullscreen flag and keyboard adjust mode, and it restores both on dispose.
 */
package tv.q.player.ui.login

import android.app.Activity
import android.content.ContextWrapper
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.onSizeChanged
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.viewmodel.koinViewModel
import tv.q.player.account.AccountLink
import tv.q.player.account.BoxLabel
import tv.q.player.account.InstallationIdentity
import tv.q.player.ui.brand.QMark
import tv.q.player.ui.browse.hideImeOnView
import tv.q.player.ui.components.HubChip
import tv.q.player.ui.components.QField
import tv.q.player.ui.components.filmGrain
import tv.q.player.ui.input.TouchMove
import tv.q.player.ui.input.listsFollowFinger
import tv.q.player.ui.settings.SettingsViewModel
import tv.q.player.ui.settings.rememberPremium
import tv.q.player.ui.settings.saveDeviceToken
import tv.q.player.ui.theme.LocalQ
import tv.q.player.ui.theme.Outfit

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun LoginScreen(
    signIn: Boolean,
    onSuccess: () -> Unit,
    onCancel: () -> Unit,
    editId: String? = null,
    vm: SettingsViewModel = koinViewModel(),
) {
    val q = LocalQ.current
    val status by vm.status.collectAsStateWithLifecycle()
    val screenConfig = LocalConfiguration.current
    // When true, the window stops resizing for the keyboard and the root Row pads itself with
    // imePadding instead; this path also requires API 30 or newer.
    val imeAware = listsFollowFinger() && Build.VERSION.SDK_INT >= 30
    // In compact layout the brand panel is hidden, the form takes the full width with tighter
    // padding, and the button row scrolls sideways.
    val compactLogin = TouchMove.compactLogin(
        !listsFollowFinger(),
        screenConfig.screenWidthDp,
        screenConfig.screenHeightDp,
    )
    val loadStatus by vm.loadStatus.collectAsStateWithLifecycle()
    val catalog by vm.catalogProgress.collectAsStateWithLifecycle()
    val syncId by vm.themeId.collectAsStateWithLifecycle()
    // Only "XTREAM" and "M3U" are ever assigned; in edit mode the stored playlist type is copied
    // in.
    var mode by remember { mutableStateOf("XTREAM") } // XTREAM | M3U
    var name by remember { mutableStateOf("") }
    var server by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var epg by remember { mutableStateOf("") }
    // Set only after validation passes and cleared once the add, save or demo call returns; while
    // set, connect ignores presses and the status line shows progress.
    var busy by remember { mutableStateOf(false) }
    // Adding needs no prefill; editing waits until the stored entry is loaded
    var editLoaded by remember(editId) { mutableStateOf(editId == null) }
    val surfaceView = LocalView.current
    val scope = rememberCoroutineScope()
    val firstFocus = remember { FocusRequester() }
    val modeFocus = remember { FocusRequester() }
    val scroll = rememberScrollState()
    // Visible height of the form column in pixels, passed to every QField; it stays 0 until the
    // first layout pass.
    var viewportPx by remember { mutableStateOf(0) }

    DisposableEffect(surfaceView, imeAware) {
        // Walks the ContextWrapper chain from the view's context until it reaches an Activity,
        // because the view's context may wrap the activity rather than be it.
        val window = generateSequence(surfaceView.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
            ?.window
            ?: return@DisposableEffect onDispose {}
        val fullscreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN
        // Records whether fullscreen was set, so dispose re-adds it only when it was present
        // before.
        val previousFullscreen = window.attributes.flags and fullscreenFlag
        val previousSoftInput = window.attributes.softInputMode
        window.clearFlags(fullscreenFlag)
        // Keep the other soft-input bits and replace only the adjust mode
        window.setSoftInputMode(
            (previousSoftInput and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv()) or
                (if (imeAware) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE),
        )
        // Restores the full previous soft-input mode, not only the adjust bits.
        onDispose {
            window.setSoftInputMode(previousSoftInput)
            if (previousFullscreen != 0) window.addFlags(fullscreenFlag)
        }
    }

    // Edit mode: seed the form from the stored playlist, then allow saving
    LaunchedEffect(editId) {
        // Adding a playlist has nothing to load, and editLoaded already started as true.
        if (editId == null) return@LaunchedEffect
        vm.setStatus(null)
        val p = vm.playlistForEdit(editId)
        // A missing playlist or a DEMO entry leaves editLoaded false, so connect returns
        // immediately and only the error message is shown.
        if (p != null && p.type != "DEMO") {
            mode = p.type
            name = p.name
            server = p.server ?: ""
            user = p.username ?: ""
            // The password is never prefilled; validation below accepts a blank one only when
            // editing.
            pass = ""
            url = p.m3uUrl ?: ""
            // The guide URL is kept only for M3U entries; an Xtream entry always starts with it
            // empty.
            epg = if (p.type == "M3U") p.epgUrl ?: "" else ""
            editLoaded = true
            return@LaunchedEffect
        }
        vm.setStatus("Playlist unavailable for editing")
    }

    // Back is intercepted only outside sign-in; during sign-in the press passes through to
    // whatever handles it next.
    BackHandler(!signIn) { onCancel() }

    // Hides the keyboard before leaving, so it does not stay open over the next screen.
    fun finishOk() {
        hideImeOnView(surfaceView)
        onSuccess()
    }

    fun connect(stay: Boolean = false) {
        // Drops presses while a request runs or while an edit is still waiting for its prefill.
        if (busy || !editLoaded) return
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val ok = if (mode == "XTREAM") {
                // && binds tighter than ||, so a blank password fails only when adding: server
                // "h", user "u", pass "" passes with editId "7" and fails with editId null.
                if (server.isBlank() || user.isBlank() || pass.isBlank() && editId == null) {
                    vm.setStatus("Enter server, username and password")
                    return@launch
                }
                busy = true
                if (editId != null) vm.saveXtream(editId, name, server, user, pass)
                else vm.addXtream(name, server, user, pass, null)
            } else {
                if (url.isBlank()) {
                    vm.setStatus("Enter an M3U URL")
                    return@launch
                }
                busy = true
                if (editId != null) vm.saveM3u(editId, name, url, epg)
                else vm.addM3u(name, url, null, epg.ifBlank { null })
            }
            // Cleared on both success and failure; on failure the fields stay as typed and the
            // view model's status becomes the visible message.
            busy = false
            if (ok) {
                // "Add playlist" clears every field but keeps the chosen mode, so the next entry
                // of the same type can be typed at once.
                if (stay) {
                    name = ""
                    server = ""
                    user = ""
                    pass = ""
                    url = ""
                    epg = ""
                    vm.setStatus("Playlist added. Add another, or Connect when you are done")
                } else {
                    finishOk()
                }
            }
        }
    }

    Row(
        Modifier.fillMaxSize().then(if (imeAware) Modifier.imePadding() else Modifier)
            .background(q.bg)
            .filmGrain(0.03f),
    ) {
        if (!compactLogin) {
            // The panel and form share the width in a 42 to 58 split; compact layout gives the
            // form weight 1 alone.
            BrandPanel(Modifier.fillMaxHeight().weight(0.42f), signIn)
        }
        Box(
            Modifier.fillMaxHeight()
                .weight(if (compactLogin) 1f else 0.58f)
                .padding(
                    start = if (compactLogin) 20.dp else 12.dp,
                    top = if (compactLogin) 8.dp else 28.dp,
                    end = if (compactLogin) 20.dp else 36.dp,
                    bottom = if (compactLogin) 8.dp else 20.dp,
                ),
        ) {
            Column(
                Modifier.fillMaxSize()
                    .focusGroup()
                    .testTag("login-form")
                    .onSizeChanged { viewportPx = it.height }
                    .verticalScroll(scroll)
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    if (signIn) "Sign in" else if (editId != null) "Edit playlist" else "Add playlist",
                    color = q.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Outfit,
                )
                if (signIn) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Add your playlist here. Name this box in Settings, then link it with a code from your account.",
                        color = q.muted, fontSize = 13.sp, fontFamily = Outfit,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // The playlist type can only be chosen when adding; when editing it is shown as
                // fixed text.
                if (editId == null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        HubChip("Xtream Codes", mode == "XTREAM") { mode = "XTREAM" }
                        HubChip("M3U URL", mode == "M3U") { mode = "M3U" }
                    }
                } else {
                    Text(mode, color = q.muted, fontSize = 13.sp, fontFamily = Outfit)
                }
                Spacer(Modifier.height(8.dp))
                QField(
                    name, { name = it }, "Display name",
                    keyboardType = KeyboardType.Text,
                    focusRequester = firstFocus,
                    viewportPx = viewportPx,
                )
                if (mode == "XTREAM") {
                    QField(
                        server, { server = it }, "Server  (http://host:port)",
                        Modifier.testTag("playlist-server"),
                        keyboardType = KeyboardType.Uri,
                        viewportPx = viewportPx,
                    )
                    QField(
                        user, { user = it }, "Username",
                        keyboardType = KeyboardType.Text,
                        viewportPx = viewportPx,
                    )
                    QField(
                        pass, { pass = it },
                        if (editId != null) "New password (blank keeps current)" else "Password",
                        password = true,
                        viewportPx = viewportPx,
                    )
                } else {
                    QField(
                        url, { url = it }, "M3U URL",
                        keyboardType = KeyboardType.Uri,
                        viewportPx = viewportPx,
                    )
                    QField(
                        epg, { epg = it }, "XMLTV URL (optional)",
                        keyboardType = KeyboardType.Uri,
                        viewportPx = viewportPx,
                    )
                }
                Spacer(Modifier.height(10.dp))
                // While busy, the catalog progress line wins when it is non-blank, then
                // loadStatus, then status, then the fallback text; when idle, only a non-blank
                // status is shown, and a null or blank status hides the message and its spacer.
                val message = if (busy) {
                    catalog.line().ifBlank { loadStatus ?: status ?: "Loading playlist…" }
                } else {
                    status?.takeIf { it.isNotBlank() }
                }
                if (message != null) {
                    Text(
                        message,
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        color = q.ice, fontSize = 14.sp, fontFamily = Outfit,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Row(
                    (if (compactLogin) Modifier.horizontalScroll(rememberScrollState()) else Modifier)
                        .focusRestorer { modeFocus },
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    HubChip(if (signIn) "Connect" else "Save", false, focusRequester = modeFocus) { connect() }
                    if (editId == null) {
                        // The demo path skips validation and the busy check and goes to finishOk
                        // only when useDemo reports success.
                        HubChip("Demo account", false) {
                            scope.launch {
                                busy = true
                                val ok = vm.useDemo()
                                busy = false
                                if (ok) finishOk()
                            }
                        }
                    }
                    // Offered only when adding outside sign-in; it saves and keeps the form open
                    // through connect(stay = true).
                    if (!signIn && editId == null) {
                        HubChip("Add playlist", false) { connect(stay = true) }
                    }
                    if (!signIn) {
                        // Cancel calls onCancel directly and does not clear the fields or the
                        // status.
                        HubChip("Cancel", false, onClick = onCancel)
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * The login route: opened at the Q account step when [startAtQAccount] is set, where this box is
 * linked to a Q Player account by signing in or by a pairing code; "Add a playlist" turns to the
 * first-run playlist form. [onQLinked] runs once the box is linked or a playlist is added, and
 * [onDismissV2] when the playlist form is cancelled.
 */
@Composable
fun LoginScreen(
    startAtQAccount: Boolean,
    onQLinked: () -> Unit,
    onDismissV2: () -> Unit,
    vm: SettingsViewModel = koinViewModel(),
) {
    var qAccount by remember { mutableStateOf(startAtQAccount) }
    if (!qAccount) {
        LoginScreen(signIn = true, onSuccess = onQLinked, onCancel = onDismissV2, vm = vm)
        return
    }
    val q = LocalQ.current
    val ctx = LocalContext.current
    val status by vm.status.collectAsStateWithLifecycle()
    val linkSaved by vm.linkSaved.collectAsStateWithLifecycle()
    val linkCode by vm.linkCode.collectAsStateWithLifecycle()
    var boxName by remember { mutableStateOf(BoxLabel.load(ctx.filesDir)) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val surfaceView = LocalView.current
    // A link made here, by sign-in or by code, leaves the login route.
    LaunchedEffect(linkSaved) {
        if (linkSaved) {
            hideImeOnView(surfaceView)
            onQLinked()
        }
    }

    // The account knows this box by its label, so a usable one is saved before either way of
    // linking starts.
    fun savedBoxName(): String? {
        if (!BoxLabel.chosen(boxName)) {
            vm.setStatus("Pick a box name first, such as Office")
            return null
        }
        boxName = BoxLabel.save(ctx.filesDir, boxName)
        return boxName
    }

    fun signIn() {
        if (busy) return
        if (email.isBlank() || password.isBlank()) {
            vm.setStatus("Enter your email and password")
            return
        }
        val name = savedBoxName() ?: return
        busy = true
        scope.launch {
            loginScreenAction(vm, email, password, name, ctx.filesDir)
            busy = false
        }
    }

    Row(Modifier.fillMaxSize().background(q.bg).filmGrain(0.03f)) {
        BrandPanel(Modifier.fillMaxHeight().weight(0.42f), true)
        Column(
            Modifier.fillMaxHeight().weight(0.58f)
                .padding(start = 12.dp, top = 28.dp, end = 36.dp, bottom = 20.dp)
                .focusGroup()
                .testTag("q-account-form")
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Link your Q Player account",
                color = q.text, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = Outfit,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Sign in, or link this box with a code from your account. You can add a playlist without an account.",
                color = q.muted, fontSize = 13.sp, fontFamily = Outfit,
            )
            Spacer(Modifier.height(10.dp))
            QField(boxName, { boxName = it.take(40) }, "Box name, such as Office", keyboardType = KeyboardType.Text)
            QField(email, { email = it }, "Email", keyboardType = KeyboardType.Email)
            QField(password, { password = it }, "Password", password = true)
            Spacer(Modifier.height(10.dp))
            val message = linkCode?.let { "Code $it. Enter it at pairing.example/link" } ?: status?.takeIf { it.isNotBlank() }
            if (message != null) {
                Text(
                    message,
                    Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    color = q.ice, fontSize = 14.sp, fontFamily = Outfit,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                HubChip("Sign in", false) { signIn() }
                HubChip("Link with a code", false) {
                    savedBoxName()?.let { vm.linkThisBox(it, ctx.filesDir) }
                }
                HubChip("Add a playlist", false) {
                    vm.setStatus(null)
                    qAccount = false
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Signs this box in to the Q Player account: the device token the account hands back is saved
 * and the box counts as linked, as after pairing by code.
 */
internal suspend fun loginScreenAction(
    viewModel: SettingsViewModel,
    email: String,
    password: String,
    deviceName: String,
    filesDir: File,
): Boolean {
    viewModel.setStatus("Signing in…")
    val token = runCatching {
        withContext(Dispatchers.IO) {
            AccountLink.signIn(email, password, deviceName, InstallationIdentity.loadOrCreate(filesDir))
        }
    }.getOrElse {
        viewModel.setStatus("Could not sign in. Check your email and password")
        return false
    }
    withContext(Dispatchers.IO) { saveDeviceToken(filesDir, token) }
    viewModel.setStatus("You're linked as $deviceName")
    viewModel.linkSaved.value = true
    withContext(Dispatchers.IO) { rememberPremium(filesDir) }
    return true
}

@Composable
private fun BrandPanel(modifier: Modifier, signIn: Boolean) {
    val q = LocalQ.current
    // The diagonal gradient ends at fixed pixel offsets, so on a panel larger than 800 by 1400 px
    // the last color fills the remaining area.
    Box(
        modifier.background(
            Brush.linearGradient(
                listOf(q.heroTint, q.bg, q.surface),
                start = Offset(0f, 0f),
                end = Offset(800f, 1400f),
            ),
        ),
    ) {
        // A horizontal overlay that stays transparent up to 85% of the width and then darkens
        // toward the edge beside the form.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Color.Transparent,
                    0.85f to q.bg.copy(alpha = 0.15f),
                    1f to q.bg.copy(alpha = 0.55f),
                ),
            ),
        )
        Column(
            Modifier.fillMaxSize()
                .padding(start = 40.dp, top = 48.dp, end = 28.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Column {
                QMark(Modifier.size(52.dp))
                Spacer(Modifier.height(18.dp))
                Text(
                    if (signIn) "Sign in with your playlist" else "Add another playlist",
                    color = q.text, fontFamily = Outfit, fontSize = 16.sp,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    "Q is a playlist player. It does not provide TV channels. Bring your own Xtream Codes account or M3U list.",
                    color = q.muted, fontFamily = Outfit, fontSize = 13.sp, lineHeight = 20.sp,
                )
            }
        }
    }
}

/**
 * Q-mark: a filled disc, two concentric rings, a focal dot, six spokes
 * and a solid center, all drawn in [color] at different alphas.
 */
@Composable
fun QMark(modifier: Modifier, color: Color) {
    Canvas(modifier) {
        // Using half the smaller side keeps the whole mark inside the canvas and centred, and
        // every radius and stroke below scales with r.
        val r = size.minDimension / 2f
        val cx = size.width / 2f
        val cy = size.height / 2f
        val center = Offset(cx, cy)
        // Disc
        drawCircle(color.copy(alpha = 0.1f), radius = r, center = center)
        // Outer ring
        drawCircle(
            color.copy(alpha = 0.22f), radius = 0.82f * r, center = center,
            style = Stroke(width = 0.045f * r),
        )
        // Inner ring
        drawCircle(
            color.copy(alpha = 0.55f), radius = 0.54f * r, center = center,
            style = Stroke(width = 0.05f * r, cap = StrokeCap.Round),
        )
        // Focal dot
        drawCircle(color.copy(alpha = 0.9f), radius = 0.18f * r, center = center)
        // Spokes
        val radial = 0.72f * r
        // Spokes reach 0.72 r, between the inner ring at 0.54 r and the outer ring at 0.82 r; with
        // r = 100 px the first spoke at -8 degrees ends about 71.3 px right of and 10.0 px above
        // the centre, since canvas y grows downward.
        for (i in 0 until 6) {
            val rad = Math.toRadians(i * 60.0 - 8.0) // angles (0,60,..,300)-8
            val x = cx + (cos(rad) * radial).toFloat()
            val y = cy + (sin(rad) * radial).toFloat()
            drawLine(
                color.copy(alpha = 0.35f), center, Offset(x, y),
                strokeWidth = 0.035f * r, cap = StrokeCap.Round,
            )
        }
        // Drawn last, so the solid centre covers the spoke roots and the focal dot's middle.
        drawCircle(color, radius = 0.08f * r, center = center)
    }
}
