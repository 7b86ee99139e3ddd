/*
 * Holds one nearby place that passed filtering, with its distance in meters.
 */
package ru.valvafen.app.data;

public record NearbyPlaceCandidate(String id, String title, double distanceMeters) {}
