package pt.aldalor.suma

import android.os.Looper
import com.bumptech.glide.Glide
import org.junit.AfterClass
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import standin.backoffice.BackOfficeServer

/**
 * Base of the tests that talk to the stand-in back office: one server per test class, started
 * before Robolectric creates App (whose BackOffice reads backoffice.url when it is built).
 */
@RunWith(RobolectricTestRunner::class)
abstract class StandInTest {

    companion object {
        lateinit var server: BackOfficeServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = BackOfficeServer()
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.shutdown()
        }
    }

    /**
     * Glide, a process-wide singleton, is set up here while the test runs: set up from a
     * BackOffice download thread that outlives a test, it fails for good.
     */
    @Before
    fun setUpGlide() {
        Glide.get(App.instance)
    }

    /**
     * Runs the main looper until the condition holds: network replies and background database
     * writes arrive on their own threads.
     */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }
}
