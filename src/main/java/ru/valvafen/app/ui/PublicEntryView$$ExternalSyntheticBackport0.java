/*
 * Declares an empty final class in the ui package; it has no members.
 */
package ru.valvafen.app.ui;

public final class PublicEntryView$$ExternalSyntheticBackport0 {
}
