/*
 * Immutable record of one account's privacy options, read and written by PrivacySettingsMapper.
 */
package ru.valvafen.app.data;

import java.util.List;

public record PrivacySettings(
        String activityAudience,
        double hideEndpointsMeters,
        List<PrivacyZone> privacyZones,
        boolean showProfileCity,
        boolean showProfileBio) {}
