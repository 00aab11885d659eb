/*
 * Checks value equality in two ways. ValueType subclasses compare, hash and print their fields,
 * and they compare array contents rather than array identity. The static Value helpers do the same
 * for plain objects, but only over the fields marked @Value.Include.
 */
package com.google.common.labs.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValueTest {
  static class Point extends ValueType {
    final int x;
    final int[] ys;
    /**
     * Marked excluded, so a different note changes neither equality, the hash code nor the string
     * form.
     */
    @Value.Exclude final String note;

    Point(int x, int[] ys, String note) {
      this.x = x;
      this.ys = ys;
      this.note = note;
    }
  }

  static class OtherPoint extends ValueType {
    final int x;
    final int[] ys;

    OtherPoint(int x, int[] ys) {
      this.x = x;
      this.ys = ys;
    }
  }

  static class Plain {
    /**
     * In a plain class only this marked field takes part; ignored may differ freely.
     */
    @Value.Include final int counted;
    final int ignored;

    Plain(int counted, int ignored) {
      this.counted = counted;
      this.ignored = ignored;
    }
  }

  @Test
  public void valueTypesCompareTheirIncludedFieldsWithinOneClass() {
    Point point = new Point(1, new int[] {2, 3}, "a");

    assertEquals(point, new Point(1, new int[] {2, 3}, "b"));
    assertEquals(point.hashCode(), new Point(1, new int[] {2, 3}, "b").hashCode());
    assertNotEquals(point, new Point(1, new int[] {2, 4}, "a"));
    // Equal field values in a different class are still not equal.
    assertNotEquals(point, new OtherPoint(1, new int[] {2, 3}));
    assertEquals("Point{x=1, ys=[2, 3]}", point.toString());
  }

  @Test
  public void plainObjectsCompareOnlyIncludedFields() {
    assertTrue(Value.valueEquals(new Plain(1, 2), new Plain(1, 3)));
    assertFalse(Value.valueEquals(new Plain(1, 2), new Plain(2, 2)));
    assertFalse(Value.valueEquals(new Plain(1, 2), null));
    assertEquals("Plain{counted=1}", Value.valueToString(new Plain(1, 2)));
    // Zero maps to Integer.MIN_VALUE.
    assertEquals(Integer.MIN_VALUE, Value.avoidZero(0));
  }
}
