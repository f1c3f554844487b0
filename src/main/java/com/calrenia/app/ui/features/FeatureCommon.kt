/*
 * Shared Compose building blocks and helpers for the feature screens: a scrolling page scaffold, a
 * confirmation dialog, a signed-image viewer, a JSON field lister, the "More" menu router, a
 * drop-down chooser, and small JSON, photo-upload and link utilities. MoreScreen keeps a saveable
 * route string and swaps in a sub-screen, and each sub-screen gets a back callback that resets the
 * route to the menu. SignedPicture asks the gateway to sign a media path, stores the link through
 * SignedPictures, and retries once with a fresh signature when a reused link fails to render. The
 * photo helpers decide whether a picked image goes as is, is scaled down or is refused, and name
 * cache copies by a SHA-256 digest.
 */
package com.calrenia.app.ui.features

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.FactCheck
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calrenia.app.core.net.UploadLimits
import com.calrenia.app.data.Gateway
import com.calrenia.app.data.GardenStore
import com.calrenia.app.data.safeServerLink
import com.calrenia.app.ui.MediaPreviews
import com.calrenia.app.ui.PageHeader
import com.calrenia.app.ui.PlantArt
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.arr
import com.calrenia.app.ui.canvasColor
import com.calrenia.app.ui.forest
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.jsonOf
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.obj
import com.calrenia.app.ui.objects
import com.calrenia.app.ui.onAccent
import com.calrenia.app.ui.plainError
import com.calrenia.app.ui.rememberPrivateImageLoader
import com.calrenia.app.ui.str
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import java.security.NoSuchAlgorithmException
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Scrollable screen with a page header; [onBack] also handles the system back gesture
 */
@Composable
internal fun FeaturePage(
    title: String,
    subtitle: String,
    onBack: (() -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The back handler is registered only when a callback is given, so otherwise the gesture falls
    // through to whatever handler encloses this page.
    if (onBack != null) BackHandler(onBack = onBack)
    Column(
        Modifier
            .fillMaxSize()
            .background(canvasColor)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 18.dp)
            .padding(top = 12.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        PageHeader(title, subtitle, onBack, actions)
        // Caller content runs in the same scrolling column as the header, so it inherits the 16dp
        // spacing and the horizontal padding.
        content()
    }
}

/**
 * While busy, outside taps and back presses do not dismiss the dialog and both buttons are
 * disabled, so a running action cannot be cancelled or started twice.
 */
@Composable
internal fun ConfirmAction(title: String, body: String, action: String, busy: Boolean = false, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(title, style = MaterialTheme.typography.titleLarge) },
        text = { Text(body, style = MaterialTheme.typography.bodyMedium) },
        shape = RgShapes.lg,
        containerColor = RgColors.surface2,
        iconContentColor = forest,
        titleContentColor = ink,
        textContentColor = muted,
        tonalElevation = 0.dp,
        confirmButton = {
            Button(onClick = onConfirm, enabled = !busy, shape = RgShapes.sm, colors = ButtonDefaults.buttonColors(containerColor = RgColors.crimson, contentColor = onAccent, disabledContainerColor = RgColors.crimson.copy(.45f), disabledContentColor = onAccent.copy(.7f))) {
                // The spinner sits before the label inside the button, and the label stays visible
                // while the action runs.
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = onAccent)
                Text(action)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy, colors = ButtonDefaults.textButtonColors(contentColor = muted)) { Text("Cancel") } },
    )
}

// True while the current lifecycle owner is at least STARTED
@Composable
internal fun rememberIsStarted() =
    LocalLifecycleOwner.current.lifecycle.currentStateAsState().value.isAtLeast(Lifecycle.State.STARTED)

