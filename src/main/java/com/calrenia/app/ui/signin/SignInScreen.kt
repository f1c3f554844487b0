/*
 * Renders the sign-in flow against a session repository and switches among three views: a restore
 * card for a stored session the screen did not start, a verification-code step, and the credential
 * form with URL plus either username and password or an access token. Password and code
 * submissions go through a SignInRequest view model, whose result is consumed in an effect and
 * routed by handle into field errors or step changes. Token sign-in is launched directly in the
 * composition's coroutine scope instead. The flag startedHere ties repository session phases back
 * to this screen's own attempts, which decides between busy and restoring. Private composables
 * below draw the brand row, fields, buttons and error cards, and SecureWindowWhile guards the
 * window while a secret is shown in plain text.
 */
package com.calrenia.app.ui.signin

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Yard
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrenia.app.data.ApiException
import com.calrenia.app.data.Phase
import com.calrenia.app.data.RitiRepository
import com.calrenia.app.data.normalizeServerUrl
import com.calrenia.app.ui.ErrorCard
import com.calrenia.app.ui.SurfaceCard
import com.calrenia.app.ui.amber
import com.calrenia.app.ui.canvasColor
import com.calrenia.app.ui.forest
import com.calrenia.app.ui.ink
import com.calrenia.app.ui.muted
import com.calrenia.app.ui.onAccent
import com.calrenia.app.ui.theme.RgColors
import com.calrenia.app.ui.theme.RgShapes
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Derives every view from the repository's session flow plus local field state. An attempt started
 * from the form sets startedHere, which keeps the restore card from taking over while that
 * attempt's connection is in progress.
 */
