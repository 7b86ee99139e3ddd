/*
 * Declares an empty package-private final class with no members or behavior.
 */
package ru.valvafen.app.data;

final class ApiClientSupport1 {}
