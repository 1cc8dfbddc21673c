/*
 * Opens three media screens from More and checks each one against the server or Robolectric's
 * shadows. The YouTube test points the youtube.url system property at an unreachable address to
 * check the error path, restores it, then checks the first page and the extension that scrolling
 * loads. The gallery test checks that the grid images come from loaded drawables. The selfie test
 * feeds a camera result back through the activity's shadow and follows the share chooser.
 */
package pt.aldalor.suma.more

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import pt.aldalor.suma.App
import pt.aldalor.suma.R
import pt.aldalor.suma.main_menu.More
import pt.aldalor.suma.photos.gallery.ImageGrid
import pt.aldalor.suma.photos.selfie.TakeAPhoto
import pt.aldalor.suma.social_networks.youtube.Youtube
import pt.aldalor.suma.social_networks.youtube.YoutubeDetail

/**
 * The YouTube list, the gallery and the selfie screen, opened from More.
 */
class MediaTest : MoreScreens() {

    @Test
    fun theYoutubeListShowsAndExtendsItsPagesAndAnUnreachableFetchSaysSo() {
        // sync waits until the listener receives a null response.
        sync { App.instance.backOffice.getParamsItem(it) }
        openMore()
        // The current address is saved so it can be put back once the failure has been seen.
        val youtubeUrl = System.getProperty("youtube.url")
        System.setProperty("youtube.url", "http://127.0.0.1:1/")
        click(R.id.youtube_bt)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(App.instance.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        // A failed fetch shows only the error toast and leaves More on top.
        assertTrue(top() is More)
        System.setProperty("youtube.url", youtubeUrl)

        click(R.id.youtube_bt)
        waitFor { top() is Youtube }
        val list = activity.findViewById<ListView>(R.id.videos)
        // The first page holds 20 videos. Selecting the last one, position 19, loads more until
        // the adapter holds 27.
        assertEquals(20, list.adapter.count)
        waitFor { list.childCount > 0 }
        assertEquals("Antevisão da próxima edição", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        list.setSelection(19)
        waitFor { list.adapter.count == 27 }
        // After the extension, clicking position 0 opens the detail with VIDEOID vidEvento27.
        list.performItemClick(list.getChildAt(0), 0, 0)
        waitFor { top() is YoutubeDetail }
        assertEquals("vidEvento27", top()!!.arguments!!.getString("VIDEOID"))
    }

    @Test
    fun theGalleryFirstOpenShowsEverySelfieImage() {
        openMore()
        click(R.id.galeria_bt)
        waitFor { top() is ImageGrid }
        val grid = activity.findViewById<GridView>(R.id.grid)
        waitFor { grid.adapter.count > 0 }
        // Exactly two images. The wait needs both ImageViews to hold a drawable, and the check
        // rejects the image_not_found fallback.
        assertEquals(2, grid.adapter.count)
        waitFor { grid.childCount == 2 && (0 until 2).all { (grid.getChildAt(it) as ImageView).drawable != null } }
        assertTrue((0 until 2).all { shadowOf((grid.getChildAt(it) as ImageView).drawable).createdFromResId != R.drawable.image_not_found })
    }

    @Test
    fun theSelfieScreenTakesAndShowsAPicture() {
        // Camera permission is granted first, so opening the selfie screen starts the capture
        // intent read below.
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA)
        openMore()
        click(R.id.selfies_bt)
        waitFor { top() is TakeAPhoto }
        val camera = shadowOf(activity).nextStartedActivity
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // A 40x30 bitmap is returned as the data extra; assertSame proves the screen shows that
        // same object.
        val picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent().putExtra("data", picture))
        assertSame(picture, (activity.findViewById<ImageView>(R.id.photo).drawable as BitmapDrawable).bitmap)
        // Share is enabled once a picture is shown, and it starts a chooser that wraps an
        // ACTION_SEND intent.
        assertTrue(activity.findViewById<View>(R.id.share).isEnabled)
        click(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
    }
}
