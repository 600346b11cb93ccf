/*
 * Passes LinearLayout.VERTICAL as the orientation to PageView's constructor, with data and
 * component passed through unchanged.
 */
package app.fonts;

import android.widget.LinearLayout;

import app.action2.Data;
import app.pages.PageView;
import com.quaridor.ccmd.ui.BaseElement;

/**
 * The vertical container, content type ContainerVertical.
 */
public class VerticalContainer extends PageView {
    public VerticalContainer(Data data, BaseElement component) {
        super(data, component, LinearLayout.VERTICAL);
    }
}
