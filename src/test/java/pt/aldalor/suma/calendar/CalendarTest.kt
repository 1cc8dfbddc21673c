/*
 * Runs MainActivity under Robolectric on synced agenda data to test the agenda list: the hour text
 * on rows, the icon that inserts or deletes a device calendar event, the icon of an event already
 * in the calendar, a device with no calendar, a refused calendar permission, and opening a row's
 * detail to like it. openAgenda first syncs the four calendar items, builds the activity, runs an
 * optional prepare step, clicks the agenda button and waits until four rows are laid out.
 * NoCalendar acts as a calendar provider that stores nothing.
 */
package pt.aldalor.suma.calendar

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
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
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowToast

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.services.Listener
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest

@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CalendarTest : StandInTest() {

    private lateinit var activity: MainActivity

    /** Syncs the agenda and opens it with MainActivity's agenda button, once prepare has run. */
    private fun openAgenda(prepare: () -> Unit = {}): ListView {
        // Starts as a non-null marker, so the wait below ends only once the listener has set it to
        // null.
        var result: Any? = "pending"
        App.instance.backOffice.getCalendar(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                result = response
            }
        }, 0, 100)
        waitFor { result == null && App.instance.database.calendarDao.countOf() == 4L }
        // The activity is built only after the sync, so the agenda reads the four stored items.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        prepare()
        activity.findViewById<View>(R.id.agenda_bt).performClick()
        // childCount counts only the rows laid out, so the wait needs all four of them on screen.
        waitFor { activity.findViewById<ListView>(android.R.id.list)?.childCount == 4 }
        return activity.findViewById(android.R.id.list)
    }

    /**
     * Reads the row as it is stored now, with 6001 as the default.
     */
    private fun stored(id: Int = 6001) = App.instance.database.calendarDao.queryForId(id)

    @Test
    fun rowsBlankRepeatedHoursAndTheIconAddsAndRemovesTheEventKeepingItsHour() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val list = openAgenda()
        val hours = (0..3).map { list.getChildAt(it).findViewById<TextView>(R.id.hours).text.toString() }
        assertTrue(hours[1].startsWith("21:00 - "))
        // Row 2 repeats row 1's start hour, so its start is blank and its text begins with " - ".
        assertTrue(hours[2].startsWith(" - "))

        // Row 2 is 6003, whose repeated 21:00 the list blanks.
        val icon = list.getChildAt(2).findViewById<ImageView>(R.id.addToGoogleCalendar)
        val resolver = shadowOf(activity.contentResolver)
        icon.performClick()
        // The first click inserts an event through the content resolver, titled with the item's
        // title.
        assertEquals("Workshop de cozinha tradicional", resolver.insertStatements.last().contentValues.getAsString(CalendarContract.Events.TITLE))
        val id = stored(6003).calendarEventId
        // The new event's id is stored on the item, and its start hour is left unchanged.
        assertTrue(id != 0)
        assertEquals("21:00", stored(6003).startHour)

        icon.performClick()
        // The second click deletes exactly that event's URI and clears the stored id back to 0.
        assertEquals(listOf(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id.toLong())), resolver.deletedUris)
        assertEquals(0, stored(6003).calendarEventId)
        assertEquals("21:00", stored(6003).startHour)
    }

    /**
     * The resource the icon's drawable came from: calendar when the event is not added,
     * calendar_act when it is.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<ImageView>(R.id.addToGoogleCalendar).drawable).createdFromResId

    /** 6001 was added and the calendar still holds it; its row, reused for 6002, shows 6002 as not added. */
    @Test
    fun anAddedEventFoundInTheCalendarShowsAsAddedOnItsRowOnly() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val instances = RoboCursor()
        // One instance row whose last value, 5, equals the calendarEventId that prepare gives
        // 6001.
        instances.setResults(arrayOf(arrayOf<Any>(1L, 0L, 0L, 5L)))
        val list = openAgenda {
            // Runs after the activity is built but before the agenda opens, so the list sees this
            // id and cursor.
            App.instance.database.calendarDao.update(stored().also { it.calendarEventId = 5 })
            shadowOf(activity.contentResolver).setCursor(instances)
        }
        val position = { id: Int -> (0 until list.count).first { (list.getItemAtPosition(it) as CalendarItem).id == id } }
        val row = list.getChildAt(position(6001))
        assertEquals(R.drawable.calendar_act, icon(row))
        // The list must close the cursor it queried.
        assertTrue(instances.isClosed)

        // Rebinding the same row view to 6002 must reset the icon.
        list.adapter.getView(position(6002), row, list)
        assertEquals(R.drawable.calendar, icon(row))
    }

    /** A device without a calendar: the insert is refused, and the event stays not added. */
    @Test
    fun withoutACalendarTheEventStaysNotAdded() {
        shadowOf(App.instance).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Registers NoCalendar under the calendar authority, so every insert returns null.
        Robolectric.setupContentProvider(NoCalendar::class.java, CalendarContract.AUTHORITY)
        val row = openAgenda().getChildAt(0)
        row.findViewById<View>(R.id.addToGoogleCalendar).performClick()
        assertEquals(R.drawable.calendar, icon(row))
        assertEquals(0, stored().calendarEventId)
    }

    /** The calendar provider of a device with no calendar: every query is empty, every insert refused. */
    class NoCalendar : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
                MatrixCursor(projection ?: arrayOf())
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null
    }

    @Test
    fun refusedCalendarPermissionLeadsToTheAppSettings() {
        // No calendar permission is granted in this test, so the click requests it.
        val list = openAgenda()
        list.getChildAt(0).findViewById<View>(R.id.addToGoogleCalendar).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Both requested permissions are denied, which should give a toast and then the app's
        // details settings screen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))

        assertEquals(activity.getString(R.string.storage_permission), ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertEquals(0, stored().calendarEventId)
    }

    @Test
    fun rowOpensTheAgendaDetailWhoseLikeGoesToTheAgenda() {
        // A stored UserId, so the activity treats a user as logged in and the like is sent.
        App.instance.preferences.edit().putInt("UserId", 1).commit()
        val list = openAgenda()
        // Row 1 is 6002, as the like check below shows.
        list.performItemClick(list.getChildAt(1), 1, 1)
        waitFor { activity.findViewById<View>(R.id.likes_layout) != null }
        assertEquals("Largo do Chafariz", activity.findViewById<TextView>(R.id.subtitle_main).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.video_button_icon).visibility)

        activity.findViewById<View>(R.id.likes_layout).performClick()
        // The like count reaches 6 once the server has recorded user 1's like of 6002.
        waitFor { activity.findViewById<TextView>(R.id.likes).text.toString() == "6" }
        assertEquals(setOf(1), server.agendaLikes[6002])
    }
}
