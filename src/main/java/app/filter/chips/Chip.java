/*
 * Models a filter chip with a label, optional color and subtitle, an available flag and child
 * chips, plus two abstract hooks that map a query to the query the chip yields. transform and
 * matches pick the hook from the flag, and a null result means the chip does not apply.
 */
package app.filter.chips;

import app.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Chip {

  /**
   * False marks the chip as selected; the adapter counts such chips and draws them closeable.
   */
  public boolean available;
  public String label;
  public final String color;
  public final String subtitle;

  /**
   * Filled only through addChildren; the adapter drops these from its list when this chip is
   * toggled or removed.
   */
  public final List<Chip> children;

  public Chip(boolean available, String label, String color) {
    this(available, label, color, null);
  }

  public Chip(boolean available, String label, String color, String subtitle) {
    this.available = available;
    this.label = label;
    this.color = color;
    this.subtitle = subtitle;

    children = new ArrayList<>();
  }

  public abstract Query transformSelected(Query query);

  public abstract Query transformAvailable(Query query);

  public void addChildren(Collection<? extends Chip> children) {
    this.children.addAll(children);
  }

  public Query transform(Query query) {
    if (available) {
      return transformSelected(query);
    } else {
      // Selected chip: each selected child refines the result in turn, a child returning null
      // leaves it unchanged, and a null result here skips the children.
      Query result = transformAvailable(query);
      if (result != null) {
        for (Chip chip : children) {
          if (!chip.isAvailable()) {
            Query transformed = chip.transformAvailable(result);
            if (transformed != null) {
              result = transformed;
            }
          }
        }
      }

      return result;
    }
  }

  public List<Chip> getChildren() {
    return children;
  }

  public String getColor() {
    return color;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getLabel() {
    return label;
  }

  public boolean hasSubtitle() {
    return subtitle != null && !subtitle.isEmpty();
  }

  public boolean isAvailable() {
    return available;
  }

  public boolean matches(Query query) {
    return (available && transformSelected(query) != null)
      || (!available && transformAvailable(query) != null);
  }

  public void setAvailable(boolean available) {
    this.available = available;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public abstract String toQueryString();
}