@Composable
internal fun SignedPicture(gateway: Gateway, path: String, description: String, modifier: Modifier = Modifier, refresh: Int = 0) {
    val session by gateway.session.collectAsState()
    val demoImageLoader = rememberPrivateImageLoader(gateway)
    // The demo lookup key is the last path segment without its query, so "media/a/leaf.jpg?x=1"
    // becomes "leaf.jpg"; it is computed on every composition, before the demo check.
    val demoMedia = gateway.mediaBytes(path.substringAfterLast('/').substringBefore('?'))
    // Demo sessions never sign anything: they show the bundled bytes, or placeholder art when no
    // bytes match, and return early.
    if (session.isDemo) {
        if (demoMedia != null) AsyncImage(demoMedia, description, demoImageLoader, modifier.fillMaxWidth().heightIn(min = 120.dp, max = 280.dp), contentScale = ContentScale.Crop)
        else SurfaceCard(modifier) {
            PlantArt(Modifier.fillMaxWidth().height(170.dp))
            Text("Sample image · $description", color = muted, style = MaterialTheme.typography.bodySmall)
        }
        return
    }
    val context = LocalContext.current
    val mediaGeneration by MediaPreviews.generation.collectAsState()
    // State is keyed by path and `refresh`, so a caller can force a new
    // signed link
    var url by remember(path, refresh) { mutableStateOf<String?>(null) }
    var failed by remember(path, refresh) { mutableStateOf(false) }
    var reused by remember(path, refresh) { mutableStateOf(false) }
    // Zero means a cached link may be reused; any other value forces a fresh signing request.
    var invalidation by remember(path, refresh) { mutableIntStateOf(0) }
    // A cached signed link is reused on the first attempt; if it fails to
    // render it is forgotten and the path is signed again
    LaunchedEffect(gateway, path, session.serverUrl, refresh, invalidation) {
        // The server URL is read once per run; because it is also an effect key, a server change
        // restarts the effect.
        val server = session.serverUrl
        val cached = if (invalidation == 0) SignedPictures.cached(server, path) else null
        if (cached != null) {
            reused = true
            url = cached
            return@LaunchedEffect
        }
        // A response that is not an object becomes an empty object, so its "path" reads as the
        // empty fallback; a thrown call marks the picture failed.
        runCatching { str(gateway.call("ha/auth/sign_path", jsonOf("path" to path, "expires" to 3600)).asObject(), "path") }
            .onSuccess {
                reused = false
                // No usable link shows the failure text
                val link = safeServerLink(server, it)
                if (link != null) SignedPictures.remember(server, path, link)
                url = link
                if (url == null) failed = true
            }.onFailure { failed = true }
    }
    // A local copy gives a stable value to null-check and pass to the request, since url is a
    // delegated state property.
    val resolved = url
    if (resolved != null && !failed) {
        // The media generation is part of the memory cache key, so a bump
        // starts a new load rather than reusing a failed one
        val request = remember(resolved, mediaGeneration, path) {
            ImageRequest.Builder(context)
                .data(resolved)
                .memoryCacheKey(SignedPictures.memoryKey(path, mediaGeneration))
                .crossfade(220)
                .build()
        }
        AsyncImage(
            request,
            description,
            demoImageLoader,
            modifier.fillMaxWidth().heightIn(min = 120.dp, max = 280.dp),
            onError = {
                if (reused && invalidation == 0) {
                    // A cached link that no longer renders gets one
                    // forget-and-resign retry, then the failure text
                    SignedPictures.forget(path)
                    // Changing invalidation restarts the effect, which then skips the cache and
                    // signs again; reused becomes false on success, so a second error lands in the
                    // else branch and shows the failure text.
                    invalidation = 1
                } else {
                    failed = true
                }
            },
            contentScale = ContentScale.Crop,
        )
    }
    // Once failed is set, the image is no longer composed and only this text remains.
    if (failed) Text("Image unavailable · $description", color = muted, style = MaterialTheme.typography.bodySmall)
}

/**
 * Null or JSON null prints "None" and a non-object prints its string form. An object lists each
 * key except those whose name contains "token", "secret" or "password" in any case, and skips keys
 * whose value is JSON null.
 */
