package io.adrop.ads

import ads.di.ServiceContainer
import android.app.Application
import android.content.Context
import android.os.Looper
import app.webview.AdWebViews
import kotlinx.coroutines.job
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubAdServer

/** Starts the library in a fresh state for each test, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class AdTestBase {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Listener callbacks in order, shared by every test and printed on timeout.
     */
    val calls = mutableListOf<String>()

    @Before
    fun startLibrary() {
        // what the last test left running reaches neither this test's listeners nor its events
        ServiceContainer.instance?.let { await { it.cache.scope.coroutineContext.job.children.none() } }
        ServiceContainer.instance = null
        // Wipes the config and state stored by earlier tests.
        app.getSharedPreferences("io.adrop.ads", Context.MODE_PRIVATE).edit().clear().commit()
        AdWebViews.webViews.clear()
        server.reset()
        Adrop.initialize(app, false)
    }

    /** Runs the main looper until condition holds, while the background work goes on. */
    fun await(condition: () -> Boolean) {
        // Up to 2000 rounds with a 5 ms sleep each, about ten seconds plus looper time, before
        // failing.
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        throw AssertionError("timed out; calls: $calls, events: ${server.events}")
    }

    /** The joined ids of the events of one type that the server has received. */
    fun events(type: String) = server.events.filter { it.getString("eventType") == type }.map { it.getString("blurHash") }

    companion object {
        /**
         * One stub server for the whole run, started on first use and reset before each test.
         */
        val server by lazy { StubAdServer.start() }
    }
}
