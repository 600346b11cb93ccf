/*
 * One-shot pre-draw hook that sizes a CircleProgressView as a square of the smaller parent side,
 * derives its border width through the owner's Binding, and recomputes its layout.
 */
package app.fonts;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener
{
	final CircleProgressView owner;

	PreDrawListener(CircleProgressView owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean onPreDraw()
	{
		// Removed first so it runs only once.
		this.owner.getViewTreeObserver().removeOnPreDrawListener(this);

		ViewGroup parent = (ViewGroup)this.owner.getParent();
		int minValue = Math.min(parent.getMeasuredHeight(), ((ViewGroup)this.owner.getParent()).getMeasuredWidth());

		this.owner.height = minValue;
		this.owner.width = minValue;

		this.owner.borderWidth = this.owner.sizeProvider.resolve(minValue);

		this.owner.updateLayout();

		// Returning true lets the current draw pass proceed.
		return true;
	}
}