@Composable
fun SignInScreen(repository: RitiRepository) {
    val state by repository.session.collectAsState()
    val scope = rememberCoroutineScope()
    val request: SignInRequest = viewModel()

    // Read once on first composition, with a stored URL winning over the session's current one, so
    // later session changes do not overwrite what the user has typed.
    val savedUrl = remember { repository.savedServerUrl ?: state.serverUrl }
    val savedUser = remember { repository.savedUserName ?: "" }

    // URL and username use rememberSaveable, so they survive activity recreation.
    var serverUrl by rememberSaveable { mutableStateOf(savedUrl) }
    var username by rememberSaveable { mutableStateOf(savedUser) }
    // Secrets and their visibility flags use plain remember, so they are never written into saved
    // instance state and come back empty after the activity is recreated.
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    var useToken by rememberSaveable { mutableStateOf(false) }
    var token by remember { mutableStateOf("") }
    var showToken by remember { mutableStateOf(false) }
    // mfaStep is saveable, so after recreation the verification view is still shown while its code
    // field starts empty.
    var mfaStep by rememberSaveable { mutableStateOf(false) }
    var mfaCode by remember { mutableStateOf("") }

    // Block screenshots and the recents preview while a secret is shown in plain text.
    SecureWindowWhile(enabled = (showPassword || showToken) && !mfaStep)

    var urlError by rememberSaveable { mutableStateOf<String?>(null) }
    var usernameError by rememberSaveable { mutableStateOf<String?>(null) }
    var passwordError by rememberSaveable { mutableStateOf<String?>(null) }
    var tokenError by rememberSaveable { mutableStateOf<String?>(null) }
    var codeError by rememberSaveable { mutableStateOf<String?>(null) }
    var formError by rememberSaveable { mutableStateOf<String?>(null) }
    // True while the current connection attempt came from this form rather than from a stored
    // session being restored. Only cancel and the switch-account action reset it.
    var startedHere by rememberSaveable { mutableStateOf(false) }

    // A reconnect counts as connecting only before the session has ever connected. Once
    // hasConnected is true, RECONNECTING no longer makes the screen busy or restoring.
    val connecting = state.phase == Phase.CONNECTING ||
        (state.phase == Phase.RECONNECTING && !state.hasConnected)
    // Keyed on state, so the stored-session check is read again on each session change instead of
    // staying cached from the first composition.
    val hasSavedSession = remember(state) { repository.hasSavedSession }
    // Example: the app starts with a stored session in phase CONNECTING and startedHere false, so
    // restoring is true and the restore card replaces the form. An ERROR whose needsSignIn is true
    // falls through to the form instead.
    val restoring = !startedHere && hasSavedSession &&
        (connecting || (state.phase == Phase.ERROR && !state.needsSignIn))
    // busy covers the view-model request itself. After that request ends, it also covers the
    // repository's connecting phase, but only for attempts started here, so a restore in progress
    // never disables the form.
    val busy = request.running || (startedHere && connecting)
    // Only errors from the ERROR phase reach the form. A RECONNECTING error is passed separately
    // to the restore card as its retry reason.
    val connectError = if (state.phase == Phase.ERROR) state.error else null

    fun clearErrors() {
        urlError = null
        usernameError = null
        passwordError = null
        tokenError = null
        codeError = null
        formError = null
    }

    // Maps a finished request to screen state. Success and Mfa both wipe the typed password and
    // code, so only a Failure keeps the password for correction. invalid_url and invalid_code go
    // to their own fields, and no_flow drops back from the verification step to the form. Any
    // other code becomes the form-level error.
    fun handle(result: RitiRepository.SignInResult) {
        when (result) {
            RitiRepository.SignInResult.Success -> {
                password = ""
                mfaCode = ""
                mfaStep = false
            }
            is RitiRepository.SignInResult.Mfa -> {
                password = ""
                mfaCode = ""
                mfaStep = true
            }
            is RitiRepository.SignInResult.Failure -> when (result.code) {
                "invalid_url" -> urlError = result.message
                "invalid_code" -> codeError = result.message
                "no_flow" -> {
                    mfaStep = false
                    formError = result.message
                }
                else -> formError = result.message
            }
        }
    }

    // Keyed on the view model's result, so it runs again each time that value changes. A null from
    // consume leaves the screen untouched.
    LaunchedEffect(request.result) {
        request.consume()?.let { handle(it) }
    }

    // startedHere is set before starting. This stops the restore card from appearing during this
    // attempt, and it keeps busy following the repository's connecting phase after the request
    // itself finishes.
    fun launchRequest(block: suspend () -> RitiRepository.SignInResult) {
        startedHere = true
        request.start(block)
    }

    // Returns the normalized URL, or null with the reason stored in urlError. A blank field is
    // caught before normalizeServerUrl is called, and an ApiException thrown by normalizeServerUrl
    // supplies the field message.
    fun validUrl(): String? {
        if (serverUrl.isBlank()) {
            urlError = "Enter your Home Assistant URL."
            return null
        }
        return try {
            normalizeServerUrl(serverUrl)
        } catch (e: ApiException) {
            urlError = e.message
            null
        }
    }

    // Errors are cleared first, so each press shows only current problems. In the verification
    // step only the code is checked, and it is sent trimmed. Otherwise the URL is validated before
    // the mode's own fields, so every problem is flagged at once. For example, a blank URL and a
    // blank token set both urlError and tokenError, and nothing is sent.
    fun submit() {
        clearErrors()
        if (mfaStep) {
            if (mfaCode.isBlank()) {
                codeError = "Enter the verification code."
                return
            }
            val code = mfaCode.trim()
            launchRequest { repository.completeMfa(code) }
            return
        }
        val base = validUrl()
        if (useToken) {
            if (token.isBlank()) tokenError = "Enter an access token."
            if (base != null && tokenError == null) {
                val value = token.trim()
                startedHere = true
                // Token sign-in bypasses the request view model and runs in the composition's
                // scope, so it is cancelled when the screen leaves composition. Its errors are
                // written straight to the fields rather than through handle.
                scope.launch {
                    try {
                        repository.signInWithToken(base, value)
                        // The token is cleared only when signInWithToken returns without throwing;
                        // on any ApiException the typed token stays for correction.
                        token = ""
                    } catch (e: CancellationException) {
                        // Rethrown so coroutine cancellation keeps propagating instead of being
                        // swallowed; only ApiException is turned into a message.
                        throw e
                    } catch (e: ApiException) {
                        when (e.code) {
                            "invalid_url" -> urlError = e.message
                            else -> tokenError = e.message
                        }
                    }
                }
            }
        } else {
            if (username.isBlank()) usernameError = "Enter your username."
            // The password is checked with isEmpty and passed untrimmed, so spaces count as
            // characters: a password of two spaces is accepted and sent as is. The username, by
            // contrast, is rejected when blank and sent trimmed.
            if (password.isEmpty()) passwordError = "Enter your password."
            if (base != null && usernameError == null && passwordError == null) {
                val user = username.trim()
                val pass = password
                launchRequest { repository.signIn(base, user, pass) }
            }
        }
    }

    // request.cancel stops this screen's request. startedHere is reset last, so later connecting
    // phases of a stored session are treated as restores again rather than as this form's attempt.
    fun cancel() {
        request.cancel()
        // Also drop a connection that is still in progress or has failed.
        if (connecting || state.phase == Phase.ERROR) {
            repository.disconnect()
        }
        startedHere = false
    }

    fun leaveMfa() {
        mfaStep = false
        mfaCode = ""
        clearErrors()
    }

    // Back is intercepted only while busy or on the verification step. Busy takes priority, so a
    // press during verification first cancels the request but stays on the step, and a second
    // press leaves the step. In every other case the system handles back.
    BackHandler(enabled = mfaStep || busy) {
        if (busy) cancel() else leaveMfa()
    }

    // Insets already applied by the scaffold are consumed before imePadding, so the keyboard
    // padding is not added on top of them. The scroll sits inside that padding, which keeps the
    // fields reachable above the keyboard.
    Scaffold(containerColor = canvasColor) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(top = 24.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Brand()
            // restoring is tested first, so a stored-session restore hides even a pending
            // verification step.
            when {
                restoring -> RestoringSession(
                    server = state.serverUrl.ifBlank { savedUrl },
                    connecting = connecting,
                    retryReason = if (state.phase == Phase.RECONNECTING) state.error else null,
                    sessionError = connectError,
                    onRetry = { repository.restoreSession() },
                    onSwitchAccount = {
                        repository.disconnect()
                        startedHere = false
                    },
                )
                // Example: pasting "12-34 56" keeps "123456", and digits past the eighth are
                // dropped. Each edit also clears the code error, and the cancel action both
                // cancels and leaves the step.
                mfaStep -> MfaStep(
                    code = mfaCode,
                    onCodeChange = { mfaCode = it.filter(Char::isDigit).take(8); codeError = null },
                    codeError = codeError,
                    formError = formError,
                    busy = busy,
                    onSubmit = { submit() },
                    onCancel = { cancel(); leaveMfa() },
                )
                else -> {
                    Text("Sign in to Home Assistant", style = MaterialTheme.typography.headlineLarge, color = ink)
                    // Each field edit clears its own error and the form error. Switching between
                    // password and token mode clears all errors but keeps the typed values of both
                    // modes.
                    SignInForm(
                        url = serverUrl,
                        onUrlChange = { serverUrl = it; urlError = null; formError = null },
                        urlError = urlError,
                        username = username,
                        onUsernameChange = { username = it; usernameError = null; formError = null },
                        usernameError = usernameError,
                        password = password,
                        onPasswordChange = { password = it; passwordError = null; formError = null },
                        passwordError = passwordError,
                        showPassword = showPassword,
                        onToggleShowPassword = { showPassword = !showPassword },
                        useToken = useToken,
                        onToggleToken = {
                            useToken = !useToken
                            clearErrors()
                        },
                        token = token,
                        onTokenChange = { token = it; tokenError = null; formError = null },
                        tokenError = tokenError,
                        showToken = showToken,
                        onToggleShowToken = { showToken = !showToken },
                        enabled = !busy,
                        onSubmit = { submit() },
                    )
                    // A local form error wins; the repository's connection error appears only when
                    // formError is null.
                    AnimatedErrorCard(formError ?: connectError)
                    PrimaryButton(
                        label = if (busy) "Signing in…" else "Sign in",
                        busy = busy,
                        enabled = !busy,
                        modifier = Modifier.testTag("signin-submit"),
                        onClick = { submit() },
                    )
                    // The message names the server the repository is using and falls back to the
                    // trimmed typed URL when that is blank.
                    if (busy) {
                        Text(
                            "Connecting to ${state.serverUrl.ifBlank { serverUrl.trim() }}…",
                            color = muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(
                            onClick = { cancel() },
                            modifier = Modifier.fillMaxWidth().testTag("signin-cancel"),
                        ) { Text("Cancel") }
                    }
                    // Opens the demo home without credentials.
                    Box(modifier = Modifier.fillMaxWidth().testTag("onboarding-demo")) {
                        // Wipes typed secrets and errors before handing off to the repository. It
                        // is disabled while busy, so it cannot interrupt an attempt in progress.
                        OutlinedButton(
                            onClick = {
                                clearErrors()
                                password = ""; token = ""
                                repository.enterDemo()
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("signin-demo"),
                            enabled = !busy,
                            shape = RgShapes.md,
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 13.dp),
                        ) { Text("Preview with sample home") }
                    }
                }
            }
        }
    }
}

