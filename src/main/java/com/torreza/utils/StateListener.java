package com.torreza.utils;

/**
 * Receives changes of the mobile data state.
 */

public interface StateListener {
  /**
   * enable is true when mobile data reads as on, that is, state 1.
   */
  void onStateChanged(boolean enable);
}
