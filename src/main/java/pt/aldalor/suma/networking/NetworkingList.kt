package pt.aldalor.suma.networking

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class NetworkingList : Fragment()
