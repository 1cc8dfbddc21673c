package pt.aldalor.suma.photos.gallery

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class ImageGrid : Fragment()
