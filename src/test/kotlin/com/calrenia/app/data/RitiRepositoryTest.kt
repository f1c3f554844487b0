/*
 * Builds each RitiRepository with testRepository over the session-test preferences and runs it
 * against a HaStandIn server seeded with the demo entities. The tests cover password sign-in and
 * restore, a wrong password and the second factor, token sign-in with a service call, sign-out
 * with revocation, and demo mode.
 */
package com.calrenia.app.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.core.net.TokenStore
import com.calrenia.app.stubs.HaStandIn
import com.calrenia.app.testRepository
import com.calrenia.app.waitFor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each way into the app, through RitiRepository as the app builds it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class RitiRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Same preferences name as testRepository receives, so TokenStore reads here what the
     * repository saved.
     */
    private val prefs = app.getSharedPreferences("session-test", Context.MODE_PRIVATE)
    private val demoJson = DemoResources.classpath().entitiesJson()
    private val ha = HaStandIn(demoJson, DemoGateway(Dispatchers.Default, DemoResources.classpath())).start()
    /**
     * Every repository made is kept here, so tearDown closes each one even when a test stops
     * midway.
     */
    private val repositories = mutableListOf<RitiRepository>()

    private fun repository() = testRepository("session-test", Dispatchers.Default)
        .also { repositories += it }

    @After fun tearDown() {
        repositories.forEach { it.close() }
        ha.close()
    }

    /**
     * Requires a non-empty entity map as well as the CONNECTED phase, so the state asserts that
     * follow have data to read.
     */
    private fun RitiRepository.awaitConnected() = waitFor("CONNECTED") { session.value.phase == Phase.CONNECTED && entities.value.isNotEmpty() }

    @Test fun passwordSignInConnectsAndIsRestoredByANewRepository() = runBlocking {
        val repo = repository()
        assertEquals(RitiRepository.SignInResult.Success, repo.signIn(ha.url, "grower", "grow-secret"))
        repo.awaitConnected()
        assertEquals("Grower", repo.session.value.userName)
        assertTrue(repo.session.value.diaryAvailable)
        assertEquals("3.3.14", repo.session.value.version)
        assertEquals("on", repo.entities.value.getValue("switch.tasmota_162").state)
        repo.close()

        // A new repository over the same preferences finds the saved session, and restoreSession
        // reconnects without credentials.
        val restored = repository()
        assertTrue(restored.hasSavedSession)
        restored.restoreSession()
        restored.awaitConnected()
        assertEquals(ha.url, restored.session.value.serverUrl)
    }

    @Test fun wrongPasswordAndTheSecondFactor() = runBlocking {
        val repo = repository()
        assertTrue(repo.signIn(ha.url, "grower", "wrong") is RitiRepository.SignInResult.Failure)
        // Once totpCode is set, the correct password gives Mfa. A wrong code then fails before the
        // right one succeeds.
        ha.totpCode = "123456"
        assertTrue(repo.signIn(ha.url, "grower", "grow-secret") is RitiRepository.SignInResult.Mfa)
        assertTrue(repo.completeMfa("000000") is RitiRepository.SignInResult.Failure)
        assertEquals(RitiRepository.SignInResult.Success, repo.completeMfa("123456"))
        repo.awaitConnected()
    }

    @Test fun tokenSignInAndSignOutWithTheRevoke() = runBlocking {
        ha.longLivedToken = "long-lived"
        val repo = repository()
        repo.signInWithToken(ha.url, "long-lived")
        repo.awaitConnected()
        // The returned array is only checked to exist. The turn_off is then awaited in the
        // repository's entities and confirmed in the server's own state.
        assertTrue(repo.callService("switch", "turn_off", "switch.tasmota_162").length() >= 0)
        waitFor("the switch to turn off") { repo.entities.value["switch.tasmota_162"]?.state == "off" }
        assertEquals("off", ha.state("switch.tasmota_162")!!.getString("state"))

        // A password sign-in over the token session stores a refresh token. signOut must then
        // clear it locally and revoke it on the server.
        assertEquals(RitiRepository.SignInResult.Success, repo.signIn(ha.url, "grower", "grow-secret"))
        repo.awaitConnected()
        val refresh = TokenStore(prefs).load()!!.refreshToken!!
        repo.signOut()
        assertEquals(Phase.DISCONNECTED, repo.session.value.phase)
        assertFalse(repo.hasSavedSession)
        assertNull(TokenStore(prefs).load()?.refreshToken)
        assertTrue(refresh in ha.revokedTokens)
    }

    @Test fun demoGivesADemoSessionWithEntities() {
        val repo = repository()
        repo.enterDemo()
        // Demo mode needs no server URL and must set isDemo and fill entities.
        waitFor("the demo") { repo.session.value.isDemo && repo.entities.value.isNotEmpty() }
        assertEquals(Phase.CONNECTED, repo.session.value.phase)
        assertTrue(repo.entities.value.keys.containsAll(listOf("sensor.veg_tent_temperatur", "camera.riti_cam_veg_tent")))
    }
}
