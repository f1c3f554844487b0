package com.calrenia.app.update

import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * In-app update engine: polls the trusted manifest, verifies the APK against
 * its SHA-256, and hands the result to the system installer.
 * 앱 내 업데이트 엔진: 신뢰 매니페스트를 폴링하고 SHA-256으로 APK를 검증한 뒤 시스템 설치기에 넘깁니다.
 *
 * All I/O runs on [ioDispatcher]; state is exposed as a [StateFlow] and every
 * change is also passed to [onStateChange].
 * 모든 IO는 [ioDispatcher]에서 수행되며 상태는 [StateFlow]로 노출되고 모든 변경은 [onStateChange]에도 전달됩니다.
 */
class UpdateManager(
    private val updatesDir: File,
    private val prefs: UpdatePrefs,
    client: OkHttpClient,
    manifestUrl: String,
    val currentVersionCode: Int,
    private val packageName: String,
    private val sdkInt: Int,
    private val clock: () -> Long,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Production entry point.
    // 실제 엔트리포인트.
    constructor(
        context: Context,
        client: OkHttpClient,
        manifestUrl: String = "https://updates.example/app/manifest.json",
        currentVersionCode: Int = 9,
        clock: () -> Long = { System.currentTimeMillis() },
    ) : this(
        updatesDir = File(context.cacheDir, UPDATES_DIR),
        prefs = SharedPrefsUpdatePrefs(
            context.getSharedPreferences("calrenia_update", Context.MODE_PRIVATE),
        ),
        client = client,
        manifestUrl = manifestUrl,
        currentVersionCode = currentVersionCode,
        packageName = context.packageName,
        sdkInt = Build.VERSION.SDK_INT,
        clock = clock,
    )

    /**
     * Redirects are switched off here so that openOnHost can check the origin of every hop before
     * following it. If OkHttp followed them itself, that check would be bypassed.
     */
    private val http = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        // A longer read timeout keeps a large download alive on a slow link.
        // 더 긴 읽기 타임아웃은 느린 링크에서 대용량 다운로드가 끊기지 않게 합니다.
        .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * toHttpUrl throws IllegalArgumentException on a malformed address, so a bad manifestUrl fails
     * when the object is constructed.
     */
    private val manifestHttpUrl = manifestUrl.toHttpUrl()
    val manifestHost: String get() = manifestHttpUrl.host

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    /** Fired on the caller's scope whenever [state] changes. 상태 변경 시 호출 스코프에서 발화됩니다. */
    var onStateChange: ((UpdateState) -> Unit)? = null

    /** Set when an install intent was launched; cleared in [onResumed] once the new build is installed. 인스톨 인텐트를 실행하면 설정되고 새 빌드가 설치되면 [onResumed]에서 해제됩니다. */
    @Volatile
    var installAttempted: Boolean = false
        internal set

    private val checkLock = Mutex()
    private val downloadLock = Mutex()
    /**
     * With SupervisorJob, a child that fails does not cancel the scope, so startDownload can
     * launch again after an error.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private var downloadJob: Job? = null

    /**
     * The flow is updated before the callback runs. The callback runs synchronously on whichever
     * thread calls setState, which inside downloadVerified is an ioDispatcher thread.
     */
    private fun setState(value: UpdateState) {
        _state.value = value
        onStateChange?.invoke(value)
    }

    /** True when enough time has passed since the last background check. 마지막 백그라운드 확인 이후 충분한 시간이 지났으면 true입니다. */
    fun shouldAutoCheck(): Boolean {
        val last = prefs.lastCheckAt
        val now = clock()
        // A value of 0 or less means no check has succeeded yet. Example: with last = 1,000,000, a
        // check is due once now reaches 22,600,000, because the interval is 21,600,000 ms.
        if (last <= 0L || now < last) return true // clock moved backwards → just check
        return now - last >= CHECK_INTERVAL_MS
    }

    /**
     * Fetch and evaluate the manifest. [force] bypasses the 6-hour throttle.
     * 매니페스트를 가져와 평가합니다. [force]는 6시간 스로틀을 무시합니다.
     *
     * Returns the resulting state; never throws for expected failures.
     * 결과 상태를 반환하며 예상된 실패에 대해 절대 예외를 던지지 않습니다.
     */
    suspend fun check(force: Boolean): UpdateState = checkLock.withLock {
        val current = _state.value
        // Never disturb an active download or its verification.
        // 진행 중인 다운로드나 그 검증을 절대 방해하지 않습니다.
        if (current is UpdateState.Downloading || current is UpdateState.Verifying) {
            return@withLock current
        }
        if (!force && !shouldAutoCheck()) {
            // Inside the throttle window: no network, but still resolve from the
            // cache so a stale "Available" download evaporates after an upgrade.
            // 스로틀 창 내에서는 네트워크 없이 캐시에서 해석해 업그레이드 후 오래된 "Available" 다운로드를 제거합니다.
            val cached = cachedManifest() ?: return@withLock current.also { setState(it) }
            // evaluate may hash the APK on disk, so it runs on ioDispatcher.
            val next = withContext(ioDispatcher) { evaluate(cached) }
            setState(next)
            return@withLock next
        }
        setState(UpdateState.Checking)
        val next = withContext(ioDispatcher) {
            try {
                val json = openOnHost(manifestHttpUrl).use { response ->
                    if (!response.isSuccessful) throw UpdateException("The update server returned HTTP ${response.code}.")
                    val body = response.body ?: throw UpdateException("The update server returned no data.")
                    // contentLength() is -1 when unknown, so this only rejects a body that
                    // declares it is too large.
                    if (body.contentLength() > MAX_MANIFEST_BYTES) {
                        throw UpdateException("The update manifest is too large.")
                    }
                    // Bound the read too: a chunked response has no content-length.
                    // 읽기도 제한합니다. 청크 응답에는 content-length가 없습니다.
                    body.byteStream().readLimited(MAX_MANIFEST_BYTES).toString(Charsets.UTF_8)
                }
                val manifest = UpdateManifest.parse(json)
                // The cache and lastCheckAt are written only after parsing succeeds. A malformed
                // or failed fetch keeps the previous cache and does not start a new throttle
                // window.
                prefs.cachedManifestJson = json // persist only a document that parsed
                prefs.lastCheckAt = clock()
                evaluate(manifest)
            } catch (e: Exception) {
                failedCheck(e, current, force)
            }
        }
        setState(next)
        next
    }

    private fun failedCheck(e: Exception, current: UpdateState, force: Boolean): UpdateState {
        // A failed check never destroys an update that is already verified on disk.
        // 실패한 확인이 이미 디스크에서 검증된 업데이트를 삭제하지는 않습니다.
        val cached = current.manifestOrNull ?: cachedManifest()
        // A ManifestException means the server sent a bad document. It is reported as Failed
        // instead of being hidden behind the cached result.
        if (cached != null && e !is ManifestException) {
            val evaluated = evaluate(cached)
            // With force, only a verified file on disk survives a failed check. A stale Available
            // or UpToDate result is replaced by the error.
            if (evaluated is UpdateState.ReadyToInstall ||
                (!force && (evaluated is UpdateState.Available || evaluated is UpdateState.UpToDate))
            ) {
                return evaluated
            }
        }
        return UpdateState.Failed(describe(e), cached)
    }

    private fun cachedManifest(): UpdateManifest? =
        try {
            prefs.cachedManifestJson?.let { UpdateManifest.parse(it) }
        } catch (_: ManifestException) {
            null
        }

    /**
     * The steps run in order: compatibility, then version, then download fields. Only a newer,
     * downloadable manifest keeps a file on disk.
     */
    private fun evaluate(manifest: UpdateManifest): UpdateState {
        manifest.compatibilityProblem(packageName, sdkInt)?.let {
            return UpdateState.Failed(it, manifest)
        }
        if (!manifest.isNewerThan(currentVersionCode)) {
            deleteStaleFiles(keep = null)
            return UpdateState.UpToDate(manifest)
        }
        manifest.downloadProblem()?.let { return UpdateState.Failed(it, manifest) }

        val target = manifest.targetFile(updatesDir)
        deleteStaleFiles(keep = target)
        // The size is compared first, so a truncated file is rejected without hashing it.
        return if (target.isFile &&
            target.length() == manifest.sizeBytes &&
            sha256Of(target) == manifest.sha256
        ) {
            UpdateState.ReadyToInstall(manifest, target)
        } else {
            target.delete() // present but corrupt → re-verify from scratch
            UpdateState.Available(manifest)
        }
    }

    /** Start the download on the engine's scope, independent of the caller. 호출자와 독립적으로 엔진 스코프에서 다운로드를 시작합니다. */
    fun startDownload() {
        // Holding the monitor makes the check and the launch one step, so two quick calls start
        // only one job.
        synchronized(this) {
            if (downloadJob?.isActive == true) return
            downloadJob = scope.launch {
                try {
                    download()
                } catch (e: CancellationException) {
                    // Rethrowing lets the job end as cancelled instead of turning cancellation
                    // into a Failed state.
                    throw e
                } catch (e: Exception) {
                    setState(UpdateState.Failed(describe(e), _state.value.manifestOrNull))
                }
            }
        }
    }

    fun cancelDownload() = synchronized(this) {
        downloadJob?.cancel()
        downloadJob = null
    }

    /** Cancel the engine's scope, including any running download. 실행 중인 다운로드를 포함해 엔진의 스코프를 취소합니다. */
    fun close() = scope.cancel()

    /**
     * Download the manifest's APK, verifying size and SHA-256 before it is
     * offered for install.
     * 매니페스트의 APK를 다운로드하고 설치 제안 전에 크기와 SHA-256을 검증합니다.
     */
    suspend fun download() {
        // tryLock does not wait. A second caller returns at once and silently while the first
        // download is still streaming.
        if (!downloadLock.tryLock()) return // already streaming 이미 스트리밍 중
        try {
            // A Failed state without a manifest returns here silently.
            val manifest = when (val s = _state.value) {
                is UpdateState.Available -> s.manifest
                is UpdateState.ReadyToInstall -> s.manifest
                is UpdateState.Failed -> s.manifest
                else -> null
            } ?: return

            manifest.downloadProblem()?.let {
                setState(UpdateState.Failed(it, manifest))
                return
            }
            // Re-check compatibility here: the state may predate a build change.
            // 여기서 호환성을 다시 확인합니다. 상태가 빌드 변경보다 앞선 것일 수 있습니다.
            manifest.compatibilityProblem(packageName, sdkInt)?.let {
                setState(UpdateState.Failed(it, manifest))
                return
            }

            withContext(ioDispatcher) { downloadVerified(manifest) }
        } finally {
            downloadLock.unlock()
        }
    }

    /**
     * Hand the verified APK to the system installer using [activityContext].
     * Returns the launch outcome so the caller can show honest copy.
     * [activityContext]로 검증된 APK를 시스템 설치기에 넘깁니다. 정직한 문구를 표시할 수 있도록 실행 결과를 반환합니다.
     */
    fun install(activityContext: Context): InstallResult {
        val ready = _state.value as? UpdateState.ReadyToInstall
            ?: return InstallResult.Error("There is no verified update to install.")
        // The file lives under cacheDir, so it can disappear between verification and install.
        if (!ready.file.isFile) {
            setState(UpdateState.Available(ready.manifest))
            return InstallResult.Error("The downloaded update is gone. Download it again.")
        }
        val result = UpdateInstaller.install(activityContext, ready.file)
        if (result is InstallResult.Launched) installAttempted = true
        return result
    }

    /**
     * Call from Activity.onResume. If an install intent was launched and the
     * installed build is now the verified one, promote straight to UpToDate.
     * Otherwise a ReadyToInstall state stays put so "Install" remains an honest retry.
     * Activity.onResume에서 호출합니다. 인스톨 인텐트가 실행되었고 설치된 빌드가 검증된 빌드라면
     * 즉시 UpToDate로 승급합니다. 그렇지 않으면 ReadyToInstall 상태가 유지되어 "설치"가 정직한 재시도로 남습니다.
     */
    fun onResumed() {
        if (!installAttempted) return
        val manifest = _state.value.manifestOrNull ?: return
        // currentVersionCode is fixed when the instance is created. This only promotes when that
        // code is already at or above the manifest's version code.
        if (currentVersionCode >= manifest.versionCode) {
            installAttempted = false
            deleteStaleFiles(keep = null)
            setState(UpdateState.UpToDate(manifest))
        }
    }

    /** Retry after a Failed state: re-download if the manifest stands, else re-check. Failed 상태 후 재시도: 매니페스트가 유효하면 재다운로드하고, 그렇지 않으면 다시 확인합니다. */
    suspend fun retry() {
        val failed = _state.value as? UpdateState.Failed
        val manifest = failed?.manifest
        if (manifest != null &&
            manifest.downloadProblem() == null &&
            manifest.compatibilityProblem(packageName, sdkInt) == null &&
            manifest.isNewerThan(currentVersionCode)
        ) {
            download()
        } else {
            check(force = true)
        }
    }

    /** Download into `updates/<name>.part`, then atomically promote after verification. `updates/<name>.part`에 다운로드한 후 검증이 끝나면 원자적으로 승격합니다. */
    private suspend fun downloadVerified(manifest: UpdateManifest) {
        val target = manifest.targetFile(updatesDir)
        // The partial file is named after the target, so deleteStaleFiles(keep = target) spares
        // it.
        val partial = File(updatesDir, "${target.name}.part")
        updatesDir.mkdirs()
        deleteStaleFiles(keep = target)
        // Downloads always start at byte 0. A leftover partial from an interrupted run is
        // discarded, not resumed.
        partial.delete()

        setState(UpdateState.Downloading(manifest, 0, manifest.sizeBytes))
        try {
            val apkUrl = manifest.apkHttpUrl
                ?: throw UpdateException("The update manifest has no download address.")
            openOnHost(apkUrl).use { response ->
                if (!response.isSuccessful) throw UpdateException("Download failed (HTTP ${response.code}).")
                val body = response.body ?: throw UpdateException("The download returned no data.")

                // A declared length of -1 (unknown) passes here. The loop below enforces the cap.
                val declared = body.contentLength()
                if (declared > manifest.sizeBytes) {
                    throw UpdateException("The download is larger than the manifest says ($declared bytes, expected ${manifest.sizeBytes}).")
                }

                val digest = MessageDigest.getInstance("SHA-256")
                var total = 0L
                // coroutineScope gives the loop a scope for ensureActive, so cancellation stops
                // between chunks.
                coroutineScope {
                    partial.outputStream().use { out ->
                        val buffer = ByteArray(CHUNK_BYTES)
                        val input = body.byteStream()
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Cap at the manifest size so a lying server cannot fill the disk.
                            // 거짓말하는 서버가 디스크를 채우지 못하도록 매니페스트 크기로 제한합니다.
                            if (total + read > manifest.sizeBytes) {
                                throw UpdateException("The download is larger than the manifest says.")
                            }
                            out.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            total += read
                            // One state update is sent per chunk. For example, a 10 MiB APK read
                            // in full 64 KiB chunks gives 160 updates.
                            setState(UpdateState.Downloading(manifest, total, manifest.sizeBytes))
                        }
                    }
                }

                // A body that ends early leaves the loop normally, so the byte count has to be
                // checked afterwards.
                if (total != manifest.sizeBytes) {
                    throw UpdateException("The download stopped early ($total of ${manifest.sizeBytes} bytes).")
                }
                setState(UpdateState.Verifying(manifest))
                // The digest was built while writing, so the file is not read a second time.
                val actual = digest.digest().toHex()
                if (actual != manifest.sha256) {
                    throw UpdateException("The downloaded file failed its SHA-256 check.")
                }
            }

            // The old target is deleted first so the rename does not depend on whether renameTo
            // overwrites an existing file.
            target.delete()
            if (!partial.renameTo(target)) {
                throw UpdateException("Could not save the update file.")
            }
            setState(UpdateState.ReadyToInstall(manifest, target))
        } catch (e: CancellationException) {
            partial.delete()
            // After cancellation the state returns to Available so the download can be started
            // again.
            setState(UpdateState.Available(manifest))
            throw e
        } catch (e: Exception) {
            partial.delete()
            // A cancelled download can surface as an I/O error; it must unwind,
            // not be mislabeled a "Failed" network error.
            // 취소된 다운로드는 IO 오류로 나타날 수 있습니다. 종료되어야 하며 "Failed" 네트워크 오류로 잘못 표시되면 안 됩니다.
            if (!coroutineContext.isActive) {
                setState(UpdateState.Available(manifest))
                throw CancellationException("Download cancelled")
            }
            setState(UpdateState.Failed(describe(e), manifest))
        }
    }

    /**
     * Open [start] while pinning the whole redirect chain to the manifest origin.
     * [start]를 열되 전체 리다이렉트 체인을 매니페스트 오리진에 고정합니다.
     */
    private suspend fun openOnHost(start: HttpUrl): Response {
        var url = start
        // There are MAX_REDIRECTS + 1 = 6 passes: the first request plus up to 5 redirects. A
        // response that is still a redirect on the sixth pass falls through to the throw.
        repeat(MAX_REDIRECTS + 1) {
            // This runs before every request, including the first one, so an APK address on
            // another origin is refused even without a redirect.
            if (!sameOrigin(url)) {
                throw UpdateException("Refusing to fetch from ${url.host}: updates only come from $manifestHost.")
            }
            val request = Request.Builder()
                .url(url)
                .header("Accept", "*/*")
                .header("User-Agent", "CalreNia-Android/$currentVersionCode")
                .build()
            val response = http.newCall(request).await()
            if (!response.isRedirect) return response
            val location = response.header("Location")
            // The redirect response is closed before the next hop so its connection is released.
            response.close()
            // resolve handles a relative Location. It returns null for an unparseable one, which
            // is reported the same way as a missing Location.
            url = location?.let(url::resolve)
                ?: throw UpdateException("The update server sent a redirect without a destination.")
        }
        throw UpdateException("The update server redirected too many times.")
    }

    /** Same origin means same scheme, host, and port. 동일 오리진은 동일한 스키마, 호스트, 포트를 의미합니다. */
    private fun sameOrigin(url: HttpUrl): Boolean =
        url.scheme == manifestHttpUrl.scheme &&
            url.host.equals(manifestHttpUrl.host, ignoreCase = true) &&
            url.port == manifestHttpUrl.port

    /**
     * Drop every file except the install candidate and its in-flight partial.
     * 후보 및 진행 중인 부분 파일을 제외한 모든 파일을 삭제합니다.
     */
    private fun deleteStaleFiles(keep: File?) {
        val children = updatesDir.listFiles() ?: return
        children.forEach { file ->
            val kept = keep != null && (file.name == keep.name || file.name == "${keep.name}.part")
            // deleteRecursively also removes any subdirectory placed in updatesDir.
            if (!kept) file.deleteRecursively()
        }
    }

    private fun describe(e: Exception): String = when (e) {
        is UpdateException, is ManifestException -> e.message ?: "The update failed."
        is UnknownHostException -> "Cannot reach $manifestHost. Check the connection and try again."
        is SocketTimeoutException -> "The update server took too long to answer."
        is IOException -> "Network problem while contacting $manifestHost: ${e.message ?: e.javaClass.simpleName}"
        else -> e.message ?: e.javaClass.simpleName
    }

    companion object {
        /**
         * 6 h × 60 × 60 × 1000 = 21,600,000 ms.
         */
        const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
        const val UPDATES_DIR = "updates"
        private const val CHUNK_BYTES = 64 * 1024
        private const val READ_TIMEOUT_SECONDS = 60L
        private const val MAX_REDIRECTS = 5
        private const val MAX_MANIFEST_BYTES = 64 * 1024L

        fun sha256Of(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(CHUNK_BYTES)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().toHex()
        }

        /**
         * The output is lowercase hex, where Byte -1 becomes "ff". The comparisons with
         * manifest.sha256 are case-sensitive.
         */
        private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

        /**
         * Read at most [limit] bytes, failing rather than buffering more. A
         * chunked response has no content-length to check against up front, so
         * the cap has to be enforced on what actually arrives.
         * 최대 [limit] 바이트만 읽고 더 버퍼링하는 대신 실패합니다. 청크 응답은 미리 확인할 content-length가 없으므로
         * 제한은 실제로 도착하는 데이터에서 강제되어야 합니다.
         */
        private fun InputStream.readLimited(limit: Long): ByteArray {
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            var total = 0L
            while (true) {
                val read = read(buffer)
                // An empty stream returns an empty array, which parse then has to reject.
                if (read < 0) return out.toByteArray()
                total += read
                // The total is checked before writing, so at most limit bytes are buffered.
                // Example: with a 65,536-byte limit, a 9th full 8 KiB read throws.
                if (total > limit) throw UpdateException("The update manifest is too large.")
                out.write(buffer, 0, read)
            }
        }

        /** Convert an OkHttp Call into a suspending call so it can be cancelled. 취소할 수 있도록 OkHttp Call을 suspending 호출로 변환합니다. */
        private suspend fun Call.await(): Response =
            suspendCancellableCoroutine { cont ->
                enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        cont.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        cont.resume(response) { _: Throwable -> response.close() }
                    }
                })
                // Cancelling the Call makes OkHttp report an IOException through onFailure.
                // A response that arrives after cancellation is closed instead of delivered.
                cont.invokeOnCancellation { cancel() }
            }
    }
}
