/*
 * Immutable pair of theme and units, built by AppSettingsStore.read.
 */
package ru.valvafen.app.data;

public record AppSettings(AppTheme theme, MeasurementSystem units) { }
