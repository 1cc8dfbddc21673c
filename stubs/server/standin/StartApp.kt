// The app's start command on this host (README): starts the stand-in back office on 127.0.0.1,
// lets Robolectric create App and MainActivity pointed at it, syncs once as the home screen's pull
// to refresh does, and writes the screen MainActivity shows to target/home.png. Run it with
// `mvn test -Dtest=StartApp`; it is not one of the tests.
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.Utils
import pt.aldalor.suma.main_menu.NEWS_THEME
import standin.backoffice.BackOfficeServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        private val server = BackOfficeServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            println("Stand-in back office at " + server.start())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.shutdown()
        }
    }

    private fun idleUntil(seconds: Int, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun start() {
        var result: Any? = "pending"
        Utils.performBackOfficeRequests(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                result = response
            }
        }, NEWS_THEME)
        idleUntil(30) { result != "pending" }
        println("Sync with the stand-in back office: " + (result ?: "done"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil(3) { false }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/home.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen written to " + file.absolutePath)
    }
}
