package pt.aldalor.suma.photos.selfie

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class TakeAPhoto : Fragment()
