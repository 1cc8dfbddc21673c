/*
 * Stand-in for the AR video playback screen: its AR engine is not available on this host, so it
 * says so as the ARActivity stand-in does.
 */
package pt.aldalor.suma.vuforia.VideoPlayback.app.VideoPlayback

import pt.aldalor.suma._libraries.augmented_reality.ARActivity

class VideoPlayback : ARActivity()
