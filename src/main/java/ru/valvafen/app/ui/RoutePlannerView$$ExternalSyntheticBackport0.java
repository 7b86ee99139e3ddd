/*
 * Declares an empty final class that has no fields and no methods.
 */
package ru.valvafen.app.ui;

public final class RoutePlannerView$$ExternalSyntheticBackport0 {}
