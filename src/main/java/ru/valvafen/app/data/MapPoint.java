/*
 * Holds a route point with a time in seconds and a segment number.
 */
package ru.valvafen.app.data;

public record MapPoint(double latitude, double longitude, double timeSeconds, int segment) {
}
