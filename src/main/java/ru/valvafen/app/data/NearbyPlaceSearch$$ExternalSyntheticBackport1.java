/*
 * Declares an empty final class with no fields or methods.
 */
package ru.valvafen.app.data;

public final class NearbyPlaceSearch$$ExternalSyntheticBackport1 {}
