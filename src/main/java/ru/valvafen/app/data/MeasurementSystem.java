/*
 * Lists two measurement systems: metric and imperial.
 */
package ru.valvafen.app.data;

public enum MeasurementSystem {
    METRIC,
    IMPERIAL
}
