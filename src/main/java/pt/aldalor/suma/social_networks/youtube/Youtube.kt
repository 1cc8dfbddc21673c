package pt.aldalor.suma.social_networks.youtube

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class Youtube : Fragment()
