package pt.aldalor.suma.social_networks.youtube

import android.content.Context
import android.os.AsyncTask

/**
 * Placeholder: completed by its own issue.
 */
class FetchVideos(private val callback: IYoutube, private val context: Context?, private val channelId: String?, private val isChannel: Boolean) : AsyncTask<Void, Void, ArrayList<VideoItem>>() {

    override fun doInBackground(vararg params: Void?): ArrayList<VideoItem> {
        return ArrayList()
    }
}
