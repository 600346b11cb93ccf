/*
 * Builds CDN image URLs from a map of profile names to base paths. init must run first: it loads
 * the map from static content, stores a default base path taken from session settings, static app
 * settings or app configuration, in that order, and reads the density suffix. resolveImagePath
 * then combines these values.
 */
package app.fonts

import android.content.Context
import android.text.TextUtils
import app.action.ViewUtils
import app.action2.AppConfiguration
import app.action2.Data
import app.data.TemplateUtils
import com.quaridor.shellfleet.R

object ImageCdn {
    private var imageData: Data = Data()
    private var densityQualifier: String? = null
    private var appContext: Context? = null

    @JvmStatic
    fun resolveImagePath(imageSource: String, imageName: String): String? {
        var resolvedPath: String? = null
        var cdnProfile = "default"
        // The profile is the text after the first '|', so "icon|hd" selects "hd"; without a '|',
        // the default entry is used.
        if (imageSource.contains("|")) {
            cdnProfile = imageSource.split("|")[1]
        }
        val cdnPath: String? = imageData.getString(cdnProfile.trim())
        if (cdnPath != null && densityQualifier != null) {
            // E.g. base "B", name "logo" and density "xhdpi" give "B/logo-xhdpi.png". A missing
            // base or density, including "nodpi" cleared in init, yields null.
            resolvedPath = "$cdnPath/$imageName-$densityQualifier.png"
        }
        return resolvedPath
    }

    @JvmStatic
    fun init(context: Context) {
        appContext = context
        imageData = ViewUtils.parsePageData("|~ StaticContent.AppImageCDN.Container ~|")
        val sessionSettings: Data? = ViewUtils.getSessionSettings(null)
        var cdnPath = if (sessionSettings != null && sessionSettings.has("imageCDNUrl")) sessionSettings.getString("imageCDNUrl") else TemplateUtils.resolveAll("|~ StaticContent.AppSettings.imageCDNUrl.value ~|")
        if (TextUtils.isEmpty(cdnPath)) {
            cdnPath = AppConfiguration.getConfigValue("imageCDNURL")
        }
        if (cdnPath!!.length > 0) {
            imageData.put("default", cdnPath)
        }
        densityQualifier = context.getString(R.string.cdn_image_density)
        if (densityQualifier == "nodpi") {
            densityQualifier = null
        }
    }
}