@Composable
private fun Brand() {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, so accessibility services announce only the name
        // text beside it.
        Icon(
            imageVector = Icons.Outlined.Yard,
            contentDescription = null,
            modifier = Modifier.size(27.dp),
            tint = forest,
        )
        Text(
            text = "CalreNia",
            modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.titleLarge,
            color = ink,
        )
    }
}

/**
 * Stateless: every value and error comes from SignInScreen, and every edit goes back through a
 * callback. In token mode the username and password fields leave composition entirely, and the
 * toggle's icon switches between expand and collapse to match the mode.
 */
@Suppress("LongParameterList")
@Composable
private fun SignInForm(
    url: String,
    onUrlChange: (String) -> Unit,
    urlError: String?,
    username: String,
    onUsernameChange: (String) -> Unit,
    usernameError: String?,
    password: String,
    onPasswordChange: (String) -> Unit,
    passwordError: String?,
    showPassword: Boolean,
    onToggleShowPassword: () -> Unit,
    useToken: Boolean,
    onToggleToken: () -> Unit,
    token: String,
    onTokenChange: (String) -> Unit,
    tokenError: String?,
    showToken: Boolean,
    onToggleShowToken: () -> Unit,
    enabled: Boolean,
    onSubmit: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FormField(
            value = url,
            onValueChange = onUrlChange,
            label = "Home Assistant URL",
            error = urlError,
            keyboardType = KeyboardType.Uri,
            imeAction = ImeAction.Next,
            enabled = enabled,
            testTag = "signin-url",
            placeholder = "https://home.example.com",
        )
        if (url.trim().startsWith("http://", ignoreCase = true)) {
            Text(
                "This address uses HTTP. Your password and session are sent without encryption. " +
                    "Use HTTPS outside your home network.",
                color = amber,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (!useToken) {
            FormField(
                value = username,
                onValueChange = onUsernameChange,
                label = "Username",
                error = usernameError,
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Next,
                enabled = enabled,
                testTag = "signin-username",
            )
            // Done on the password keyboard submits the form directly, the same as the sign-in
            // button.
            SecretField(
                value = password,
                onValueChange = onPasswordChange,
                label = "Password",
                error = passwordError,
                visible = showPassword,
                onToggleVisible = onToggleShowPassword,
                showLabel = "Show password",
                hideLabel = "Hide password",
                enabled = enabled,
                testTag = "signin-password",
                onDone = onSubmit,
            )
        }
        TextButton(
            onClick = onToggleToken,
            modifier = Modifier.testTag("signin-token-toggle"),
            enabled = enabled,
            colors = ButtonDefaults.textButtonColors(contentColor = forest),
        ) {
            Text(
                if (useToken) "Use username and password instead" else "Use access token instead",
            )
            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector = if (useToken) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }
        if (useToken) {
            SecretField(
                value = token,
                onValueChange = onTokenChange,
                label = "Long-lived access token",
                error = tokenError,
                visible = showToken,
                onToggleVisible = onToggleShowToken,
                showLabel = "Show token",
                hideLabel = "Hide token",
                enabled = enabled,
                testTag = "signin-token",
                onDone = onSubmit,
            )
            Text(
                "Create a long-lived access token in your Home Assistant profile under Security.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Uses the NumberPassword keyboard, and its Done action submits like the Verify button. The lower
 * button always calls the same onCancel; only its label depends on busy.
 */
@Composable
private fun MfaStep(
    code: String,
    onCodeChange: (String) -> Unit,
    codeError: String?,
    formError: String?,
    busy: Boolean,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    Text("Verification code", style = MaterialTheme.typography.headlineLarge, color = ink)
    Text(
        "Enter the code from your authenticator app.",
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
    )
    FormField(
        value = code,
        onValueChange = onCodeChange,
        label = "Code",
        error = codeError,
        keyboardType = KeyboardType.NumberPassword,
        imeAction = ImeAction.Done,
        enabled = !busy,
        testTag = "signin-mfa-code",
        onDone = onSubmit,
    )
    AnimatedErrorCard(formError)
    PrimaryButton(
        label = if (busy) "Verifying…" else "Verify",
        busy = busy,
        enabled = !busy,
        modifier = Modifier.testTag("signin-submit"),
        onClick = onSubmit,
    )
    TextButton(
        onClick = onCancel,
        modifier = Modifier.fillMaxWidth().testTag("signin-cancel"),
    ) { Text(if (busy) "Cancel" else "Back to sign in") }
}

/**
 * While connecting, it shows the server with a spinner and an indeterminate bar, plus the retry
 * reason when one is given. Otherwise it shows the failure title, the session error and a Try
 * again button that calls onRetry. The switch-account button appears in both states.
 */
@Composable
private fun ColumnScope.RestoringSession(
    server: String,
    connecting: Boolean,
    retryReason: String?,
    sessionError: String?,
    onRetry: () -> Unit,
    onSwitchAccount: () -> Unit,
) {
    SurfaceCard {
        if (connecting) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = forest,
                )
                Text(
                    "Signing in to $server…",
                    style = MaterialTheme.typography.titleMedium,
                    color = ink,
                    modifier = Modifier.testTag("signin-restoring"),
                )
            }
            // heightIn(max = 2.dp) keeps the indeterminate bar to a thin line under the title row.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).heightIn(max = 2.dp),
                color = forest,
                trackColor = RgColors.hairline,
            )
            if (retryReason != null) {
                Text(retryReason, color = muted, style = MaterialTheme.typography.bodySmall)
            }
        } else {
            Text(
                "Could not sign in to $server",
                style = MaterialTheme.typography.titleMedium,
                color = ink,
            )
        }
    }
    if (!connecting) {
        AnimatedErrorCard(sessionError)
        PrimaryButton(
            label = "Try again",
            busy = false,
            enabled = true,
            modifier = Modifier.testTag("signin-retry"),
            onClick = onRetry,
        )
    }
    OutlinedButton(
        onClick = onSwitchAccount,
        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("signin-switch-account"),
        shape = RgShapes.md,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 13.dp),
    ) { Text("Sign in as a different account") }
}

