/*
 * Declares an empty final class with no members.
 */
package ru.valvafen.app.ui;

public final class SavedEntriesView$$ExternalSyntheticBackport0 {}
