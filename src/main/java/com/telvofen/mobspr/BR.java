package com.telvofen.mobspr;

/**
 * A facade for all public bindings that are assigned from generated data binding classes.
 */
@SuppressWarnings("ALL")
public class BR {
  /**
   * Zero is the id data binding uses to refer to every bindable property.
   */
  public static final int _all = 0;
}
