package com.google.common.labs.reflect;

/**
 * Base class for value objects whose {@link #equals}, {@link #hashCode} and
 * {@link #toString} are derived from their included fields through
 * {@link Value}.
 * 
 * Note: This is a value object. Don't modify any fields of this class! Instead,
 * make a new instance of it with the fields in question changed.
 */
@Value.Include public abstract class ValueType {
  /**
   * Unsynchronized lazy cache: a race can build two Value instances for this object, and both
   * compare and hash the same.
   */
  private transient Value value;

  Value value() {
    Value cached = value;
    if (cached == null) {
      cached = new Value(this);
      value = cached;
    }
    return cached;
  }

  /**
   * Equal only to another ValueType; Value.equals also requires the same concrete class.
   */
  @Override public boolean equals(final Object obj) {
    return (obj instanceof ValueType)
        ? value().equals(((ValueType) obj).value())
        : false;
  }

  @Override public int hashCode() {
    return value().hashCode();
  }

  @Override public String toString() {
    return value().toString();
  }
}
