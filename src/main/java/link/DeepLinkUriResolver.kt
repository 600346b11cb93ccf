package link

import android.content.Context
import android.net.Uri
import app.action2.AppConfiguration

/**
 * Turns a link that opened the app from outside, such as a push notification's web link, into the
 * app's own deep link: the same path and query under the app's scheme (config "ccmdScheme").
 */
class DeepLinkUriResolver {

    companion object {
        private var scheme: String = ""

        /**
         * Re-reads the app's scheme, which changes when the configuration is reloaded.
         */
        fun refresh(context: Context) {
            scheme = AppConfiguration.getConfigValue("ccmdScheme")
        }

        /**
         * A link already in the app's scheme, or any link while no scheme is configured, comes
         * back unchanged.
         */
        fun resolve(uri: Uri, context: Context): Uri {
            if (scheme.isEmpty()) {
                refresh(context)
            }
            if (scheme.isEmpty() || scheme.equals(uri.scheme, ignoreCase = true)) {
                return uri
            }
            return uri.buildUpon().scheme(scheme).build()
        }
    }
}
