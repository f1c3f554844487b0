package com.calrenia.app.core.net

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted SharedPreferences opener with Keystore recovery.
 *
 * Recovery policy, in order:
 *   • Other failures get a small bounded retry.
 *   • An unreadable store or a permanent key error deletes the one file and
 *     reopens it blank.
 *   • Everything else never destroys the stored data: the store degrades to
 *     in-memory preferences.
 */
internal object EncryptedPrefs {

    /** Delays in milliseconds between retries of a failed open. */
    private val RETRY_DELAYS_MS: List<Long> = listOf(100L, 400L)

    /**
     * Open (and self-heal) the named encrypted preferences file on the caller's
     * thread.
     */
    fun open(context: Context, file: String): SharedPreferences = openWithRecovery(
        create = { create(context, file) },
        delete = { context.deleteSharedPreferences(file) },
    )

    /**
     * Open with bounded retry, then delete and recreate only a file whose data
     * or key is unreadable. Any other failure falls back to in-memory preferences.
     */
    internal fun openWithRecovery(
        create: () -> SharedPreferences,
        delete: () -> Unit,
        retryDelaysMs: List<Long> = RETRY_DELAYS_MS,
        sleep: (Long) -> Unit = { Thread.sleep(it) },
    ): SharedPreferences {
        // Runs retryDelaysMs.size + 1 attempts, e.g. 3 opens with 100 then 400 ms pauses; the last
        // attempt never sleeps.
        for (index in 0..retryDelaysMs.size) {
            try {
                return create()
            } catch (error: Exception) {
                // Unreadable-store errors skip the retries and go straight to recovery.
                if (!isUnreadable(error) && index < retryDelaysMs.size) {
                    sleep(retryDelaysMs[index])
                    continue
                }
                // Matched by simple class name or message text across at most 10 causes.
                val permanentKeyFault = causes(error).any { cause ->
                    cause.javaClass.simpleName == "UnrecoverableKeyException" ||
                        cause.message?.contains("exists but is unusable") == true
                }
                // Only these cases delete the file; any other failure leaves it on disk.
                if (isUnreadable(error) || permanentKeyFault) {
                    try {
                        // Discard the unreadable file, then open a fresh one.
                        delete()
                        // A failure after deletion is not retried and ends in the in-memory
                        // fallback.
                        return create()
                    } catch (_: Exception) {
                        // Fall back to in-memory preferences below.
                    }
                }
                return MemoryPreferences()
            }
        }
        // Unreachable: on the final index the catch block always returns.
        error("Transient open loop always returns or terminates")
    }

    private val UNREADABLE = setOf(
        "AEADBadTagException",
        "KeyPermanentlyInvalidatedException",
        "InvalidProtocolBufferException",
    )

    /**
     * True if [error] (or any of its causes) is an unreadable-store error. The
     * cause chain is walked with a depth limit (`take`) so a self-referential
     * cause can never loop forever.
     */
    internal fun isUnreadable(error: Throwable): Boolean =
        causes(error).any { it.javaClass.simpleName in UNREADABLE }

    /**
     * Stops at a null cause or a throwable that is its own cause; take(10) bounds longer cycles.
     */
    private fun causes(error: Throwable): Sequence<Throwable> =
        generateSequence(error) { it.cause.takeIf { cause -> cause !== it } }.take(10)

    /**
     * AES256_SIV encrypts preference names deterministically, so the same name always maps to the
     * same stored key.
     */
    private fun create(context: Context, file: String): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            file,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
