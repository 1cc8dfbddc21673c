/*
 * Google logout result callback that ignores the returned status entirely.
 */
package pt.aldalor.suma.user_profile

import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status

internal object LogoutNoOpCallback : ResultCallback<Status> {
    override fun onResult(status: Status) {}
}
