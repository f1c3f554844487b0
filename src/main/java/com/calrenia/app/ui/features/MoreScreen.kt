package com.calrenia.app.ui.features

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import coil.compose.AsyncImage
import coil.request.ImageRequest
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

@Composable
internal fun MoreScreen(
    gateway: Gateway,
    onSettings: () -> Unit,
    diaryAvailable: Boolean = true,
    store: GardenStore? = null,
    onOpenEntry: (() -> Unit)? = null,
) {
    // An empty route shows the list. rememberSaveable keeps the open screen across recreation.
    var route by rememberSaveable { mutableStateOf("") }
    val back = { route = "" }
    // Without the diary only the schedules route stays reachable
    when (if (diaryAvailable || route == "schedules") route else "") {
        "library" -> LibraryScreen(gateway, back)
        "search" -> SearchScreen(gateway, back)
        "schedules" -> {
            // This is null when no store is given.
            val serverZone: ZoneId? = store?.serverZone?.collectAsState()?.value
            // The review link is only offered when the diary is available, since that route is
            // otherwise unreachable.
            val onReview: (() -> Unit)? = if (diaryAvailable) { { route = "review" } } else null
            SchedulesScreen(gateway, back, serverZone, diaryAvailable, onReview, onOpenEntry)
        }
        "review" -> ReviewScreen(gateway, back)
        "operator" -> OperatorScreen(gateway, back)
        "changes" -> ChangesScreen(gateway, back)
        else -> FeaturePage("More", "") {
            moreRows.forEach { row ->
                val isSettings = row.route == "settings"
                val enabled = isSettings || row.route == "schedules" || diaryAvailable
                // Settings always goes through onSettings and never sets the route. A disabled row
                // gets no click handler.
                val onClick: (() -> Unit)? = if (isSettings) onSettings else if (enabled) { { route = row.route } } else null
                // Gives test tags such as "more-library".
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

private val moreRows = listOf(
    MoreRow("library", "Knowledge library", "Notes, strains, symptoms and memories", Icons.AutoMirrored.Outlined.MenuBook),
    MoreRow("search", "Search", "Diary entries and conversations", Icons.Outlined.Search),
    MoreRow("changes", "Suggested changes", "Diary changes waiting for review", Icons.AutoMirrored.Outlined.FactCheck),
    MoreRow("schedules", "Schedules", "Scheduled tasks and Home Assistant activity", Icons.Outlined.Schedule),
    MoreRow("review", "Plant review", "Automated plant assessments", Icons.Outlined.Spa),
    MoreRow("operator", "Operator", "Device jobs and configuration proposals", Icons.Outlined.Tune),
    MoreRow("settings", "Settings", "Account, updates and sign out", Icons.Outlined.Settings),
)

