/*
 * Copies the request parameter entries from a parent action's nested "actionsData" into a child
 * action, sets the parent's "apiActionsFileName" on the child, and returns that same child object.
 */
package app.action

import app.action2.Data

class ActionMergerHolder {

    companion object ActionDataMerger {
        fun mergeActions(childActionData: Data, parentActionData: Data): Data {
            val actionsData = parentActionData.getData("actionsData")

            // If the parent has no "actionsData", no parameters are copied, but the file name
            // below is still set.
            actionsData?.let {
                if (it.has("postParams")) {
                    childActionData.putData("postParams", it.getData("postParams"))
                }

                if (it.has("queryParams")) {
                    childActionData.putData("queryParams", it.getData("queryParams"))
                }

                if (it.has("pathParams")) {
                    childActionData.putData("pathParams", it.getData("pathParams"))
                }

                if (it.has("pathParams")) {
                    childActionData.putData("pathParams", it.getData("pathParams"))
                }
            }
            childActionData.putString("apiActionsFileName", parentActionData.getString("apiActionsFileName"))

            return childActionData
        }
    }
}
