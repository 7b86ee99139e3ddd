/*
 * Parses a count from text, turning every failure into an IllegalArgumentException whose message
 * starts with the caller's label.
 */
package ru.valvafen.app.data;

public final class EventCapacityRules {

  private EventCapacityRules() {
  }

  // Capacities are whole numbers from 1 to 100000.
  public static int parseCount(String text, String label) {
    try {
      var value = Integer.parseInt(text);
      if (value < 1 || value > AppConfig.Events.MAX_PARTICIPANTS) {
        // This exception is not a NumberFormatException, so the catch below lets it pass
        // unchanged.
        throw new IllegalArgumentException(label + ": допустимо от 1 до 100000");
      }
      return value;
    } catch (NumberFormatException exception) {
      throw new IllegalArgumentException(label + ": укажите целое число", exception);
    }
  }
}
