package com.melvovex.trexa.common;

/**
 * Interface callback for login action.
 */
public interface LoginListener {

  /**
   * Call when login action complete from ui.
   */
  void onLogin();

  /**
   * Call when user canceled login.
   */
  void onCancel();
}
