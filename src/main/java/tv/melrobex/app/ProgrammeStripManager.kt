/*
 * Exposes ProgrammeStripView to React Native as the native component "ProgrammeStrip". React
 * Native asks getDelegate for the delegate, which sends each incoming prop to the matching setter
 * here. Each setter forwards its value to the view. Focus props and ticker props each arrive
 * separately, so every setter passes only the single named argument for its own prop.
 */
package tv.melrobex.app

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.ProgrammeStripManagerDelegate
import com.facebook.react.viewmanagers.ProgrammeStripManagerInterface

@ReactModule(name = ProgrammeStripManager.NAME)
class ProgrammeStripManager : SimpleViewManager<ProgrammeStripView>(), ProgrammeStripManagerInterface<ProgrammeStripView> {
  /**
   * Built with this manager so that props it receives are dispatched back to the setters below.
   */
  private val delegate = ProgrammeStripManagerDelegate<ProgrammeStripView, ProgrammeStripManager>(this)

  override fun getDelegate(): ViewManagerDelegate<ProgrammeStripView> = delegate

  override fun getName(): String = NAME

  /**
   * Each component instance gets its own view, built on the themed context React Native supplies.
   */
  override fun createViewInstance(context: ThemedReactContext): ProgrammeStripView =
    ProgrammeStripView(context)

  @ReactProp(name = "cells")
  override fun setCells(view: ProgrammeStripView, value: ReadableArray?) = view.setCells(value)

  @ReactProp(name = "focusLeft")
  override fun setFocusLeft(view: ProgrammeStripView, value: Float) = view.setFocus(left = value)

  @ReactProp(name = "focusWidth")
  override fun setFocusWidth(view: ProgrammeStripView, value: Float) = view.setFocus(width = value)

  @ReactProp(name = "focusTitle")
  override fun setFocusTitle(view: ProgrammeStripView, value: String?) = view.setFocus(title = value ?: "")

  @ReactProp(name = "focusTime")
  override fun setFocusTime(view: ProgrammeStripView, value: String?) = view.setFocus(time = value ?: "")

  @ReactProp(name = "focusRec")
  override fun setFocusRec(view: ProgrammeStripView, value: Boolean) = view.setFocusRec(value)

  @ReactProp(name = "focusBell")
  override fun setFocusBell(view: ProgrammeStripView, value: Boolean) = view.setFocusBell(value)

  @ReactProp(name = "focusCatchup")
  override fun setFocusCatchup(view: ProgrammeStripView, value: Boolean) = view.setFocusCatchup(value)

  /**
   * Unlike the other focus props, this one calls setCurrent rather than a setFocus-named method.
   */
  @ReactProp(name = "focusCurrent")
  override fun setFocusCurrent(view: ProgrammeStripView, value: Boolean) = view.setCurrent(value)

  /**
   * The ticker props all go through setTicker, one named argument per call: on as a Boolean, speed
   * as a Float, and the two hold values as Int.
   */
  @ReactProp(name = "tickerOn")
  override fun setTickerOn(view: ProgrammeStripView, value: Boolean) = view.setTicker(on = value)

  @ReactProp(name = "tickerSpeed")
  override fun setTickerSpeed(view: ProgrammeStripView, value: Float) = view.setTicker(speed = value)

  @ReactProp(name = "tickerHoldStart")
  override fun setTickerHoldStart(view: ProgrammeStripView, value: Int) = view.setTicker(holdStart = value)

  @ReactProp(name = "tickerHoldEnd")
  override fun setTickerHoldEnd(view: ProgrammeStripView, value: Int) = view.setTicker(holdEnd = value)

  companion object {
    // Used by both the @ReactModule annotation and getName, so the registered module name and the
    // component name cannot drift apart.
    const val NAME = "ProgrammeStrip"
  }
}
