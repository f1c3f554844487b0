package com.calrenia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calrenia.app.data.DemoGateway
import com.calrenia.app.data.DemoResources
import com.calrenia.app.stubs.HaStandIn
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users meet it (`mvn -B test -Pstart`, see README): the Home Assistant
 * stand-in on 127.0.0.1 over demo/entities.json, then MainActivity under Robolectric. Prints the
 * stand-in's URL and account and the text on screen, and draws the screen to target/calrenia-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val ha = HaStandIn(DemoResources.classpath().entitiesJson(), DemoGateway(Dispatchers.Default, DemoResources.classpath()))

    /** The stand-in runs while the app does; the update check is not due, so nothing leaves the machine. */
    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            ha.start()
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("calrenia_update", Context.MODE_PRIVATE)
                .edit().putLong("last_check_at", System.currentTimeMillis()).commit()
        }
        override fun after() = ha.close()
    }
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.calrenia.app", "com.calrenia.app.MainActivity")
        val app = ActivityScenario.launch<Activity>(launcher)
        waitFor("the sign-in screen", rule) { rule.onAllNodes(hasTestTag("signin-url")).fetchSemanticsNodes().isNotEmpty() }
        println("Home Assistant stand-in: ${ha.url}  account: grower / grow-secret")
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }
        println("On screen:\n" + texts.joinToString("\n") { "  $it" })
        val png = File("target/calrenia-start.png")
        app.onActivity { activity ->
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen drawn to ${png.absolutePath}")
        app.close()
    }
}
