/*
 * Renders a component chosen at runtime through a two-step template lookup in static content.
 * createView builds a vertical wrapper layout; renderChild then resolves the reference into a
 * path, builds a child element from it and swaps the child's view into the wrapper. The child is
 * rebuilt whenever the action key changes, and built lazily on the first message if it does not
 * exist yet. Name searches and messages are forwarded to the child, and binding keys are also
 * matched against the reference parameter.
 */
package app.fonts

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.action2.Data
import app.data.TemplateUtils
import com.quaridor.ccmd.ui.CcmdActivity
import com.quaridor.ccmd.ui.ContainerElement
import com.quaridor.ccmd.ui.GestureTargetView
import com.quaridor.ccmd.ui.PercentLinearLayout
import com.quaridor.ccmd.ui.BaseElement

class DynamicReferenceElement(data: Data, parent: BaseElement) : BaseElement(data, parent) {
    private var reference = ""
    private var childElement: BaseElement? = null
    private var childData: Data? = null

    init {
        reference = data.getString("reference")
    }

    override fun initialize() {
    }

    /**
     * Refreshes reference from the given data, resolves it, and uses the result as a key into
     * DynamicReferenceContainer; the value found there is resolved again under StaticContent. E.g.
     * if the reference resolves to "Home", this reads DynamicReferenceContainer.Home.value; if
     * that value is "Pages.Home", the returned path is whatever StaticContent.Pages.Home resolves
     * to. An empty intermediate value returns an empty string.
     */
    private fun buildDynamicPath(data: Data): String {
        // load reference source
        if (data.has("reference")) {
            reference = data.getString("reference")
        }

        var referenceValue: String = ""
        val len = reference.length
        if (len > 0) {
            referenceValue = TemplateUtils.resolve(reference, null)
        }
        var dRefValue =
            "|~ StaticContent.DynamicReference.Container.DynamicReferenceContainer.$referenceValue.value ~|"
        dRefValue = TemplateUtils.resolve(dRefValue, null)
        if (dRefValue.isEmpty()) {
            return ""
        }
        val dRefJSONPath = "|~ StaticContent.$dRefValue ~|"
        return TemplateUtils.resolve(dRefJSONPath, null)
    }

    private fun renderChild() {
        if (componentView == null) {
            return
        }
        val activity: CcmdActivity = activity ?: return
        val layout = componentView!!.view as ViewGroup
        val path: String = buildDynamicPath(originalParameters)
        if (path.isEmpty()) {
            return
        }
        // The child is attached to this element's parent, not to this element, and receives the
        // current action key before its view is built.
        childElement = createComponent(Data(path), parent)
        childElement?.setActionKey(actionKey)
        val childView = childElement!!.createView(activity, childData)
        if (layout.childCount > 0) {
            layout.removeAllViews()
        }
        layout.addView(childView)
    }

    override fun matchesBinding(key: String): Boolean {
        val match0: Boolean = super.matchesBinding(key)
        val keyPieces = key.split(".")
        val referenceProperty: String? = parameters.getString("reference")
        // A key whose first dotted segment, such as "User" in "User.name", appears in the
        // reference parameter counts as a match.
        if (!TextUtils.isEmpty(referenceProperty) && referenceProperty!!.contains(keyPieces[0])) {
            return true
        }
        return match0
    }

    override fun findByName(name: String?, searchedElements: HashSet<String>): BaseElement? {
        return try {
            var finder: BaseElement?
            if (childElement != null) {
                finder = if (childElement!!.isPage) {
                    (childElement as ContainerElement).findDescendant(name, searchedElements)
                } else {
                    childElement?.findByName(name, searchedElements)
                }
            } else {
                finder = super.findByName(name, searchedElements)
            }
            finder
        } catch (ex2: ErrorGamma) {
            null
        }
    }

    override fun createView(activity: CcmdActivity?, data: Data?): View? {
        return try {
            childData = data
            val layout = PercentLinearLayout(this.activity, null)
            layout.layoutParams = PercentLinearLayout.LayoutParams(-1, -2)
            layout.orientation = LinearLayout.VERTICAL
            // This must be assigned before renderChild runs, because renderChild returns early
            // while componentView is null.
            componentView = GestureTargetView(layout, this)
            renderChild()
            sendEvent(data)
            componentView.view
        } catch (ex2: ErrorGamma) {
            null
        }
    }

    override fun onMessage(message: String?) {
        super.onMessage(message)
        if (childElement == null) {
            renderChild()
        }
        childElement?.onMessage(message)
    }

    override fun setActionKey(parentCurrentBinding: String) {
        try {
            super.setActionKey(parentCurrentBinding)
            renderChild()
        } catch (_: ErrorGamma) {
        }
    }
}
