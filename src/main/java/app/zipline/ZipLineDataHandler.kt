/*
 * Implements ActionResolver for ZipLine responses. resolveValue turns a raw response string into a
 * Data result by trying four cases in order: a successHandling entry keyed by the response
 * httpCode, an errorHandling entry with the same key, an HTML-format fallback, and default
 * handling of Error.ID. The first case that applies returns. Templates in the matched block are
 * resolved against the response and merged back into it. buildNode forwards actions to
 * PaymentAuthHolder's manager, and getContext supplies a new ZipLineAuthProvider on each call.
 */
package app.zipline

import app.action2.ActionResolver
import app.action2.Data
import app.auth.AuthHeaderProvider
import app.data.TemplateUtils

/**
 * Resolves ZipLine responses into the common response format and routes ZipLine actions.
 */
class ZipLineDataHandler : ActionResolver {

    override fun isEnabled(): Boolean = true

    override fun getContext(): AuthHeaderProvider? {
        return try {
            ZipLineAuthProvider()
        } catch (e: ZipLineLoadException) {
            null
        }
    }

    override fun resolveValue(loadData: Data, response: String): String {
        val iRespData = Data(response)
        // An empty response yields an empty string, not a JSON body.
        if (iRespData.isEmpty) return ""

        val rcode = iRespData.getString("httpCode")

        // Success handling
        val successHandling = loadData.getData("successHandling")
        // For example, httpCode "200" with successHandling {"200": {...}} takes this branch, and
        // any other code falls through to error handling.
        if (successHandling != null && !successHandling.isEmpty && successHandling.has(rcode)) {
            val successHandlingData = successHandling.getData(rcode)
            var finalResponse = TemplateUtils.resolveTokens(successHandlingData.toString(), iRespData)
            iRespData.copyFrom(Data(finalResponse))
            // This is set after the merge, so the handling block cannot override responseCode.
            iRespData.setValue("responseCode", "SUCCESS")
            finalResponse = iRespData.toString()
            return finalResponse
        }

        // Error handling
        val errorHandling = loadData.getData("errorHandling")
        if (errorHandling != null && !errorHandling.isEmpty) {
            val rcode2 = iRespData.getString("httpCode")
            if (errorHandling.has(rcode2)) {
                val errHandlingData = errorHandling.getData(rcode2)
                var finalResponse = TemplateUtils.resolveTokens(errHandlingData.toString(), iRespData)
                // Unlike the success branch, no responseCode is set here.
                iRespData.copyFrom(Data(finalResponse))
                finalResponse = iRespData.toString()
                return finalResponse
            }

            // Applies only when responseFormat is "html" and the response has no html value. In
            // that case the whole errorHandling block is resolved as one template.
            if (loadData.has("responseFormat") && loadData.getString("responseFormat") == "html") {
                val htmlResp = iRespData.getString("html")
                if (htmlResp.isEmpty()) {
                    val htmlTemplResolved = TemplateUtils.resolveTokens(errorHandling.toString(), iRespData)
                    val errData = Data(htmlTemplResolved)
                    // The raw "error" value is used only when the template left the first error
                    // message empty.
                    if (iRespData.has("error") && isErrorMessageEmpty(errData)) {
                        errData.setString("errors[0].errorMessage", iRespData.getValueAsString("error"))
                    }
                    iRespData.copyFrom(errData)
                    return iRespData.toString()
                }
            }
        }

        // Default response handling
        if (iRespData.has("Error")) {
            val errData = Data()
            val errorId = iRespData.getValueAsString("Error.ID")
            // Only an ID that parses to 0 counts as success; a non-zero or non-numeric ID is an
            // error. For example, ID "105" with no prefix gives errorCode "26105".
            if (errorId.toIntOrNull() != 0) {
                val defaultErrPrefix = if (loadData.has("defaultErrorPrefix")) {
                    val prefix = loadData.getString("defaultErrorPrefix")
                    // A missing or empty defaultErrorPrefix falls back to "26".
                    if (prefix.isNotEmpty()) loadData.getString("defaultErrorPrefix") else "26"
                } else "26"
                errData.setValue("errorCode", defaultErrPrefix + errorId)
                errData.setValue("errorMessage", iRespData.getValueAsString("Error.Message"))
                // responseCode is left unset when an error is added.
                iRespData.addToDataList("errors", errData)
            } else {
                iRespData.setValue("responseCode", "SUCCESS")
            }
        } else {
            // A response with no Error key is reported as success.
            iRespData.setValue("responseCode", "SUCCESS")
        }

        return iRespData.toString()
    }

    override fun buildNode(actionName: String, data: Data): Data? {
        return try {
            // Only ZipLineGetTransactionToken stores SessionID and Token; any other action gets
            // its data back unchanged.
            PaymentAuthHolder.manager.handleAction(actionName, data)
        } catch (e: ZipLineLoadException) {
            null
        }
    }

    override fun normalizePath(path: String): String? {
        return try {
            // The path is returned unchanged.
            path
        } catch (e: ZipLineLoadException) {
            null
        }
    }

    /**
     * Used by the HTML fallback to decide whether to fill in the first error's message from the
     * response.
     */
    fun isErrorMessageEmpty(data: Data): Boolean {
        val errorMsg = data.getValueAsString("errors[0].errorMessage")
        return errorMsg.isEmpty()
    }
}
