/*
 * Derives equality, hash code and string form for any object from a chosen set of its fields, read
 * by reflection. A weak-keyed cache computes each class's field list once: the superclass's list
 * plus the class's own selected fields, sorted by name and made accessible. Each Value reads its
 * target's field values on first use, keeps them for its lifetime and caches their hash, so later
 * changes to the target are not seen. Two Values are equal only when their targets have the same
 * runtime class and deep-equal field values.
 */
package com.google.common.labs.reflect;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.labs.reflect.Value.Exclude;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Utility for value objects.
 * 
 * A value object is an object whose definition is based on state stored rather
 * than its inherent identity.
 * 
 * Often value objects subclass {@link ValueType}
 * 
 * Because the {@link Value} class may operate on non-final fields and caches
 * its hash code, the state of a value object must remain unchanged as long as
 * it is used in a hash or as a map key.
 */
@Exclude
public final class Value implements Serializable {

  /**
   * On a field, selects it; on a class, and through inheritance on its subclasses, selects every
   * final instance field the class declares.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.TYPE})
  @Inherited
  public @interface Include {
  }

  /**
   * On a class, gives it an empty field list, so its subclasses inherit none of its fields; on a
   * field, or on the type of a field, drops that field even if it is marked Include.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.FIELD, ElementType.TYPE})
  public @interface Exclude {
  }

  private static final long serialVersionUID = -6245485085636456222L;

  private static final Field[] NO_FIELDS = new Field[] {};

  /**
   * Name order fixes each field's array position, so hashing, equality and string output line up
   * across instances.
   */
  private static final Ordering<Member> BY_NAME = Ordering.natural().onResultOf(
      new Function<Member, String>() {
        @Override public String apply(final Member member) {
          return member.getName();
        }
      });

  private static final LoadingCache<Class<?>, Field[]> FIELDS_CACHE = CacheBuilder
      .newBuilder().weakKeys().weakValues()
      .build(new CacheLoader<Class<?>, Field[]>() {
        @Override
        public Field[] load(final Class<?> key) {
          final Field[] fields;
          if (key.isAnnotationPresent(Exclude.class)) {
            fields = NO_FIELDS;
          } else {
            final List<Field> list = Lists.newArrayList();
            final Class<?> superclass = key.getSuperclass();
            // Recurses through the cache, so each superclass list is built once and shared; Object
            // contributes nothing.
            if ((superclass != null) && (superclass != Object.class)) {
              Collections.addAll(list,
                  FIELDS_CACHE.getUnchecked(superclass));
            }
            findDeclaredIncludedFields(key, list);
            fields = list.toArray(new Field[list.size()]);
            Arrays.sort(fields, BY_NAME);
            // Lets readFieldValues read private fields without IllegalAccessException.
            AccessibleObject.setAccessible(fields, true);
          }
          return fields;
        }
      });

  private static void findDeclaredIncludedFields(final Class<?> cls,
      final List<Field> list) {
    final Field[] flds = cls.getDeclaredFields();
    final boolean includeByDefault =
        cls.getAnnotation(Include.class) != null;
    for (final Field fld : flds) {
      // A field is kept when neither it nor its type is marked Exclude, and it is either marked
      // Include or is a final instance field of an Include class.
      if (((fld.getAnnotation(Exclude.class) == null)
          && (fld.getType().getAnnotation(Exclude.class) == null))
          && ((fld.getAnnotation(Include.class) != null)
          || (includeByDefault && isFinalInstanceField(fld)))) {
        list.add(fld);
      }
    }
  }

  private static boolean isFinalInstanceField(final Field fld) {
    final int modifiers = fld.getModifiers();
    return Modifier.isFinal(modifiers) && !Modifier.isStatic(modifiers);
  }

  /**
   * Zero marks an unset cached hash, so a real zero is mapped to Integer.MIN_VALUE; otherwise it
   * would be recomputed on every call.
   */
  @VisibleForTesting static int avoidZero(int code) {
    return code == 0 ? Integer.MIN_VALUE : code;
  }

  public static int valueHashCode(Object obj) {
    return obj == null ? 0 : of(obj).hashCode();
  }

  public static String valueToString(Object obj) {
    return obj == null ? String.valueOf((Object) null) : of(obj).toString();
  }

  public static boolean valueEquals(final Object left, final Object right) {
    if (left == right) return true; // covers null
    if ((left == null) || (right == null)) return false;
    return of(left).equals(of(right));
  }

