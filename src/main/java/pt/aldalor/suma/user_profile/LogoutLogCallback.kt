/*
 * Google logout result callback that only writes the returned status to the info log.
 */
package pt.aldalor.suma.user_profile

import android.util.Log

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

internal object LogoutLogCallback : ResultCallback<Status> {
    override fun onResult(status: Status) {
        Log.i("google logout", status.toString())
    }
}
