package pt.aldalor.suma.map

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

/**
 * Draws a GPX track on the map.
 */
interface IMap {
    fun putGPXPointsinMap(points: List<LatLng>, bounds: LatLngBounds)

    /**
     * Callable from a background thread.
     */
    fun putGPXPointsinMap(animateCamera: Boolean?, bounds: LatLngBounds, pointsInGPXAsync: List<LatLng>)
}
