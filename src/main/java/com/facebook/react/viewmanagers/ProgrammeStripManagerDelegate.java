/*
 * Routes React Native prop updates for a programme strip view to typed setters on the view
 * manager. Each known prop name converts the bridge value to the setter's type. Numbers arrive as
 * Double and are narrowed to float or int. Booleans, strings and the cells array are cast
 * directly. A null value becomes a per-type default, and unknown names fall through to the base
 * delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class ProgrammeStripManagerDelegate<
    T extends View,
    U extends BaseViewManager<T, ? extends LayoutShadowNode> & ProgrammeStripManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public ProgrammeStripManagerDelegate(U viewManager) {
    super(viewManager);
  }

  @Override
  public void setProperty(T view, String propName, Object value) {
    switch (propName) {
      case "cells":
        mViewManager.setCells(view, (ReadableArray) value);
        break;
      case "focusBell":
        // A null boolean prop, such as a cleared value, becomes false rather than failing the
        // unboxing cast.
        mViewManager.setFocusBell(view, value == null ? false : (boolean) value);
        break;
      case "focusCatchup":
        mViewManager.setFocusCatchup(view, value == null ? false : (boolean) value);
        break;
      case "focusCurrent":
        mViewManager.setFocusCurrent(view, value == null ? false : (boolean) value);
        break;
      case "focusLeft":
        // A null float prop passes NaN, so the manager can tell an unset position or width from a
        // real zero.
        mViewManager.setFocusLeft(view, value == null ? Float.NaN : ((Double) value).floatValue());
        break;
      case "focusRec":
        mViewManager.setFocusRec(view, value == null ? false : (boolean) value);
        break;
      case "focusTime":
        mViewManager.setFocusTime(view, value == null ? null : (String) value);
        break;
      case "focusTitle":
        mViewManager.setFocusTitle(view, value == null ? null : (String) value);
        break;
      case "focusWidth":
        mViewManager.setFocusWidth(view, value == null ? Float.NaN : ((Double) value).floatValue());
        break;
      case "tickerHoldEnd":
        // intValue truncates toward zero, so a hold of 2.9 becomes 2 and -2.9 becomes -2; null
        // becomes 0.
        mViewManager.setTickerHoldEnd(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "tickerHoldStart":
        mViewManager.setTickerHoldStart(view, value == null ? 0 : ((Double) value).intValue());
        break;
      case "tickerOn":
        mViewManager.setTickerOn(view, value == null ? false : (boolean) value);
        break;
      case "tickerSpeed":
        mViewManager.setTickerSpeed(view, value == null ? Float.NaN : ((Double) value).floatValue());
        break;
      // Any prop not listed here is handled by the base delegate.
      default:
        super.setProperty(view, propName, value);
    }
  }
}
