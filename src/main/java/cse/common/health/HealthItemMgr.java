/*
 * Keeps one static list of health items that HealthCheckerImpl polls; items returns that live
 * list, and duplicate registrations are kept.
 */
package cse.common.health;

import java.util.ArrayList;
import java.util.List;

/**
 * all health item operation
 *
 */
public class HealthItemMgr {
  private static final List<HealthItem> HEALTH_ITEMS = new ArrayList<>();

  private HealthItemMgr() {
  }

  public static void register(HealthItem item) {
    HEALTH_ITEMS.add(item);
  }

  public static List<HealthItem> items() {
    return HEALTH_ITEMS;
  }
}
