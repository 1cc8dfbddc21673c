/*
 * Exercises the Map screen: the area list, the Maps fragment with its GoogleMap markers, the point
 * list, the marker overlay, the camera, GPX polylines, location fixes and the AR button. Before
 * each test, start resets FusedLocationProviderApi and builds a new activity. The helpers form a
 * chain: sync stores points, areas opens the Map button's list over them, open taps an area and
 * confirms its dialog, and shown waits for Maps, its GoogleMap and the area's two markers. shown
 * keeps the map in the map field, and the tests read it there.
 */
package pt.aldalor.suma.map

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.ConnectivityManager
import android.support.design.widget.BottomSheetBehavior
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.location.FusedLocationProviderApi
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.gson.JsonParser
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.suma.App
import pt.aldalor.suma.MainActivity
import pt.aldalor.suma.R
import pt.aldalor.suma.StandInTest
import pt.aldalor.suma._libraries.MapBehavior
import pt.aldalor.suma._libraries.augmented_reality.ARActivity

@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MapTest : StandInTest() {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var map: GoogleMap

    @Before
    fun start() {
        FusedLocationProviderApi.reset()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Each poll first advances the main looper 100 ms, so posted work and timed animations move
     * forward while the condition is awaited.
     */
    private fun settle(condition: () -> Boolean) = waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        condition()
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.main_container)

    private fun texts(list: ListView, id: Int) = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(id).text.toString() }

    /** Syncs the points through the back end and waits until its background writes show [done]. */
    private fun sync(done: () -> Boolean) {
        // No listener is passed, so no answer is awaited; only done decides when the sync counts
        // as finished.
        App.instance.backOffice.getInterestPoints(null, 0, 100)
        settle(done)
    }

    /** The Map button's list of areas, over synced points. */
    private fun areas(): ListView {
        // Four points in two areas: the list is ready once it shows two rows.
        sync { App.instance.database.interestPointsDao.countOf() == 4L }
        activity.findViewById<View>(R.id.map_bt).performClick()
        settle { activity.findViewById<ListView>(android.R.id.list)?.childCount == 2 }
        return activity.findViewById(android.R.id.list)
    }

    /** Taps the area and confirms. */
    private fun open(rows: ListView, area: String): Maps {
        // Finds the area's row by its tag; first throws if no row carries that area.
        val position = (0 until rows.count).first { (rows.getItemAtPosition(it) as Item).tag == area }
        rows.performItemClick(rows.getChildAt(position), position, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The confirmation message must end with the chosen area's name, so the dialog is for the
        // right area.
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith(" $area"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return shown()
    }

    /** Waits for Maps, its map and the area's two markers. */
    private fun shown(): Maps {
        settle { screen() is Maps }
        val maps = screen() as Maps
        var ready: GoogleMap? = null
        // The map fragment may not exist yet, so the safe call tries again on each poll; ready is
        // set once a callback delivers the map.
        settle {
            (maps.childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync { ready = it }
            ready != null
        }
        map = ready!!
        // Each area holds two of the four points, so two markers mean the area is fully drawn.
        settle { map.markers.size == 2 }
        return maps
    }

    private fun pointList(maps: Maps) = maps.view!!.findViewById<ListView>(R.id.listViewMap)!!

    @Test
    fun areaListShowsOneRowPerAreaAndOpensMapsOnItsPointsOnly() {
        var rows = areas()
        assertEquals(listOf("Lisboa", "Sintra"), texts(rows, R.id.title))
        assertEquals(listOf("L", "S"), texts(rows, R.id.logo_council_bt))

        // Recreated offline, so no update refills it, the list shows the areas it saved.
        val connectivity = shadowOf(App.instance.getSystemService(ConnectivityManager::class.java))
        // The current network is kept so it can be restored before Maps opens.
        val network = App.instance.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        controller.recreate()
        activity = controller.get()
        // The recreated activity has new views, so the list is looked up again.
        settle { activity.findViewById<ListView>(android.R.id.list)?.childCount == 2 }
        rows = activity.findViewById(android.R.id.list)
        assertEquals(listOf("Lisboa", "Sintra"), texts(rows, R.id.title))
        connectivity.setActiveNetworkInfo(network)

        val maps = open(rows, "Sintra")
        val sintra = setOf("Palácio da Pena", "Quinta da Regaleira")
        // Only Sintra's points get markers; the Lisboa points are left out.
        assertEquals(sintra, map.markers.map { it.title }.toSet())
        settle { pointList(maps).childCount == 2 }
        assertEquals(sintra, texts(pointList(maps), R.id.title).toSet())

        activity.onBackPressed()
        settle { screen() is ViewPagerWithList_Map }
        // After back, the main container holds a single view, so the Maps view is no longer there.
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.main_container).childCount)
    }

    @Test
    fun locationUpdateRewritesEveryDistanceAndTheList() {
        // Granted before Maps opens, so the screen starts with location permission.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val maps = open(areas(), "Lisboa")
        val list = pointList(maps)
        val points = App.instance.database.interestPointsDao

        // Row 0 is Praça do Comércio (38.7075, -9.1364); each fix is that far north of it. Each
        // fix puts new markers in place of the old ones.
        for ((metresNorth, shown) in listOf(999.5 to "999m", 1500.0 to "1.5km", 0.0 to "")) {
            val fix = Location("fused")
            fix.latitude = 38.7075 + metresNorth / 111009.7
            fix.longitude = -9.1364
            // A snapshot of the current markers: the wait below needs all of them gone, so new
            // markers must replace them.
            val markers = map.markers
            FusedLocationProviderApi.deliver(fix)
            // All four conditions must hold at once; a fix exactly on the point is expected to
            // give an empty distance text.
            settle { list.childCount == 2 && texts(list, R.id.distance)[0] == shown && map.markers.size == 2 && map.markers.none { it in markers } }
        }
        // Points of the other area are measured too.
        assertTrue(points.queryForId(7003).distance.endsWith("km"))
        // Row 1 shows the distance stored for 7002, so the list shows the stored value.
        assertEquals(points.queryForId(7002).distance, texts(list, R.id.distance)[1])
    }

    @Test
    fun markerTapShowsTheOverlayWhoseButtonsGiveDirectionsAndOpenTheDetail() {
        val maps = open(areas(), "Lisboa")
        val marker = map.markers.first { it.title == "Torre de Belém" }
        // The marker click listener is called directly; no touch reaches the map.
        map.onMarkerClickListener.onMarkerClick(marker)

        // The overlay is found by its tag inside the map view.
        val overlay = maps.view!!.findViewById<View>(R.id.map).findViewWithTag<View>("infoWindow")
        assertEquals("Torre de Belém", overlay.findViewById<TextView>(R.id.title).text.toString())
        // The tapped marker stays hidden while its overlay is shown; tapping the overlay shows the
        // marker again.
        assertFalse(marker.isVisible)

        overlay.findViewById<View>(R.id.directions).performClick()
        // nextStartedActivity takes the intent the directions button started.
        val directions = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, directions.action)
        // The destination is the marker's own coordinates, the same point the camera starts on in
        // a later test.
        assertEquals("http://maps.google.com/maps?daddr=38.6916,-9.2160", directions.dataString)

        overlay.findViewById<View>(R.id.infoWindow).performClick()
        assertTrue(marker.isVisible)
        assertNull(maps.view!!.findViewWithTag<View>("infoWindow"))
        settle { screen() is MapDetailFragment }
        assertEquals(7002, screen()!!.arguments!!.getInt("id"))
    }

    @Test
    fun withTheListOpenTheOverlayStopsAboveIt() {
        val maps = open(areas(), "Lisboa")
        val sheet = maps.view!!.findViewById<View>(R.id.map_points)
        // This button opens the bottom sheet; the settle waits until it is fully expanded.
        maps.view!!.findViewById<View>(R.id.check_pois).performClick()
        settle { MapBehavior.from(sheet).state == BottomSheetBehavior.STATE_EXPANDED }
        map.onMarkerClickListener.onMarkerClick(map.markers[0])
        val mapView = maps.view!!.findViewById<View>(R.id.map)
        val overlay = mapView.findViewWithTag<View>("infoWindow")
        // The sheet has a height, and the overlay's height plus the sheet's height stays within
        // the map view.
        assertTrue(sheet.height > 0 && overlay.layoutParams.height + sheet.height <= mapView.height)
    }

    @Test
    fun targetItemPlacesTheCameraWithItsZoomOnlyBetween10And20AndTheTargetButtonZoomsAndBounces() {
        val maps = open(areas(), "Lisboa")
        // Maps starts on point 7002 at zoom 15.
        assertEquals(LatLng(38.6916, -9.2160), map.cameraPosition.target)
        assertEquals(15f, map.cameraPosition.zoom)

        // The list row's target button: zoom 16 on the point, and its marker drops from above.
        val target = pointList(maps).getChildAt(0).findViewById<View>(R.id.target)
        target.performClick()
        val home = LatLng(38.7075, -9.1364)
        assertEquals(home, map.cameraPosition.target)
        assertEquals(16f, map.cameraPosition.zoom)
        val marker = map.markers.first { it.position == home }
        // After 150 ms the marker is still above its point and the target button is disabled;
        // after two more seconds it has landed within 0.0001 degrees and the button works again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertTrue(marker.position.latitude > home.latitude && !target.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(home.latitude, marker.position.latitude, 0.0001)
        assertTrue(target.isEnabled)

        // Reads the server's data file, relative to the working directory, and takes the entry of
        // point 7002.
        val point = JsonParser().parse(File("stubs/server-data/backoffice-data.json").readText()).asJsonObject
                .getAsJsonArray("points").map { it.asJsonObject }.first { it["ID"].asInt == 7002 }
        point.addProperty("OPT3", "20")
        server.putInterestPoint(point)
        sync { App.instance.database.interestPointsDao.queryForId(7002).option3 == "20" }
        // A new Maps instance loads the updated point; shown then waits again and replaces the map
        // field.
        activity.performTransaction(Maps())
        shown()
        assertEquals(LatLng(38.6916, -9.2160), map.cameraPosition.target)
        // With option3 set to "20", the camera stays on the point but uses zoom 13, not 15: 20 is
        // not taken as the zoom.
        assertEquals(13f, map.cameraPosition.zoom)
    }

    @Test
    fun gpxTrackAddsTwoPolylinesInBothForms() {
        val maps = open(areas(), "Sintra")
        val track = listOf(LatLng(38.78, -9.40), LatLng(38.80, -9.38))
        val bounds = LatLngBounds(track[0], track[1])
        maps.putGPXPointsinMap(track, bounds)
        // The first form adds two polylines on the track, black width 3 then red width 5, and
        // centres the camera on the bounds.
        assertEquals(listOf(Color.BLACK to 3f, Color.RED to 5f), map.polylines.map { it.color to it.width })
        assertEquals(bounds.center, map.cameraPosition.target)

        val other = listOf(LatLng(38.70, -9.20), LatLng(38.72, -9.10))
        val otherBounds = LatLngBounds(other[0], other[1])
        maps.putGPXPointsinMap(true, otherBounds, other)
        val primary = activity.resources.getColor(R.color.colorPrimary)
        assertEquals(listOf(primary to 8f, Color.BLACK to 3f), map.polylines.drop(2).map { it.color to it.width })
        assertEquals(other, map.polylines[2].points)
        assertEquals(otherBounds.center, map.cameraPosition.target)
    }

    @Test
    fun arButtonAsksForCameraAndLocationThenOpensAR() {
        // Location is already granted, so the AR button asks only for the camera.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val maps = open(areas(), "Lisboa")
        maps.view!!.findViewById<View>(R.id.ar_button).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Clears the started activities, so the next one read is the one started after the grant.
        shadowOf(activity).clearNextStartedActivities()

        // 0 is PackageManager.PERMISSION_GRANTED, so the camera request is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals(ARActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
