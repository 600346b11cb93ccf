package app.fonts;

import app.action2.Data;
import app.pages.PageView;
import com.quaridor.ccmd.ui.BaseElement;

/**
 * Page view whose third superclass constructor argument is always 0.
 */
public class ErrorLambda extends PageView {
    public ErrorLambda(Data data, BaseElement component) {
        super(data, component, 0);
    }
}
