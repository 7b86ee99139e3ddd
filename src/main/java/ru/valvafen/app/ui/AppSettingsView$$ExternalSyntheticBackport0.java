package ru.valvafen.app.ui;

/**
 * Declares an empty final class with no members or behaviour.
 */
public final class AppSettingsView$$ExternalSyntheticBackport0 {
}
