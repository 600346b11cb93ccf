package app.rewards

import app.action2.ActionResolver
import app.action2.ApiActionManager
import app.action2.Data
import app.data.TemplateUtils
import com.quaridor.ccmd.ui.CcmdActivity

open class BaseRequest {

    private var children: MutableList<BaseRequest> = ArrayList()

    // Wraps the path in template delimiters so it is resolved as an expression
    fun parseAttribute(path: String): String {
        return TemplateUtils.resolve("|~ $path ~|", null)
    }

    /**
     * Delegates to the ApiActionManager singleton. The resolver receives the loaded result for
     * apiName.
     */
    fun fetchData(activity: CcmdActivity?, apiName: String, loadData: Data, dataLoadHelper: ActionResolver) {
        val manager = ApiActionManager.getManager()!!
        manager.loadWithHelper(activity, apiName, loadData, dataLoadHelper)
    }

}
