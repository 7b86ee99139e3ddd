/*
 * A latitude and longitude box given by four edges.
 */
package ru.valvafen.app.data;

public record GeoBounds(double south, double north, double west, double east) {}
