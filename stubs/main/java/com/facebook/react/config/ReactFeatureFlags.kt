/*
 * Stand-in for react-native-tvos's ReactFeatureFlags, whose artifacts are not served here: the
 * stock react-android class plus the TV fork's enableKeyDownEvents, which MainApplication sets.
 * It replaces the stock class in the build (bin/prepare drops that one).
 */
package com.facebook.react.config

object ReactFeatureFlags {
  /** Read by React Native's touch and pointer handling, as in the stock class. */
  @JvmField var dispatchPointerEvents: Boolean = false

  /** The TV fork's switch for sending key-down events to JS. */
  @JvmField var enableKeyDownEvents: Boolean = false
}
