package pt.aldalor.backend.services

import retrofit2.Call

/**
 * A retrofit2.Callback whose transport failures, unless overridden, only print the stack trace,
 * as clientError does when there is no listener.
 */
interface Callback<T> : retrofit2.Callback<T> {
    override fun onFailure(call: Call<T>, t: Throwable) {
        t.printStackTrace()
    }
}
