package app.auth

import app.action2.ActionResolver
import app.action2.Data
import api.ApiRequest
import java.util.HashMap

/** Global registry for auth-type-specific token caching and request application. */
object AuthRegistry {
    /** In-memory cache for auth tokens keyed by auth type string. */
    private val authTypeCache = HashMap<String, String>()

    /**
     * Nothing here removes entries, so a cached token is reused until something else clears it.
     */
    val cache: HashMap<String, String> get() = authTypeCache

    object AuthRequestApplier {
        /**
         * Apply authorization for all authTypes specified in the Data.
         * @param request    The API request to apply auth to
         * @param data       The Data containing "authTypes" list
         * @param resolver   The ActionResolver supplying the auth provider
         * @return The request with auth headers applied
         */
        fun applyAuthTypes(request: ApiRequest, data: Data, resolver: ActionResolver): ApiRequest {
            val authTypes = if (data.has("authTypes")) data.getStringList("authTypes") else emptyList()
            if (authTypes.isEmpty()) return request

            for (authType in authTypes) {
                // The returned request is discarded, so only changes made to request itself take
                // effect.
                applyAuthType(request, authType, resolver)
            }
            return request
        }

        private fun applyAuthType(
            request: ApiRequest,
            authType: String,
            resolver: ActionResolver
        ): ApiRequest {
            // Empty auth type entries are skipped without consulting the provider.
            if (authType.isEmpty()) return request

            // Without a header provider there is nothing to apply.
            val provider = resolver.getContext() ?: return request

            var authToken = ""
            if (cache.containsKey(authType)) {
                authToken = cache[authType].toString()
            }

            // An empty token counts as missing and is rebuilt; only non-empty tokens are stored.
            if (authToken.isEmpty()) {
                authToken = provider.buildAuthToken(authType)
            }

            if (authToken.isNotEmpty()) {
                cache[authType] = authToken
            }

            // An empty token is still passed on; the provider decides whether to add anything.
            return provider.applyAuth(request, authToken, authType)
        }
    }

    val applier = AuthRequestApplier
}
