package app.auth

import api.ApiRequest

/**
 * Callers cache non-empty tokens per auth type; an empty one is rebuilt on every call.
 */
interface AuthHeaderProvider {
    /**
     * Build the authorization token for the given [authType].
     * An empty string means there is no token for this type.
     */
    fun buildAuthToken(authType: String): String

    /**
     * Apply the token to the [request] for the given [authType] and return the request.
     */
    fun applyAuth(request: ApiRequest, authToken: String, authType: String): ApiRequest
}