  /**
   * A ValueType reuses the Value it caches, keeping its field values and hash.
   */
  public static Value of(Object target) {
    return (target instanceof ValueType) ? ((ValueType) target).value()
        : new Value(target);
  }

  private final Object target;

  // lazily read field values of the target, cached per instance
  private transient volatile Object[] fieldValues;
  /**
   * Holds the cached field array strongly, because the cache keeps values only weakly and could
   * otherwise drop it.
   */
  private transient Object fieldsRef;

  private transient int hash;

  /**
   * Constructs a {@link Value} instance for the specified object.
   * 
   * @param target the object to build a {@link Value} instance for
   * @throws NullPointerException if the target is {@code null}
   */
  public Value(final Object target) {
    this.target = Preconditions.checkNotNull(target);
  }

  @Override public int hashCode() {
    int hc = hash;
    if (hc == 0) {
      // Concurrent first calls may both compute this, but they hash the same cached values and
      // store the same number.
      hc = avoidZero(Arrays.deepHashCode(fieldValues()));
      hash = hc;
    }
    return hc;
  }

  public boolean equals(final Value that) {
    // Matching field lists alone are not enough: targets of different classes are never equal;
    // deepEquals compares nested arrays by content.
    return this == that
        ? true
        : (target.getClass() != that.target.getClass()) ? false : Arrays
            .deepEquals(fieldValues(), that.fieldValues());
  }

  /**
   * @deprecated only equal to other {@link Value} instances; use
   *             {@link #equals(Value)} instead.
   */
  @Deprecated @Override public boolean equals(
      final Object obj) {
    // Only another Value can match; passing the wrapped target itself returns false.
    return (obj instanceof Value) ? equals((Value) obj) : false;
  }

  @Override public String toString() {
    final Class<?> type = target.getClass();
    final Field[] fields = FIELDS_CACHE.getUnchecked(type);
    final Object[] values = fieldValues();
    return membersToString(type, new AbstractList<String>() {
      @Override public String get(int i) {
        return fieldToString(fields[i], values[i]);
      }

      @Override public int size() {
        return fields.length;
      }
    });
  }

  public String toStringHidingNulls() {
    final Class<?> type = target.getClass();
    final Field[] fields = FIELDS_CACHE.getUnchecked(type);
    final Object[] values = fieldValues();
    final List<String> strings = Lists.newArrayListWithExpectedSize(fields.length);
    for (int i = 0; i < fields.length; ++i) {
      Object value = values[i];
      // Null fields are left out, so a Point whose y is null renders as Point{x=1}.
      if (value != null) strings.add(fieldToString(fields[i], value));
    }
    return membersToString(type, strings);
  }

  private static String membersToString(Class<?> type, final List<String> members) {
    // Builds the simple class name with the members joined, for example Point{x=1, y=2}.
    final StringBuilder builder = new StringBuilder(type.getSimpleName());
    builder.append('{');
    Joiner.on(", ").appendTo(builder, members);
    builder.append('}');
    return builder.toString();
  }

  private static String fieldToString(final Field field, final Object value) {
    // deepToString of a one-element array renders nested arrays; strip the brackets
    final String valueString = Arrays.deepToString(new Object[] {value});
    // For an int[] {1, 2} the array string is [[1, 2]] and the result is name=[1, 2]; a null value
    // gives name=null.
    return field.getName() + "=" + valueString.substring(1, valueString.length() - 1);
  }

  private Object[] fieldValues() {
    Object[] values = fieldValues;
    if (values == null) {
      // Double-checked locking on the volatile field reads the target's fields at most once per
      // Value.
      synchronized (this) {
        values = fieldValues;
        if (values == null) {
          values = readFieldValues(target);
          fieldValues = values;
        }
      }
    }
    return values;
  }

  private Object[] readFieldValues(final Object obj) {
    final Field[] fields = FIELDS_CACHE.getUnchecked(obj.getClass());
    fieldsRef = fields;
    final Object[] result = new Object[fields.length];
    try {
      for (int i = 0; i < result.length; ++i) {
        result[i] = fields[i].get(obj);
      }
    } catch (final IllegalAccessException e) {
      // Wraps the checked exception; setAccessible on the cached fields is meant to prevent it.
      throw new RuntimeException(e);
    }
    return result;
  }
}
