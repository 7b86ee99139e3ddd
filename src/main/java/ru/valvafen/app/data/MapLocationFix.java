/*
 * Holds a location reading in degrees with its accuracy in meters.
 */
package ru.valvafen.app.data;

public record MapLocationFix(double latitude, double longitude, double accuracyMeters) {
}
