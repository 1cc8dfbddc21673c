package pt.aldalor.backend.services

/**
 * Receives a request's outcome: data or null on success, a lower-case reason phrase for HTTP
 * errors, and "error" for transport failures.
 */
interface Listener<T> {
    fun onResponse(response: T?)
}
