/*
 * Re-applies the element's border whenever its view is laid out, recording the measured height as
 * the element's fixed height first and passing that height to applyBorderStyle as the size to
 * resolve lengths against.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import widget.ElementException;

class LayoutChangeListener implements View.OnLayoutChangeListener {

   final BaseElement element;

   LayoutChangeListener( BaseElement element ) {

      this.element = element;

   }

   @Override
   public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom ) {

      // The height is stored before styling, so getMeasuredHeight returns it even while the view
      // reports 0.
      int height = v.getMeasuredHeight();
      element.setFixedHeight( height );
      try {
         element.applyBorderStyle( height, v );
      } catch ( ElementException e ) {
      }
   }

}
