/*
 * ARGB colors for one appearance; dark tells the resolve methods to remap colors.
 */
package ru.valvafen.app.data;

public record AppearancePalette(
        boolean dark,
        int ink,
        int muted,
        int paper,
        int surface,
        int tint,
        int border
) {
}
