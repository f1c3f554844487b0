package com.calrenia.app.ui.features

import kotlinx.coroutines.Job

// Waits for the given job to complete.
internal suspend fun Job.joinJob() {
   // Also returns when the job fails or is cancelled, and never rethrows its exception.
   join()
}
