package ru.valvafen.app.data;

/**
 * Pairs edited profile fields with the fields they started from, under a revision id.
 */
public record ProfileFieldDraft(String revision, ProfileFields source, ProfileFields fields) {}
