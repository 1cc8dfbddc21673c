package pt.aldalor.suma.social_networks.youtube

import java.io.Serializable

/**
 * One YouTube video as listed by FetchVideos.
 */
data class VideoItem(val id: String, val title: String, val thumbnail: String?, val date: String?) : Serializable
