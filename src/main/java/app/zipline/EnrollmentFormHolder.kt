/*
 * Builds an HTML page whose body, on load, submits a POST form named submitForm into the ZipLforms
 * iframe, with the resolved enrollment URL as the form action. buildEnrollmentHtml wraps fixed
 * markup around getEnrollmentUrl and buildHiddenFields. buildHiddenFields turns each key of the
 * page data from loadEnrollmentFields into a hidden input whose value is resolved as a template.
 * The builder keeps no state, so each call rebuilds the page from the current config and page
 * data.
 */
package app.zipline

import app.action.ViewUtils
import app.action2.Data
import app.data.TemplateUtils

/**
 * Builds the self-submitting HTML form that posts the enrollment fields to the ZipLine enrollment URL.
 */
object EnrollmentFormHolder {
    val builder: EnrollmentFormBuilder = EnrollmentFormBuilder()

    class EnrollmentFormBuilder {
        fun buildEnrollmentHtml(): String {
            val form = StringBuilder()
            // The URL is written between the action attribute's opening quote here and its closing
            // quote at the start of the next append, so these two appends must stay in this order.
            form.append("\n        <!DOCTYPE html>\n        <html>\n        <body onload=\"document.forms['submitForm'].submit()\">\n\n        <div id=\"ZipLforms\" style=\"position: absolute;top:0px;width: 100%;height: 100%;border: none;padding: 5px;margin: 0 auto;overflow: hidden;-ms-overflow-x: hidden;-ms-overflow-y: hidden;\">\n        <iframe name=\"ZipLforms\" src=\"\" style=\"width: 100%;height: 100%;border: 0; padding: 0;visibility: visible;overflow: hidden;\"></iframe>\n        </div>\n        <form action=\"\n        ").append(getEnrollmentUrl())
            form.append("\n        \" name=\"submitForm\" id=\"submitForm\" method=\"post\" target=\"ZipLforms\" Iframe=\"enroll\" >\n        ")
            form.append(buildHiddenFields())
            form.append("\n\n        </form>\n\n\n        </body>\n        </html>\n        ")
            return form.toString()
        }

        private fun buildHiddenFields(): String {
            // If loadEnrollmentFields caught its exception and returned null, this throws a
            // NullPointerException and no page is built.
            val iData = loadEnrollmentFields()!!
            var hiddenFields = ""
            val iter = iData.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                val value = iData.getString(key)
                // Inputs follow the order of the data's keys iterator.
                hiddenFields += hiddenInput(key, value)
            }
            return hiddenFields
        }

        private fun hiddenInput(name: String, valueTmpl: String): String {
            // Each stored value is treated as a template and resolved before it is written.
            val value = TemplateUtils.resolve(valueTmpl, null)
            val hiddenInput = StringBuilder()
            hiddenInput.append("\n                <input type=\"hidden\" name=\"").append(name)
            hiddenInput.append("\" value=\"").append(value)
            hiddenInput.append("\">\n                ")
            return hiddenInput.toString()
        }

        private fun loadEnrollmentFields(): Data? {
            return try {
                // A ZipLineEnrollmentException thrown while parsing becomes a null result.
                ViewUtils.parsePageData("|~ StaticContent.ZiplineEnrollmentFields.Container.EnrollmentFieldsContainer ~|")
            } catch (e: ZipLineEnrollmentException) {
                null
            }
        }

        private fun getEnrollmentUrl(): String {
            return TemplateUtils.resolveAll("|~ CurrentAppConfig.zipLineEnrollmentURL ~|")
        }
    }
}
