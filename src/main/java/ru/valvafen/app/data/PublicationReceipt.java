package ru.valvafen.app.data;

/**
 * The server's answer to a publication: whether it was accepted, plus the entry's id, kind and
 * JSON.
 */
public record PublicationReceipt(
    boolean accepted,
    String entryId,
    String kind,
    String entryJson
) {}
