/*
 * Animates a trailing ellipsis after a fixed prefix text, reposting itself every second on the
 * given Handler until a shared flag turns true. Each run appends one, two or three dots to the
 * prefix. It then pushes the result to the target view on the activity's UI thread, using the
 * alignment of the owning TextLinkView. The shared AtomicBoolean is the only stop signal: a run
 * that finds it set neither updates the view nor reposts.
 */
package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

class EllipsisAnimator implements Runnable
{
    final TextLinkView textLinkView;
    final AtomicBoolean done;
    final SpannableString text;
    final TextView target;
    final Handler handler;
    /**
     * Cycles through 1, 2 and 3 inside run and is reset to 0 after 3, so the next run starts again
     * at one dot.
     */
    int dotCount;

    EllipsisAnimator(TextLinkView parent, AtomicBoolean isDone, SpannableString spanned, TextView targetView, Handler animationHandler)
    {
        this.textLinkView = parent;
        this.done = isDone;
        this.text = spanned;
        this.target = targetView;
        this.handler = animationHandler;
        this.dotCount = 0;
    }

    private void updateView(TextView targetView, StringBuilder stringBuilder)
    {
        if(targetView != null)
        {
            targetView.setMovementMethod(LinkMovementMethod.getInstance());
            targetView.setText(new SpannableString(stringBuilder.toString()));
            targetView.setGravity(textLinkView.horizontalAlign | textLinkView.verticalAlign);
        }
    }

    @Override
    public void run()
    {
        // Returning here without calling postDelayed is what ends the repeating loop.
        if (this.done.get())
        {}
        else
        {
            this.dotCount++;
            // toString drops any spans, so the preview is always shown as plain text.
            StringBuilder stringBuilder = new StringBuilder(text.toString());
            switch (dotCount)
            {
                case 1:
                {
                    stringBuilder.append(".");
                } break;
                case 2:
                {
                    stringBuilder.append("..");
                } break;
                case 3:
                {
                    stringBuilder.append("...");
                } break;
            }
            // Example: on the third run dotCount is 3, "..." is appended and the counter goes back
            // to 0, so the following run shows ".".
            if (dotCount == 3)
                dotCount = 0;

            textLinkView.getActivity().runOnUiThread(() -> updateView(target, stringBuilder));

            handler.postDelayed(this, 1000);
        }
    }
}
