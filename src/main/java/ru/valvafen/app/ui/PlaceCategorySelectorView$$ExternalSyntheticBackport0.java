/*
 * Declares an empty final class in the ui package.
 */
package ru.valvafen.app.ui;

public final class PlaceCategorySelectorView$$ExternalSyntheticBackport0 {}
