/*
 * Immutable route chosen for recording, with its points kept as JSON text.
 */
package ru.valvafen.app.recording;

public record RecordingPlan(String routeId, String title, String sport, int version, String pointsJson) {
}
