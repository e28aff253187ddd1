/*
 * Integer order values; ITEM and META sit 10 above their _L bases, which gives 1010 and 2010.
 */
package cse.config.server;

public final class DispatchOrder {
  private DispatchOrder() {
  }

  public static final int ITEM_L = 1000;

  public static final int ITEM = ITEM_L + 10;

  public static final int META_L = 2000;

  public static final int META = META_L + 10;

  public static final int MEMBER = 3000;

  public static final int HEALTH = 4000;

  public static final int CLEAN_UP = 5000;
}
