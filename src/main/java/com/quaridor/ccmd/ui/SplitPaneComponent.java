/*
 * Turns a touch-dragged divider view into a resizer for the sibling panes directly before and
 * after it in its parent. The first touch caches both siblings, measures the gap between them and
 * the parent's height, and clears their percentage heights so pixel sizes can take over.
 * ACTION_DOWN records how far the finger sits from the previous pane's edge. Each ACTION_MOVE
 * subtracts that offset from the raw coordinate to get the new size for the previous pane. Because
 * getOrientation here returns vertical, moves go through resizeHeight.
 */
package com.quaridor.ccmd.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.action2.Data;
import app.fonts.ScrollGuardException;

public class SplitPaneComponent extends ImageField implements View.OnTouchListener {
	private static final String TAG = SplitPaneComponent.class.getName();

	private View previousView;
	private View nextView;
	private View rootView;
	private float touchOffset;
	/**
	 * Parent height not covered by the two panes, measured on first touch and subtracted when
	 * sizing the next pane.
	 */
	private int splitOffset;
	private float touchDownY;
	private float touchDownX;
	private long touchDownTime;
	private boolean dragging;

	SplitPaneComponent(Data parameters, BaseElement parent) {
		super(parameters, parent);
	}

	/**
	 * Clamps the request to the range from zero to the height of the view two levels above the
	 * divider minus the divider's own height. For example, an outer height of 1000 and a divider
	 * of 20 cap a request of 1200 at 980.
	 */
	private boolean resizeHeight(int height) {
		height = Math.max(0, height);
		LinearLayout.LayoutParams previousParams;
		LinearLayout.LayoutParams nextParams;
		ViewGroup parent = (ViewGroup)rootView.getParent().getParent();
		int maxHeight = parent.getMeasuredHeight() - rootView.getMeasuredHeight();
		height = Math.min(height, maxHeight);
		previousParams = (PercentLinearLayout.LayoutParams)previousView.getLayoutParams();
		nextParams = (PercentLinearLayout.LayoutParams)nextView.getLayoutParams();

		// Once the next pane has collapsed, growth is refused and false is returned; shrinking
		// still goes through.
		if (nextView.getMeasuredHeight() < 1 && height > previousParams.height) {
			return false;
		}

		// A height of zero leaves both panes' params untouched but still reports success.
		if (height > 0) {
			previousParams.height = height;
			nextParams.height = parent.getMeasuredHeight() - height - splitOffset;
			previousView.setLayoutParams(previousParams);
		}

		return true;
	}

	/**
	 * Horizontal counterpart: gives the previous pane a fixed width with no weight, and gives the
	 * next pane weight 1 so it fills what remains.
	 */
	private boolean resizeWidth(int width) {
		width = Math.max(0, width);
		LinearLayout.LayoutParams previousParams = (PercentLinearLayout.LayoutParams) previousView.getLayoutParams();

		if (nextView.getMeasuredWidth() < 1 && width > previousParams.width) {
			return false;
		}

		if (width >= 0) {
			previousParams.width = width;
			previousParams.weight = 0.f;
		}

		resetNextWeight();
		previousView.setLayoutParams(previousParams);
		return true;
	}

	private void resetNextWeight() {
		PercentLinearLayout.LayoutParams nextPercentParams = (PercentLinearLayout.LayoutParams)nextView.getLayoutParams();
		nextPercentParams.weight = 1.f;
		nextView.setLayoutParams(nextPercentParams);
	}

	public int getPreviousSize() {
		try {
			if (getOrientation() == LinearLayout.VERTICAL) {
				return previousView.getMeasuredHeight();
			} else {
				return previousView.getMeasuredWidth();
			}
		} catch (ScrollGuardException e) {
			return 0;
		}
	}

	@Override
	public View createView(CcmdActivity parent, Data data) {
		rootView = super.createView(parent, data);
		rootView.setOnTouchListener(this);
		return rootView;
	}

	/**
	 * Consuming ACTION_DOWN by returning true is what lets this view receive the rest of the
	 * drag's events.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On first touch, look up the panes on either side of this divider
		if (previousView == null) {
			ViewGroup parent = (ViewGroup) v.getParent();
			// Assumes the divider sits between two siblings, one at index minus one and one at
			// index plus one.
			previousView = parent.getChildAt(parent.indexOfChild(v) - 1);
			nextView =     parent.getChildAt(parent.indexOfChild(v) + 1);

			int parentHeight = parent.getMeasuredHeight();
			int previousSize = previousView.getMeasuredHeight();
			int nextSize = parentHeight - previousSize;
			// Example: parent 1000, previous 400, next measured 580 gives nextSize 600 and
			// splitOffset 20.
			splitOffset = nextSize - nextView.getMeasuredHeight();
			ViewGroup.LayoutParams previousLayoutParams = previousView.getLayoutParams();
			((PercentLinearLayout.LayoutParams)previousLayoutParams).getPercentLayoutInfo().heightPercent = -1.f;
			PercentLinearLayout.LayoutParams nextLayoutParams = (PercentLinearLayout.LayoutParams)nextView.getLayoutParams();
			nextLayoutParams.getPercentLayoutInfo().heightPercent = -1.f;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			dragging = true;
			touchDownTime = SystemClock.elapsedRealtime();
			touchDownX = event.getX();
			touchDownY = event.getY();

			if (getOrientation() == LinearLayout.VERTICAL) {
				// Example: rawY 700 with previous height 400 gives offset 300, so a move to 750
				// requests height 450.
				touchOffset = event.getRawY() - getPreviousSize();
			} else {
				touchOffset = event.getRawX() - getPreviousSize();
			}

			return true;
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			if (getOrientation() == LinearLayout.VERTICAL) {
				resizeHeight((int) (event.getRawY() - touchOffset));
			} else {
				resizeWidth((int) (event.getRawX() - touchOffset));
			}
		}

		return false;
	}

	public int getOrientation() {
		return LinearLayout.VERTICAL;
	}

}
