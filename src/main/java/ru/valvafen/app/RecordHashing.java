/*
 * Combines an array's element-wise hash with a class's hash into one int.
 */
package ru.valvafen.app;

import java.util.Arrays;

public final class RecordHashing {
  public static int hash(Class<?> c, Object[] o) {
    return Arrays.hashCode(o) * 31 + c.hashCode();
  }
}
