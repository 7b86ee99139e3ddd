package ru.valvafen.app.data;

/**
 * Editable profile values; birthday and gender are null when unset.
 */
public record ProfileFields(String name, String bio, String birthday, String gender) {}
