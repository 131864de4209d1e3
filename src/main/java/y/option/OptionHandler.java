/*
 * Keeps one Item per key in a hash map, so adding under an existing key replaces that item. The
 * typed getters cast the stored value, so getInt on a bool item throws ClassCastException, and a
 * lookup of an unknown key throws NullPointerException. After each accepted set, every registered
 * ConstraintManager reruns its rules.
 */
package y.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named set of option items, each with a key and a value: enum items (one of given values),
 * bool items and int items (within a range). An item can be disabled, which marks it as not
 * editable for now; its value can still be read.
 */
public class OptionHandler {

  private final String name;
  private final Map items = new HashMap();
  private final List managers = new ArrayList();

  public OptionHandler(String name) {
    this.name = name;
  }

  /**
   * Adds an item whose value is one of the given values, at first the one at the given index.
   */
  public void addEnum(String key, Object[] values, int defaultIndex) {
    // Only the value at defaultIndex is kept, not the array; an index outside the array throws
    // ArrayIndexOutOfBoundsException.
    items.put(key, new Item(values[defaultIndex]));
  }

  public void addBool(String key, boolean value) {
    items.put(key, new Item(Boolean.valueOf(value)));
  }

  /**
   * Adds an int item whose values range from min to max, both included.
   */
  public void addInt(String key, int value, int min, int max) {
    Item item = new Item(new Integer(value));
    item.min = min;
    item.max = max;
    items.put(key, item);
  }

  /**
   * Returns the value of the item as a string; for an enum item, its selected value.
   */
  public String getString(String key) {
    return String.valueOf(get(key));
  }

  public boolean getBool(String key) {
    return ((Boolean) get(key)).booleanValue();
  }

  public int getInt(String key) {
    return ((Integer) get(key)).intValue();
  }

  /**
   * Sets the value of the item: a Boolean for a bool item, an Integer for an int item, one of
   * the values for an enum item. An int outside the item's range is not taken.
   */
  public void set(String key, Object value) {
    Item item = (Item) items.get(key);
    // For an item added with range 1 to 10, set(key, new Integer(11)) returns here: the old value
    // stays and no manager runs.
    if (value instanceof Integer) {
      int i = ((Integer) value).intValue();
      if (i < item.min || i > item.max) {
        return;
      }
    }
    item.value = value;
    // Every manager reruns all its rules, so one change can enable or disable items across the
    // handler.
    for (int i = 0; i < managers.size(); i++) {
      ((ConstraintManager) managers.get(i)).update();
    }
  }

  /**
   * Returns whether the item may be edited now.
   */
  public boolean isEnabled(String key) {
    return ((Item) items.get(key)).enabled;
  }

  Object get(String key) {
    return ((Item) items.get(key)).value;
  }

  void setEnabled(String key, boolean enabled) {
    ((Item) items.get(key)).enabled = enabled;
  }

  void addConstraintManager(ConstraintManager cm) {
    managers.add(cm);
  }

  /**
   * The min and max fields are set only by addInt; every item starts enabled.
   */
  static class Item {
    Object value;
    int min;
    int max;
    boolean enabled = true;

    Item(Object value) {
      this.value = value;
    }
  }
}
