/*
 * Declares an empty final class with no fields or methods.
 */
package ru.valvafen.app;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
