package pt.aldalor.suma.social_feed

import android.support.v4.app.Fragment

/**
 * Placeholder: completed by its own issue.
 */
class SocialFeed : Fragment()
