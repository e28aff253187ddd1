package cse.common.health;

import java.util.ArrayList;
import java.util.List;

/**
 * all health item operation
 *
 */
public class HealthItemMgr {
  private static final List<HealthItem> HealthItems = new ArrayList<>();

  private HealthItemMgr() {
  }

  public static void register(HealthItem item) {
    HealthItems.add(item);
  }

  public static List<HealthItem> items() {
    return HealthItems;
  }
}