/**
 * busy and enabled are separate parameters. Every caller here passes enabled as the negation of
 * busy, except the retry button, which is never busy. The spinner fades and expands in over 180 ms
 * and shrinks out over 160 ms. Disabled colors keep the crimson container at reduced alpha so the
 * button still reads as primary.
 */
@Composable
private fun PrimaryButton(
    label: String,
    busy: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 54.dp),
        enabled = enabled,
        shape = RgShapes.md,
        colors = ButtonDefaults.buttonColors(
            containerColor = RgColors.crimson,
            contentColor = onAccent,
            disabledContainerColor = RgColors.crimson.copy(alpha = 0.45f),
            disabledContentColor = onAccent.copy(alpha = 0.75f),
        ),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
    ) {
        AnimatedVisibility(
            visible = busy,
            enter = fadeIn(tween(180)) + expandHorizontally(tween(180)),
            exit = fadeOut(tween(120)) + shrinkHorizontally(tween(160)),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = onAccent,
            )
        }
        Text(label)
    }
}

@Composable
private fun AnimatedErrorCard(error: String?) {
    // Keep the last message visible while the card animates out so the text does not vanish
    // mid-collapse.
    var shown by remember { mutableStateOf(error) }
    if (error != null) shown = error
    // shown starts as the first error passed in, so a card first composed with null renders
    // nothing until a message arrives.
    AnimatedVisibility(
        visible = error != null,
        enter = fadeIn(tween(200)) + expandVertically(tween(220)),
        exit = fadeOut(tween(150)) + shrinkVertically(tween(200)),
    ) {
        shown?.let { ErrorCard(it) }
    }
}

