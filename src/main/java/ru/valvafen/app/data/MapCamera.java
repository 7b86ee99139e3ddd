/*
 * Holds a map camera as a projected center point plus a float zoom level.
 */
package ru.valvafen.app.data;

public record MapCamera(double centerX, double centerY, float zoom) {
}
