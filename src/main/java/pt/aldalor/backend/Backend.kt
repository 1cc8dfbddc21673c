package pt.aldalor.backend

import android.content.Context
import android.content.SharedPreferences
import pt.aldalor.backend.database.DBHelper

/**
 * What BackOffice needs from the app: the database, the preferences that hold tokens, sync dates
 * and the user, the app's version code, and a context for files and image loading.
 */
interface Backend {
    val database: DBHelper
    val preferences: SharedPreferences
    val versionCode: Int
    val context: Context
}
