/*
 * Runs the size-dependent styling of a view once, on its first pre-draw pass. It records the
 * measured width and height on the element, adjusts a gradient background's radius, then hands off
 * to the border and text-size steps.
 */
package com.quaridor.ccmd.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewTreeObserver;

class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {

	final BaseElement element;
	final View component;

	PreDrawListener(BaseElement element, View view) {

		this.element = element;
		component = view;

	}

	@Override
	public boolean onPreDraw() {
		// The listener removes itself first, so the work below runs only on the first frame, not
		// on every redraw.
		component.getViewTreeObserver().removeOnPreDrawListener( this );

		int height = component.getMeasuredHeight();
		int width = component.getMeasuredWidth();
		element.setFixedWidth( width );
		element.setFixedHeight( height );

		if ( component.getBackground() instanceof GradientDrawable ) {

			GradientDrawable d = ( (GradientDrawable) component.getBackground() );
			int shape_width = width;

			// The radius is half the shorter side, so a 300×120 view gets a gradient radius of 60.
			if ( height < shape_width ) {

				shape_width = height;
			}

			d.setGradientRadius( shape_width / 2 );
		}

		// The height is passed as the size. When it is 0, border styling waits for a layout
		// change; otherwise it is applied now. Returning true lets the frame draw.
		element.setupLayoutListener( height, component );
		element.applyTextSize( width, component, element.getActivity() );
		return true;
	}

}
