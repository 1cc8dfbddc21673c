package pt.aldalor.suma

/**
 * Permission request codes. AR_PERMISSIONS is also the code under which Maps handles the camera and
 * location grant that Utils.checkCameraAndLocationPermissions asks for.
 */
const val PHOTO_PERMISSIONS = 120
const val CALENDAR_PERMISSIONS = 121
const val AR_PERMISSIONS = 122
