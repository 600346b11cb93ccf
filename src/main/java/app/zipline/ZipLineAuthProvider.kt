/*
 * Supplies HTTP Basic authorization for the "ZipLine" auth type and leaves every other type
 * untouched.
 */
package app.zipline

import android.util.Base64
import app.auth.AuthHeaderProvider
import app.data.TemplateUtils
import api.ApiRequest
import java.nio.charset.Charset

class ZipLineAuthProvider : AuthHeaderProvider {

    override fun buildAuthToken(authType: String): String {
        // An empty string tells callers there is no token for this type.
        if (authType != "ZipLine") return ""

        // Key & Value: |~ CurrentAppConfig.zipLineApiAuthKey ~|:|~ CurrentAppConfig.zipLineApiAuthValue ~|
        val tempAuthToken = "|~ CurrentAppConfig.zipLineApiAuthKey ~|:|~ CurrentAppConfig.zipLineApiAuthValue ~|"
        // Placeholders are filled in before UTF-8 bytes are Base64 encoded; NO_WRAP keeps the
        // header value on one line.
        val authToken = TemplateUtils.resolveAll(tempAuthToken)
        val authToken2 = authToken.toByteArray(Charset.forName("UTF-8"))
        return Base64.encodeToString(authToken2, Base64.NO_WRAP)
    }

    override fun applyAuth(request: ApiRequest, authToken: String, authType: String): ApiRequest {
        if (authType == "ZipLine") {
            // Other auth types return the request unchanged.
            request.addHeader("Authorization", "Basic $authToken")
        }
        return request
    }
}
