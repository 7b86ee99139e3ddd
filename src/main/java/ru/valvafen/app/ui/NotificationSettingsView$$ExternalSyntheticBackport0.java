/*
 * Declares an empty final class with no members; nothing here runs.
 */
package ru.valvafen.app.ui;

public final class NotificationSettingsView$$ExternalSyntheticBackport0 {}
