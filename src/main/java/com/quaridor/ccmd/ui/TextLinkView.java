/*
 * Renders a text value into a TextView held inside a horizontal PercentLinearLayout, optionally
 * reformatted, parsed for markup links, styled and underlined. createView builds the layout, and
 * initialize then picks a path: text containing markup waits for the first pre-draw so the size
 * parameters exist, while other text is shown at once. showText applies the format first. Texts
 * over 500 characters have their spans built on a background thread while a delayed ellipsis
 * preview is scheduled. Shorter texts are built on the calling thread and posted to the UI thread.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.action2.Data;
import app.fonts.ErrorXi;
import app.log.ColorUnderlineSpan;
import app.log.TextStyler;
import app.markup.MarkupFormatter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TextLinkView extends BaseElement
{
    /**
     * Only initialize assigns this, from whether value contains markup, so applyLinks follows the
     * most recent initialize call.
     */
    protected boolean linkify;
    protected boolean underline;
    /**
     * Gravity flags are combined with bitwise OR wherever gravity is set, including by
     * EllipsisAnimator.
     */
    protected int horizontalAlign;
    protected int verticalAlign;

    public TextLinkView(Data original, BaseElement parent)
    {
        super(original, parent);
        loadStyleSettings();
    }

    /**
     * When linkify is set, the spans come from parsing raw and the stylized argument is discarded.
     */
    private SpannableString applyLinks(SpannableString stylized, String raw)
    {
        return linkify? MarkupFormatter.Parser.toSpannable(raw, this) : stylized;
    }

    private SpannableString applyStyle(SpannableString spanned)
    {
        return this.style != null? TextStyler.applySpans(spanned, this.style) : spanned;
    }

    private SpannableString applyUnderline(SpannableString spanned)
    {
        // The underline spans the whole text, coloured with the start colour of textColor.
        if (underline)
            spanned.setSpan(new ColorUnderlineSpan(textColor.getStartColor()), 0, spanned.length(), 0);
        return spanned;
    }

    private String translate(String rawValue)
    {
        return this.format != null? this.format.format(rawValue) : rawValue;
    }

    private void loadStyleSettings()
    {
        // Both alignments fall back to "MIN" when the parameter is absent.
        horizontalAlign = parseHorizontalAlignment(getOriginalParameters().getStringOr("textAlignH", "MIN"));
        verticalAlign = parseVerticalAlignment(getOriginalParameters().getStringOr("textAlignV", "MIN"));
        this.underline = getOriginalParameters().getBooleanOrFalse("underline");
    }

    private void showTextOnUiThread(AtomicBoolean sync, AtomicReference<EllipsisAnimator> ellipsisReference, Handler animationHandler, TextView targetView, SpannableString spanned)
    {
        try
        {
            // Setting the flag before removing the callback means an animator run already dequeued
            // will return without reposting.
            sync.set(true);
            if (ellipsisReference.get() != null)
                animationHandler.removeCallbacks(ellipsisReference.get());
            if(targetView != null)
            {
                targetView.setMovementMethod(LinkMovementMethod.getInstance());
                targetView.setText(spanned);
                targetView.setGravity(horizontalAlign | verticalAlign);
            }
        }
        catch(ErrorXi e) { }
    }

    private void streamText(String rawValue, AtomicReference<EllipsisAnimator> ellipsisReference, AtomicBoolean sync, TextView targetView, Handler animationHandler)
    {
        // Show a truncated preview with an animated ellipsis while the full text is formatted
        SpannableString spanned = new SpannableString(rawValue);
        // Only reached for texts longer than 500 characters, so index 500 is always in range.
        CharSequence shortSequence = spanned.subSequence(0, 500);
        String shortString = shortSequence.toString();
        int space = shortString.length();
        // Example: if the last space among the first 500 characters is at index 480, the preview
        // keeps 480 characters; with no space it keeps all 500.
        if (shortString.contains(" "))
            space = shortString.lastIndexOf(" ");
        shortString = shortString.substring(0, space);
        spanned = new SpannableString(shortString);

        ellipsisReference.set(new EllipsisAnimator(this, sync, spanned, targetView, animationHandler));
        // The first dot appears after one second; if the full text is ready sooner,
        // showTextOnUiThread cancels the animator before the preview is ever shown.
        animationHandler.postDelayed(ellipsisReference.get(), 1000);

        // Runs the same pipeline as the short path, but on the worker thread so long texts do not
        // block the caller.
        spanned = new SpannableString(rawValue);
        spanned = applyLinks(spanned, rawValue);
        spanned = applyStyle(spanned);
        spanned = applyUnderline(spanned);

        Activity activity = getActivity();
        SpannableString finalSpanned = spanned;
        activity.runOnUiThread(() -> showTextOnUiThread(sync, ellipsisReference, animationHandler, targetView, finalSpanned));
    }

    private void setTextView(TextView target, SpannableString text)
    {
        if(target != null)
        {
            target.setMovementMethod(LinkMovementMethod.getInstance());
            target.setText(text);

            target.setGravity(horizontalAlign | verticalAlign);
        }
    }

    public void showText(String rawText, TextView target)
    {
        /* Pre-processing */
        String filteredValue = this.format != null? translate(rawText) : rawText;

        if(filteredValue == null){ }
        else if (filteredValue.length() > 500)
        {
            CcmdActivity activity = getActivity();
            Handler animationHandler = activity.getMainHandler();
            // Shared by the animator and the final display; the reference is filled on the worker
            // thread before it posts the display runnable.
            AtomicBoolean sync = new AtomicBoolean(false);

            AtomicReference<EllipsisAnimator> ellipsisReference = new AtomicReference<>();
            Thread streamer = new Thread(() -> streamText(filteredValue, ellipsisReference, sync, target, animationHandler));
            streamer.start();
        }
        else
        {
            // Links go first because linkify replaces the spans entirely; style and underline are
            // then layered on top.
            SpannableString spanned = new SpannableString(filteredValue);
            spanned = applyLinks(spanned, filteredValue);
            spanned = applyStyle(spanned);
            spanned = applyUnderline(spanned);

            Activity activity = getActivity();
            SpannableString finalSpanned = spanned;
            activity.runOnUiThread(() -> setTextView(target, finalSpanned));
        }
    }

    @Override
    public View createView(CcmdActivity activity, Data message)
    {
        setActivity(activity);

        PercentLinearLayout ll = new PercentLinearLayout(getActivity(), null);
        // -1 and -2 are Android's MATCH_PARENT and WRAP_CONTENT: full width, height wrapping the
        // text.
        PercentLinearLayout.LayoutParams params = new PercentLinearLayout.LayoutParams(-1, -2);
        ll.setLayoutParams(params);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        // This TextView must stay child 0, which applyTextSize, applyTypeface and initialize read
        // back with getChildAt(0).
        TextView v = new TextView(activity);
        PercentLinearLayout.LayoutParams tv_params = new PercentLinearLayout.LayoutParams(-1, -1);
        v.setLayoutParams(tv_params);
        v.setGravity(horizontalAlign | verticalAlign);
        ll.addView(v);

        componentView = new GestureTargetView(ll, this);
        sendEvent(message);

        return componentView.getView();
    }

    @Override
    protected void applyTextSize(int sz, View v, CcmdActivity ccmdActivity)
    {
        try
        {
            // Accepts either the wrapping layout or the TextView itself; any other view is ignored
            // and ErrorXi is swallowed.
            if (v instanceof PercentLinearLayout)
                super.applyTextSize(sz, ((PercentLinearLayout) v).getChildAt(0), ccmdActivity);
            else if (v instanceof TextView)
                super.applyTextSize(sz, v, ccmdActivity);
        }
        catch(ErrorXi e)
        {

        }
    }

    @Override
    protected void applyTypeface(View v, CcmdActivity ccmdActivity)
    {
        if (v instanceof PercentLinearLayout)
            super.applyTypeface(((PercentLinearLayout) v).getChildAt(0), ccmdActivity);
        else if (v instanceof TextView)
            super.applyTypeface(v, ccmdActivity);
    }

    @Override
    public void initialize()
    {
        // Requires createView to have run, since componentView must wrap the PercentLinearLayout
        // built there.
        TextView innerTextView = (TextView) ((PercentLinearLayout) componentView.getView()).getChildAt(0);
        linkify = MarkupFormatter.Parser.containsMarkup(value);

        // Markup text is deferred until measurement so that the height and width parameters are
        // set before showText hands this element to the markup parser.
        if(!linkify) showText(value, innerTextView);
        else innerTextView.getViewTreeObserver().addOnPreDrawListener(new PreDrawSizeListener(this, innerTextView));
    }
}
