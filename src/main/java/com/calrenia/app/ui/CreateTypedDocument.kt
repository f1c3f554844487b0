/*
 * Wraps the system create-document picker as an activity-result contract: a SaveTarget supplies
 * the MIME type and suggested file name, and the chosen document Uri comes back.
 */
package com.calrenia.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

internal class CreateTypedDocument : ActivityResultContract<SaveTarget, Uri?>() {
    override fun createIntent(context: Context, input: SaveTarget): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.mime)
            .putExtra(Intent.EXTRA_TITLE, input.name)
    /**
     * Any result other than RESULT_OK, such as a cancelled pick, yields null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == Activity.RESULT_OK) intent?.data else null
}
