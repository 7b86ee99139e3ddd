package ru.valvafen.app.data;

/**
 * One publication try: the normalized payload, its attempt number, and whether an earlier try was
 * still unresolved.
 */
public record PublicationAttempt(String payload, int number, boolean uncertainBefore) {}
