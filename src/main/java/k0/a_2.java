package k0;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

/**
 * On click, calls performAction on the target with the action id and a bundle holding the span id.
 */
public final class a_2 extends ClickableSpan {
    private final int d;
    private final AccessibilityNodeInfoCompat e;
    private final int f;

    public a_2(int spanId, AccessibilityNodeInfoCompat target, int actionId) {
        this.d = spanId;
        this.e = target;
        this.f = actionId;
    }

    @Override
    public void onClick(View view) {
        Bundle bundle = new Bundle();
        bundle.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.d);
        this.e.performAction(this.f, bundle);
    }
}
