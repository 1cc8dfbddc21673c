package pt.aldalor.suma.calendar

import android.Manifest
import android.content.ContentUris
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest

@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CalendarTest : StandInTest() {

    private lateinit var activity: MainActivity

    /** Syncs the agenda and opens it with MainActivity's agenda button. */
    private fun openAgenda(): ListView {
        var result: Any? = "pending"
        App.instance.backOffice.getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                result = response
            }
        }, 0, 100)
        waitFor { result == null && App.instance.database.calendarDao.countOf() == 4L }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.agenda_bt).performClick()
        waitFor { activity.findViewById<ListView>(android.R.id.list)?.childCount == 4 }
        return activity.findViewById(android.R.id.list)
    }

    private fun stored(id: Int = 6001) = App.instance.database.calendarDao.queryForId(id)

    @Test
    fun rowsBlankRepeatedHoursAndTheIconAddsAndRemovesTheEventKeepingItsHour() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val list = openAgenda()
        val hours = (0..3).map { list.getChildAt(it).findViewById<TextView>(R.id.hours).text.toString() }
        assertTrue(hours[1].startsWith("21:00 - "))
        assertTrue(hours[2].startsWith(" - "))

        // Row 2 is 6003, whose repeated 21:00 the list blanks.
        val icon = list.getChildAt(2).findViewById<ImageView>(R.id.addToGoogleCalendar)
        val resolver = shadowOf(activity.contentResolver)
        icon.performClick()
        assertEquals("Workshop de cozinha tradicional", resolver.insertStatements.last().contentValues.getAsString(CalendarContract.Events.TITLE))
        val id = stored(6003).calendarEventId
        assertTrue(id != 0)
        assertEquals("21:00", stored(6003).startHour)

        icon.performClick()
        assertEquals(listOf(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id.toLong())), resolver.deletedUris)
        assertEquals(0, stored(6003).calendarEventId)
        assertEquals("21:00", stored(6003).startHour)
    }

    @Test
    fun refusedCalendarPermissionLeadsToTheAppSettings() {
        val list = openAgenda()
        list.getChildAt(0).findViewById<View>(R.id.addToGoogleCalendar).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))

        assertEquals(activity.getString(R.string.storage_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(0, stored().calendarEventId)
    }

    @Test
    fun rowOpensTheAgendaDetailWhoseLikeGoesToTheAgenda() {
        App.instance.preferences.edit().putInt("UserId", 1).commit()
        val list = openAgenda()
        list.performItemClick(list.getChildAt(1), 1, 1)
        waitFor { activity.findViewById<View>(R.id.likes_layout) != null }
        assertEquals("Largo do Chafariz", activity.findViewById<TextView>(R.id.subtitle_main).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.video_button_icon).visibility)

        activity.findViewById<View>(R.id.likes_layout).performClick()
        waitFor { activity.findViewById<TextView>(R.id.likes).text.toString() == "6" }
        assertEquals(setOf(1), server.agendaLikes[6002])
    }
}
