/*
 * Pairs a start and a finish MapPoint for one event.
 */
package ru.valvafen.app.data;

public record EventLocations(MapPoint start, MapPoint finish) {}
