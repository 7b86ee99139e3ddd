package ru.valvafen.app.data;

/**
 * A circle hidden on shared tracks. Values are not checked here; PrivacyZoneGeometry and
 * PrivacySettingsMapper validate them.
 */
public record PrivacyZone(double latitude, double longitude, double radiusMeters) {
}
