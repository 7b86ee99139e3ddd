/*
 * Hashes an object array and a class together: array content hash times 31, plus class hash.
 */
package ru.valvafen.app.data;

import java.util.Arrays;

final 
class ApiClientSessionHashCode {
    public static int combine(Class<?> clazz,Object[] object) {
        return Arrays.hashCode(object) * 31 + clazz.hashCode();
    }
}
