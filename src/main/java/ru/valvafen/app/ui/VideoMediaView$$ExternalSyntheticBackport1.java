/*
 * Declares an empty final class with no members or behaviour.
 */
package ru.valvafen.app.ui;

public final class VideoMediaView$$ExternalSyntheticBackport1 {}
