/*
 * Reasons a recording plan is refused, each carrying the lowercase string code returned by
 * getCode.
 */
package ru.valvafen.app.recording;

public enum RecordingPlanRejection {
    ROUTE_UNAVAILABLE("route_unavailable"),
    ROUTE_VERSION_CHANGED("route_version_changed");

    private final String code;

    RecordingPlanRejection(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
