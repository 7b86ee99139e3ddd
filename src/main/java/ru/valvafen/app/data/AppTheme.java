/*
 * Theme choices; SYSTEM follows the device night mode in AppPalettes.select.
 */
package ru.valvafen.app.data;

public enum AppTheme {
    SYSTEM,
    LIGHT,
    DARK
}
