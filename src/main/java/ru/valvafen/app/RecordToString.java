/*
 * Builds a text form such as Point[x=1, y=2] from a class's simple name, a value array and
 * semicolon-separated field names.
 */
package ru.valvafen.app;

public final class RecordToString {
  public static String describe(Object[] o, Class<?> c, String names) {
    // An empty names string yields Point[]; otherwise o needs at least as many entries as there
    // are names.
    String[] recordNames = names.length() == 0 ? new String[0] : names.split(";");
    StringBuilder sb = new StringBuilder();
    sb.append(c.getSimpleName()).append("[");
    for (int i = 0; i < recordNames.length; i++) {
      sb.append(recordNames[i]).append("=").append(o[i]);
      if (i != recordNames.length - 1) {
        sb.append(", ");
      }
    }
    sb.append("]");
    return sb.toString();
  }
}