/**
 * Placeholder and supporting-text slots are passed as null when unused, so no empty slot is drawn.
 * A non-null error both marks the field as in error and shows the message beneath it. Only the
 * Done action is wired, so Next keeps its default focus move, and onDone defaults to doing
 * nothing.
 */
@Suppress("LongParameterList")
@Composable
private fun FormField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    enabled: Boolean,
    testTag: String,
    placeholder: String? = null,
    onDone: () -> Unit = {},
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        singleLine = true,
        enabled = enabled,
        shape = RgShapes.md,
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/**
 * Masks the value with PasswordVisualTransformation unless visible is true. The trailing icon
 * flips visibility, and its content description names the action the tap will perform. The
 * keyboard always offers Done, which calls onDone.
 */
@Suppress("LongParameterList")
@Composable
private fun SecretField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    error: String?,
    visible: Boolean,
    onToggleVisible: () -> Unit,
    showLabel: String,
    hideLabel: String,
    enabled: Boolean,
    testTag: String,
    onDone: () -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth().testTag(testTag),
        singleLine = true,
        enabled = enabled,
        shape = RgShapes.md,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            autoCorrectEnabled = false,
        ),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        trailingIcon = {
            IconButton(onClick = onToggleVisible) {
                Icon(
                    imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                    contentDescription = if (visible) hideLabel else showLabel,
                )
            }
        },
    )
}

/** Toggles FLAG_SECURE on the hosting window for as long as [enabled]. */
@Composable
private fun SecureWindowWhile(enabled: Boolean) {
    val context = LocalContext.current
    // Keyed on enabled, so each change disposes the previous effect before the new one runs, and
    // with enabled false no window is touched. Example: if the window was already secure before a
    // secret was revealed, wasSecure is true, so hiding the secret leaves the flag set.
    DisposableEffect(enabled) {
        val window = if (enabled) context.findActivity()?.window else null
        val wasSecure = window?.let {
            (it.attributes.flags and android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0
        } ?: false
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // No window was captured when the effect ran disabled or when no Activity was found,
            // so there is nothing to restore.
            val current = window ?: return@onDispose
            if (!wasSecure) {
                current.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}

/**
 * Walks the ContextWrapper chain until it reaches an Activity. A context that is neither yields
 * null, and the secure flag is then not applied.
 */
private tailrec fun Context.findActivity(): Activity? =
    when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
