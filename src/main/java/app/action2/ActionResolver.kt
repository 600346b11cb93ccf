/*
 * Contract for resolving values and building nodes from Data by path, plus an enabled flag and an
 * auth context.
 */
package app.action2

import app.auth.AuthHeaderProvider

interface ActionResolver {

    fun getContext(): AuthHeaderProvider?

    fun resolveValue(data: Data, path: String): String?

    fun buildNode(path: String, data: Data): Data?

    fun isEnabled(): Boolean

    fun normalizePath(path: String): String?
}
