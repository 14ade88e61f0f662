/*
 * Declares one setter per strip prop, called by the delegate with values already converted and
 * defaulted for a view of type T.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface ProgrammeStripManagerInterface<T extends View>
    extends ViewManagerWithGeneratedInterface {
  void setCells(T view, ReadableArray value);

  void setFocusBell(T view, boolean value);

  void setFocusCatchup(T view, boolean value);

  void setFocusCurrent(T view, boolean value);

  /**
   * Float setters receive NaN when the prop is null.
   */
  void setFocusLeft(T view, float value);

  void setFocusRec(T view, boolean value);

  void setFocusTime(T view, String value);

  void setFocusTitle(T view, String value);

  void setFocusWidth(T view, float value);

  /**
   * Int setters receive 0 when the prop is null, after truncation of the JavaScript number.
   */
  void setTickerHoldEnd(T view, int value);

  void setTickerHoldStart(T view, int value);

  void setTickerOn(T view, boolean value);

  void setTickerSpeed(T view, float value);
}
