/*
 * Formats values as SimpleName[name=value, ...], pairing each semicolon-separated name with the
 * array element at the same index. An empty names string yields SimpleName[].
 */
package ru.valvafen.app.data;

final 
class ApiClientSessionToString {
    public static String format(Object[] object,Class<?> clazz, String names) {
        String[] fields = names.length() == 0 ? new String[0] : names.split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(clazz.getSimpleName()).append("[");
        for (int index = 0; index < fields.length; index++) {
            builder.append(fields[index]).append("=").append(object[index]);
            if (index != fields.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
