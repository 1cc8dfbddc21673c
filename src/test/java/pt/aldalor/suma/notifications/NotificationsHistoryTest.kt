/*
 * Tests the notifications history against the server: the listing, the delivery and read reports,
 * and opening what a notification points to. JUnit creates a new instance for each test, so every
 * test gets a fresh MainActivity and reads the device token from preferences. openHistory opens
 * the screen only after the server lists that token, then waits until the fourth row has a view
 * holder. openRow taps a row, confirms its dialog and drains the main looper.
 */
package pt.aldalor.suma.notifications

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest
import pt.aldalor.suma.lists.small_rows_list.InfoDetailFragment
import standin.push.PushClient

@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NotificationsHistoryTest : StandInTest() {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The token is read right after the activity is built; the !! fails the test if none is
     * stored.
     */
    private val token = App.instance.preferences.getString("NotificationCode", null)!!

    /** The history as the notifications button opens it, once its rows are shown. */
    private fun openHistory(): RecyclerView {
        // The screen is opened only once the server lists this token.
        waitFor { token in server.deviceTokens }
        activity.findViewById<View>(R.id.notifications_bt).performClick()
        // Position 3 is the fourth row; waiting for its holder means that all four expected rows
        // are bound.
        waitFor { activity.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(3) != null }
        return activity.findViewById(R.id.recycler_view)
    }

    /** Taps the row and then the dialog's action button. */
    private fun openRow(recycler: RecyclerView, position: Int) {
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun currentScreen() = activity.supportFragmentManager.findFragmentById(R.id.main_container)

    @Test
    fun historyOfTheDeviceTokenNewestFirstWithDeliveryAndReadReports() {
        val recycler = openHistory()
        val titles = (0..3).map { recycler.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString() }
        // The rows are ordered newest first.
        assertEquals(listOf("Concerto de fado hoje", "Festival de Inverno abre portas", "Programa em linha", "Bem-vindo"), titles)

        // A push with ID 4 leads to a delivery report, and the server then holds exactly [4] for
        // this token.
        PushClient.deliver(mapOf("ID" to "4"))
        waitFor { server.deliveryReports[token] == listOf(4) }

        // Row 2 carries a link: confirming it opens a VIEW intent for that link and reports
        // notification 3 as read.
        openRow(recycler, 2)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://festival.example/programa", browser.dataString)
        waitFor { server.readReports[token]?.contains(3) == true }
    }

    @Test
    fun seeDetailFetchesARecordNotStoredAndOpensAStoredOne() {
        // Deleting agenda item 6002 first leaves row 0 with no record to fetch, so opening it
        // toasts error_message and the history stays on top.
        server.deleteAgendaItem(6002)
        var recycler = openHistory()
        openRow(recycler, 0)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.error_message) }
        assertEquals(NotificationsHistory::class.java, currentScreen()!!.javaClass)

        // Row 1 opens info 1001 in InfoDetailFragment.
        openRow(recycler, 1)
        waitFor { currentScreen() is InfoDetailFragment }
        assertEquals(1001, currentScreen()!!.arguments!!.getInt("id"))

        // Gone from the back office, so only the stored copy can open now.
        server.deleteInfo(1001)
        // Back shows the history again with a new view, so the RecyclerView is looked up again
        // before the tap.
        activity.onBackPressed()
        waitFor { currentScreen() is NotificationsHistory && activity.findViewById<RecyclerView>(R.id.recycler_view)?.findViewHolderForAdapterPosition(1) != null }
        recycler = activity.findViewById(R.id.recycler_view)
        openRow(recycler, 1)
        waitFor { currentScreen() is InfoDetailFragment }
        assertEquals(1001, currentScreen()!!.arguments!!.getInt("id"))
    }
}
