package app.fonts;

import app.action2.Data;
import app.pages.PageView;
import com.quaridor.ccmd.ui.BaseElement;

/**
 * Page view whose third superclass constructor argument is always 1.
 */
public class ErrorEta extends PageView {
    public ErrorEta(Data data, BaseElement component) {
        super(data, component, 1);
    }
}
