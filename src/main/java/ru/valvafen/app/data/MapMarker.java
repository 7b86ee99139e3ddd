/*
 * Holds a labelled, coloured map marker with an id and coordinates.
 */
package ru.valvafen.app.data;

public record MapMarker(String id, double latitude, double longitude, String label, int color) {
}
