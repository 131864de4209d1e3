/*
 * Each rule is a triple of source key, expected value and target key; update re-evaluates all
 * rules in insertion order, so when two rules share a target the last one decides.
 */
package y.option;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps items of an option handler enabled or disabled depending on the values of other items.
 */
public class ConstraintManager {

  private final OptionHandler handler;
  private final List rules = new ArrayList();

  public ConstraintManager(OptionHandler handler) {
    this.handler = handler;
    // Registering makes every successful OptionHandler.set call update, keeping targets in step
    // with later value changes.
    handler.addConstraintManager(this);
  }

  /**
   * Enables the target item exactly while the source item's value equals the given value.
   */
  public void setEnabledOnValueEquals(String sourceKey, Object value, String targetKey) {
    rules.add(new Object[]{sourceKey, value, targetKey});
    update();
  }

  void update() {
    for (int i = 0; i < rules.size(); i++) {
      Object[] rule = (Object[]) rules.get(i);
      handler.setEnabled((String) rule[2], rule[1].equals(handler.get((String) rule[0])));
    }
  }
}
