/*
 * Turns a stored timestamp string into a short Russian label showing day, abbreviated month and
 * time in the given zone.
 */
package ru.valvafen.app.data;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class EntryDateFormatter {

  private static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
  private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("d MMM \u00b7 HH:mm", Locale.forLanguageTag("ru"));

  private EntryDateFormatter() {
  }

  public static String format(String value, String timeZone) {
    ZonedDateTime date;
    // ISO values carry their own zone; SQL timestamps are read as UTC.
    if (value.contains("T")) {
      date = ZonedDateTime.parse(value);
    } else {
      // Text without 'T' must match yyyy-MM-dd HH:mm:ss exactly, or a DateTimeParseException
      // reaches the caller.
      date = LocalDateTime.parse(value, SQL).atZone(ZoneOffset.UTC);
    }
    // ZoneId.of throws for an unknown zone id; the instant is kept and only the wall-clock time
    // shifts.
    return date.withZoneSameInstant(ZoneId.of(timeZone)).format(DISPLAY);
  }
}
