package com.calrenia.app.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.json.JSONObject

private class EntryEditButton(private val onEdit: (JSONObject) -> Unit, private val entry: MutableState<JSONObject>, private val loading: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click hands over entry.value as it is when tapped; editing stays disabled while
        // loading, without a non-blank id, or once superseded.
        IconButton(
            onClick = { onEdit(entry.value) },
            Modifier.testTag("entry-edit"),
            content = diaryLambda24(),
            enabled = !loading.value && !str(entry.value, "id").isBlank() && str(entry.value, "status") != "superseded"
        )
    }
}
