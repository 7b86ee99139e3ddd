/*
 * Converts a pace between whole seconds per kilometre and "m:ss" text. For example, 330 formats as
 * "5:30", and "5:30" parses back to 330.
 */
package ru.valvafen.app.data;

import java.util.Locale;

public final class TrainingPace {
    private TrainingPace() {
    }

    public static String formatSeconds(int secondsPerKilometre) {
        if (secondsPerKilometre < 0) {
            throw new IllegalArgumentException("Темп не может быть отрицательным");
        }
        // Minutes are not padded and seconds always take two digits, for example 605 gives
        // "10:05".
        return String.format(
                Locale.ROOT,
                "%d:%02d",
                secondsPerKilometre / 60,
                secondsPerKilometre % 60
        );
    }

    public static int parseSeconds(String text) {
        // Limit -1 keeps empty trailing parts, so "5:" splits in two and then fails the seconds
        // pattern.
        String[] parts = text.trim().split(":", -1);
        if (parts.length != 2
                || !parts[0].matches("[0-9]+")
                || !parts[1].matches("[0-9]{1,2}")) {
            throw new IllegalArgumentException("Укажите темп как 5:30");
        }
        // Minutes may have any number of digits, so both a parseInt overflow and multiplication
        // overflow are reported as too large.
        try {
            int minutes = Integer.parseInt(parts[0]);
            int seconds = Integer.parseInt(parts[1]);
            // This exception is not caught below, so its own message reaches the caller.
            if (seconds > 59) {
                throw new IllegalArgumentException("Секунды темпа должны быть от 00 до 59");
            }
            return Math.addExact(Math.multiplyExact(minutes, 60), seconds);
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new IllegalArgumentException("Слишком большое значение темпа", exception);
        }
    }
}