@Composable
internal fun DetailFields(value: Any?) {
    if (value == null || value == JSONObject.NULL) {
        Text("None", color = muted, style = MaterialTheme.typography.bodyMedium)
        return
    }
    if (value !is JSONObject) {
        Text(value.toString(), style = MaterialTheme.typography.bodyMedium)
        return
    }
    value.keys().asSequence().filterNot { it.contains("token", true) || it.contains("secret", true) || it.contains("password", true) }.forEach { key ->
        val item = value.opt(key)
        if (item == JSONObject.NULL) return@forEach
        Column(Modifier.padding(vertical = 3.dp)) {
            // Keys are shown through words(), so "last_watered" is labelled "Last watered".
            Text(key.words(), color = muted, style = MaterialTheme.typography.labelSmall)
            // Nested objects and arrays are pretty-printed with an indent of two spaces; other
            // values use their plain string form.
            Text(when (item) { is JSONObject -> item.toString(2); is org.json.JSONArray -> item.toString(2); else -> item.toString() }, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
internal fun MoreScreen(
    gateway: Gateway,
    onSettings: () -> Unit,
    diaryAvailable: Boolean = true,
    store: GardenStore? = null,
    onOpenEntry: (() -> Unit)? = null,
) {
    // The empty route means the menu; rememberSaveable keeps the open sub-screen across
    // configuration changes.
    var route by rememberSaveable { mutableStateOf("") }
    val back = { route = "" }
    // Without the diary only the schedules route stays reachable
    when (if (diaryAvailable || route == "schedules") route else "") {
        "library" -> LibraryScreen(gateway, back)
        "search" -> SearchScreen(gateway, back)
        "schedules" -> {
            // The zone is null when no store is passed.
            val serverZone: ZoneId? = store?.serverZone?.collectAsState()?.value
            // Plant review is offered from schedules only when the diary is available, matching
            // the menu gating.
            val onReview: (() -> Unit)? = if (diaryAvailable) { { route = "review" } } else null
            SchedulesScreen(gateway, back, serverZone, diaryAvailable, onReview, onOpenEntry)
        }
        "review" -> ReviewScreen(gateway, back)
        "operator" -> OperatorScreen(gateway, back)
        "changes" -> ChangesScreen(gateway, back)
        else -> FeaturePage("More", "") {
            moreRows.forEach { row ->
                val isSettings = row.route == "settings"
                // Settings and schedules are always enabled; with no diary every other row is
                // greyed out and receives a null click handler.
                val enabled = isSettings || row.route == "schedules" || diaryAvailable
                // Settings never changes the route; it calls out through onSettings, which is why
                // no "settings" branch exists above.
                val onClick: (() -> Unit)? = if (isSettings) onSettings else if (enabled) { { route = row.route } } else null
                // Test tags follow the route, for example "more-library".
                SurfaceCard(Modifier.testTag("more-${row.route}"), onClick) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        Icon(row.icon, null, tint = if (enabled) forest else muted)
                        Column(Modifier.weight(1f)) {
                            Text(row.title, color = if (enabled) ink else muted, style = MaterialTheme.typography.titleMedium)
                            Text(row.subtitle, color = muted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * List order is the display order, and each route string must match a branch in MoreScreen except
 * "settings", which is handled by the callback.
 */
private val moreRows = listOf(
    MoreRow("library", "Knowledge library", "Notes, strains, symptoms and memories", Icons.AutoMirrored.Outlined.MenuBook),
    MoreRow("search", "Search", "Diary entries and conversations", Icons.Outlined.Search),
    MoreRow("changes", "Suggested changes", "Diary changes waiting for review", Icons.AutoMirrored.Outlined.FactCheck),
    MoreRow("schedules", "Schedules", "Scheduled tasks and Home Assistant activity", Icons.Outlined.Schedule),
    MoreRow("review", "Plant review", "Automated plant assessments", Icons.Outlined.Spa),
    MoreRow("operator", "Operator", "Device jobs and configuration proposals", Icons.Outlined.Tune),
    MoreRow("settings", "Settings", "Account, updates and sign out", Icons.Outlined.Settings),
)

/** A labelled drop-down over (value, label) pairs; it shows the label of [value]. */
@Composable
internal fun ChoiceField(label: String, value: String, options: List<Pair<String, String>>, enabled: Boolean = true, onChange: (String) -> Unit) {
    // Menu visibility is local to this field and is not saved across configuration changes.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open = true }, Modifier.fillMaxWidth().testTag("choice-$label"), enabled = enabled) {
            // The button shows the label of the matching option and falls back to the raw value,
            // so value "b" with options [("a", "Alpha")] reads "label · b".
            Text("$label · ${options.firstOrNull { it.first == value }?.second ?: value}", Modifier.weight(1f))
        }
        DropdownMenu(open, { open = false }) {
            // Picking an item closes the menu before reporting the option's key, not its label.
            options.forEach { (key, text) -> DropdownMenuItem({ Text(text) }, { open = false; onChange(key) }) }
        }
    }
}

@Composable
internal fun ChipLabel(text: String) = Text(text, style = MaterialTheme.typography.labelLarge)

@Composable
internal fun LabelIcon(icon: ImageVector, text: String) {
    Icon(icon, null, Modifier.size(18.dp))
    Text(text, Modifier.padding(start = 6.dp))
}

/**
 * An array yields its objects, an object yields the objects of the array under key, and anything
 * else, null included, yields an empty list.
 */
internal fun Any?.asRows(key: String = ""): List<JSONObject> =
    if (this is JSONArray) objects(this) else if (this is JSONObject) objects(arr(this, key)) else emptyList()

// The function forms of the JSON helpers, as this package calls them
@JvmName("rowsOf")
internal fun asRows(value: Any?, key: String = "") = value.asRows(key)
/**
 * These JVM names keep the function forms from clashing with the same-named extensions in this
 * file, which compile to identical static signatures.
 */
@JvmName("objectOf")
internal fun asObject(value: Any?) = value.asObject()
internal fun str(o: JSONObject, key: String, fallback: String = "") = o.str(key, fallback)
internal fun obj(o: JSONObject, key: String) = o.obj(key)
internal fun arr(o: JSONObject, key: String) = o.arr(key)
internal fun objects(array: JSONArray) = array.objects()
@JvmName("wordsOf")
internal fun words(value: String) = value.words()
internal fun plainError(e: Throwable, context: String) = e.plainError(context)

// Formats an oversized photo may be re-encoded from; anything else is refused
internal val SCALABLE_PHOTO_MIMES =
    setOf("image/jpeg", "image/jpg", "image/png", "image/webp", "image/bmp", "image/x-ms-bmp")

internal fun photoUploadPlan(mime: String, width: Int, height: Int, size: Long?, photoLimitBytes: Long): PhotoUpload {
    // The product is taken in Long so that large dimensions cannot overflow Int; for example,
    // 50000 × 50000 exceeds the Int range.
    val overPixels = width.toLong() * height > UploadLimits.PHOTO_MAX_PIXELS
    // An unknown size (null) is judged on pixel count alone.
    val overSize = size != null && size > photoLimitBytes
    if (!overPixels && !overSize) return PhotoUpload.AS_IS
    // Only oversized images reach this check: with a 10 MiB limit, a 12 MiB "image/png; x=1" gives
    // SCALE, while a 12 MiB "image/heic" gives REFUSE.
    return if (bareMime(mime) in SCALABLE_PHOTO_MIMES) PhotoUpload.SCALE else PhotoUpload.REFUSE
}

internal fun bareMime(mime: String) =
    mime.substringBefore(';').trim().lowercase(java.util.Locale.ROOT)

// HEIC/HEIF picks are recognised by MIME type or by file extension
internal fun isHeicPick(mime: String, name: String): Boolean {
    val type = bareMime(mime)
    // A substring match also accepts variants such as "image/heic-sequence".
    if (type.contains("heic") || type.contains("heif")) return true
    val lowered = name.lowercase(java.util.Locale.ROOT)
    return lowered.endsWith(".heic") || lowered.endsWith(".heif")
}

// Cache file for an upload copy, named by a hash of the key
@Throws(NoSuchAlgorithmException::class)
internal fun photoUploadCopy(context: android.content.Context, key: String): java.io.File {
    // Kotlin encodes the key as UTF-8, so the same key always maps to the same file name.
    val digest = java.security.MessageDigest.getInstance("SHA-256").digest(key.toByteArray())
    val dir = java.io.File(context.cacheDir, "photo_uploads")
    // The first 16 digest bytes give 32 hex characters; the photo_uploads directory is only named
    // here, not created.
    return java.io.File(dir, "assistant-${digest.take(16).joinToString("") { "%02x".format(it) }}.jpg")
}

// HEIC and scalable formats may be picked up to 384 MiB so they can be
// scaled down; anything else keeps the host's limit
internal fun photoPickMaxBytes(mime: String, heic: Boolean, photoLimitBytes: Long): Long {
    // With a 20 MiB limit, a PNG may be picked up to max(20 MiB, 384 MiB) = 384 MiB, while
    // "application/pdf" keeps 20 MiB; a limit above 384 MiB always wins.
    val slack = if (heic || bareMime(mime) in SCALABLE_PHOTO_MIMES) 384L * 1024 * 1024 else 0L
    return maxOf(photoLimitBytes, slack)
}

/**
 * Null, arrays and scalars become a new empty object, so callers read defaults instead of failing.
 */
internal fun Any?.asObject(): JSONObject = if (this is JSONObject) this else JSONObject()

/**
 * Only the first character is uppercased, so "soil_ph_level" becomes "Soil ph level".
 */
internal fun String.words() = replace('_', ' ').replaceFirstChar { it.uppercase() }

// Opens only http(s) links with a host and no user info; anything else, or a
// failure to start the viewer, returns false
internal fun openLink(context: Context, url: String): Boolean = runCatching {
    val uri = Uri.parse(url)
    // The scheme is compared exactly as written, so an uppercase "HTTPS" link is refused; a failed
    // check throws, and runCatching turns that into false.
    require(uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank() && uri.userInfo == null)
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}.isSuccess
