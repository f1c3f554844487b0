package com.calrenia.app.update

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * Update metadata describing the newest published build and where to get it.
 *
 *  - [versionCode] is compared against the installed build.
 *  - [sha256] pins the exact file behind [apkUrl].
 *  - Parsing is strict about [schema] but forgiving about everything else
 *    except the fields that make no sense without a default (package name,
 *    version code/name).
 */
data class UpdateManifest(
    val schema: Int,
    val app: String,
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    /** Hex SHA-256 of the APK at [apkUrl]; lower-cased by [parse]. */
    val sha256: String,
    val sizeBytes: Long,
    val minSdk: Int,
    /** ISO-8601 instant of the release. */
    val releasedAt: String,
    val notes: String,
) {
    /** True when this release is strictly newer than a build with [currentVersionCode]. */
    fun isNewerThan(currentVersionCode: Int): Boolean = versionCode > currentVersionCode

    /** Placeholder manifest without a real release (versionCode 0 or less). */
    val isPlaceholder: Boolean get() = versionCode <= 0

    /**
     * Why this manifest is unusable on a device running the build
     * described by ([expectedPackageName], [sdkInt]) — null when it is
     * usable.
     */
    fun compatibilityProblem(
        expectedPackageName: String,
        sdkInt: Int,
    ): String? = when {
        // The package name is checked before the SDK level, so a manifest for another app reports
        // that mismatch even when its minSdk would also fail.
        packageName != expectedPackageName ->
            "The update is for a different app ($packageName)."
        minSdk > sdkInt ->
            "This update needs Android API $minSdk or newer; this device runs API $sdkInt."
        else -> null
    }

    /** Why the values needed to fetch and pin the file are unusable; null when they are usable. */
    fun downloadProblem(): String? = when {
        // The checks run in order and only the first failure is reported, so a manifest with
        // neither address nor checksum mentions only the address.
        apkUrl.toHttpUrlOrNull() == null -> "The update manifest has no download address."
        // Both cases are accepted because a manifest built directly, not through parse, may keep
        // an upper-case checksum.
        !SHA256_PATTERN.matches(sha256) -> "The update manifest has no valid SHA-256 checksum."
        sizeBytes <= 0L -> "The update manifest has no file size."
        else -> null
    }

    /** Parsed [apkUrl]; null when the manifest has no usable download address. */
    val apkHttpUrl: HttpUrl? get() = apkUrl.toHttpUrlOrNull()

    /** The release date in [zone]; null when [releasedAt] is absent or malformed. */
    fun releasedDate(zone: ZoneId = ZoneId.systemDefault()): LocalDate? = try {
        // Instant.parse needs a full instant such as one ending in Z; a bare date throws and
        // yields null instead of failing the caller.
        if (releasedAt.isBlank()) null else Instant.parse(releasedAt).atZone(zone).toLocalDate()
    } catch (_: Exception) {
        null
    }

    /** Locale-formatted [releasedDate], or "" when it cannot be shown. */
    fun releasedDateText(zone: ZoneId = ZoneId.systemDefault()): String =
        releasedDate(zone)?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)) ?: ""

    /** [sizeBytes] with a binary unit ("3.4 MB"); "" when unknown. */
    fun sizeText(): String = formatBytes(sizeBytes)

    /** APK file kept for this release, named after its version code. */
    fun targetFile(updatesDir: File): File = File(updatesDir, "CalreNia-$versionCode.apk")

    /** Serialised form of this manifest. */
    fun toJson(): String = JSONObject()
        .put("schema", schema)
        .put("app", app)
        .put("packageName", packageName)
        .put("versionCode", versionCode)
        .put("versionName", versionName)
        .put("apkUrl", apkUrl)
        .put("sha256", sha256)
        .put("sizeBytes", sizeBytes)
        .put("minSdk", minSdk)
        .put("releasedAt", releasedAt)
        .put("notes", notes)
        .toString()

    companion object {
        /** The only schema version this build understands. */
        const val SCHEMA = 1

        // Anchored on both ends: exactly 64 hex digits, which is 256 bits.
        private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")

        /**
         * Parses [text] as a manifest. Throws [ManifestException] when it is
         * not parseable, has an unsupported schema, or omits a field that
         * has no usable default.
         */
        fun parse(text: String): UpdateManifest {
            val json = try {
                JSONObject(text)
            } catch (_: JSONException) {
                throw ManifestException("The update manifest is not valid JSON.")
            }
            // A missing or non-numeric schema reads as -1, which never equals SCHEMA, so it is
            // rejected as unsupported.
            val schema = json.optInt("schema", -1)
            if (schema != SCHEMA) {
                throw ManifestException("Unsupported update manifest schema $schema.")
            }
            // An absent minSdk defaults to 1, so it never blocks an install; an absent sizeBytes
            // defaults to 0, which downloadProblem reports.
            return UpdateManifest(
                schema = schema,
                app = json.optString("app", "CalreNia"),
                packageName = json.requiredString("packageName"),
                versionCode = json.requiredInt("versionCode"),
                versionName = json.requiredString("versionName"),
                apkUrl = json.optString("apkUrl", "").trim(),
                sha256 = json.optString("sha256", "").trim().lowercase(Locale.ROOT),
                sizeBytes = json.optLong("sizeBytes", 0L),
                minSdk = json.optInt("minSdk", 1),
                releasedAt = json.optString("releasedAt", ""),
                notes = json.optString("notes", ""),
            )
        }

        private fun JSONObject.requiredString(key: String): String {
            val value = optString(key, "")
            // isNull is checked separately because optString may render a JSON null as text; a
            // blank value also counts as missing.
            if (!has(key) || isNull(key) || value.isBlank()) {
                throw ManifestException("The update manifest is missing \"$key\".")
            }
            return value
        }

        private fun JSONObject.requiredInt(key: String): Int {
            if (!has(key) || isNull(key)) {
                throw ManifestException("The update manifest is missing \"$key\".")
            }
            return try {
                // getInt may coerce a numeric string or truncate a fraction, so "42" or 42.9 both
                // give 42.
                getInt(key)
            } catch (_: JSONException) {
                throw ManifestException("The update manifest field \"$key\" is not a number.")
            }
        }

        fun formatBytes(bytes: Long): String = when {
            bytes <= 0L -> ""
            bytes < 1024L -> "$bytes B"
            // Locale.US keeps a dot as the decimal mark. 1536 gives "2 KB", 5000000 gives "4.8
            // MB", and zero or negative gives "".
            bytes < 1024L * 1024L -> String.format(Locale.US, "%.0f KB", bytes / 1024.0)
            else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        }
    }
}
