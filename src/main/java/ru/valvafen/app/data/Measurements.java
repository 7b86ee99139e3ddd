/*
 * Converts raw metric measurements (meters, km/h, seconds per kilometer) into a chosen measurement
 * system and formats them as Russian display strings with units. configure stores the system in a
 * volatile static field, and every formatter without a system argument reads it. Formatters copy
 * that field into a local once, so the number and its unit come from the same system even if
 * configure runs at the same moment. The public convert methods throw IllegalArgumentException on
 * negative, non-finite or null input; the format methods screen their input first and return a
 * placeholder string instead.
 */
package ru.valvafen.app.data;

import java.util.Locale;

public final class Measurements {
    public static final double METERS_PER_KILOMETER = 1000.0;
    public static final double METERS_PER_MILE = 1609.344;
    public static final double METERS_PER_FOOT = 0.3048;
    /**
     * Russian locale makes String.format use a comma decimal separator, e.g. 1.5 at precision 2
     * prints as "1,50".
     */
    private static final Locale DISPLAY_LOCALE = Locale.forLanguageTag("ru");
    /**
     * Written by configure and read by all formatters that take no system parameter; volatile so
     * other threads see a change. Defaults to METRIC.
     */
    private static volatile MeasurementSystem configured = MeasurementSystem.METRIC;

    private Measurements() {
        // Static utility.
    }

    /**
     * Null is rejected, so getSystem never returns null.
     */
    public static void configure(MeasurementSystem system) {
        if (system == null) {
            throw new IllegalArgumentException("Measurement system is required");
        }
        configured = system;
    }

    public static MeasurementSystem getSystem() {
        return configured;
    }

    /**
     * Returns kilometers or miles: 1609.344 m gives 1.609344 in METRIC and 1.0 in IMPERIAL.
     */
    public static double convertMetersToDistance(double meters, MeasurementSystem system) {
        requireNonNegative(meters);
        requireSystem(system);
        return meters / (system == MeasurementSystem.METRIC ? METERS_PER_KILOMETER : METERS_PER_MILE);
    }

    public static double convertMetersToSmallDistance(double meters, MeasurementSystem system) {
        requireNonNegative(meters);
        requireSystem(system);
        // METRIC keeps meters; IMPERIAL yields feet, e.g. 3.048 m gives 10.0.
        double value = system == MeasurementSystem.METRIC ? meters : meters / METERS_PER_FOOT;
        // Dividing a huge finite value by 0.3048 can overflow to infinity, and this second check
        // rejects that result.
        requireNonNegative(value);
        return value;
    }

    public static double convertKmhToSpeed(double kilometersPerHour, MeasurementSystem system) {
        requireNonNegative(kilometersPerHour);
        requireSystem(system);
        // Divides by kilometers per mile, so 100 km/h becomes about 62.14. Dividing by a factor
        // above 1 cannot overflow, so no second check follows.
        return system == MeasurementSystem.METRIC
                ? kilometersPerHour
                : kilometersPerHour / 1.609344;
    }

    public static double convertSecondsPerKilometerToPace(double secondsPerKilometer, MeasurementSystem system) {
        requireNonNegative(secondsPerKilometer);
        requireSystem(system);
        // Seconds per mile equal seconds per kilometer times 1.609344, e.g. 300 s/km becomes about
        // 482.8 s/mile. The product can overflow for huge input, hence the check after it.
        double value = system == MeasurementSystem.METRIC
                ? secondsPerKilometer
                : 1.609344 * secondsPerKilometer;
        requireNonNegative(value);
        return value;
    }

    public static String formatDistance(double meters) {
        return formatDistance(meters, 2);
    }

    public static String formatDistance(double meters, int precision) {
        MeasurementSystem system = configured;
        // Bad input returns the placeholder before formatNumber runs, so an out-of-range precision
        // throws only for valid distances.
        if (!isNonNegative(meters)) {
            return "нет данных";
        }
        return formatNumber(convertMetersToDistance(meters, system), precision) + " " + getDistanceUnit(system);
    }

    public static String formatDistanceValue(double meters, int precision) {
        if (!isNonNegative(meters)) {
            return "—";
        }
        return formatNumber(convertMetersToDistance(meters, configured), precision);
    }

    public static String getDistanceUnit() {
        return getDistanceUnit(configured);
    }

    public static String getDistanceUnitName() {
        return configured == MeasurementSystem.METRIC ? "километра" : "мили";
    }

    public static String formatSmallDistance(double meters) {
        MeasurementSystem system = configured;
        // The second test mirrors the overflow check in convertMetersToSmallDistance, so that case
        // yields the placeholder instead of an exception.
        if (!isNonNegative(meters) || (system == MeasurementSystem.IMPERIAL && !Double.isFinite(meters / METERS_PER_FOOT))) {
            return "нет данных";
        }
        double value = convertMetersToSmallDistance(meters, system);
        // Metric shows whole meters; imperial picks the feet word from the rounded count, e.g. "21
        // фут", "23 фута", "12 футов".
        return formatNumber(value, 0) + (system == MeasurementSystem.METRIC ? " м" : " " + getFootUnit(value));
    }

    public static String formatSpeedFromKmh(double kilometersPerHour) {
        MeasurementSystem system = configured;
        if (!isNonNegative(kilometersPerHour)) {
            return "нет данных";
        }
        return formatNumber(convertKmhToSpeed(kilometersPerHour, system), 1) + " " + getSpeedUnit(system);
    }

    public static String formatSpeedValueFromKmh(double kilometersPerHour) {
        if (!isNonNegative(kilometersPerHour)) {
            return "нет данных";
        }
        return formatNumber(convertKmhToSpeed(kilometersPerHour, configured), 1);
    }

    public static String getSpeedUnit() {
        return getSpeedUnit(configured);
    }

    public static String formatPaceSecondsPerKilometer(double secondsPerKilometer) {
        MeasurementSystem system = configured;
        // The unit is appended even when the value is the dash placeholder.
        return formatPaceValue(secondsPerKilometer, system) + " " + getPaceUnit(system);
    }

    public static String formatPaceValueSecondsPerKilometer(double secondsPerKilometer) {
        return formatPaceValue(secondsPerKilometer, configured);
    }

    public static String getPaceUnit() {
        return getPaceUnit(configured);
    }

    private static String formatPaceValue(double secondsPerKilometer, MeasurementSystem system) {
        // Zero and invalid paces both render as the dash instead of throwing, unlike
        // convertSecondsPerKilometerToPace.
        if (!isNonNegative(secondsPerKilometer) || secondsPerKilometer == 0.0) {
            return "—";
        }
        double converted = system == MeasurementSystem.METRIC
                ? secondsPerKilometer
                : 1.609344 * secondsPerKilometer;
        // Checked before the cast because a double above Integer.MAX_VALUE would saturate when
        // cast to int.
        if (!Double.isFinite(converted) || converted > Integer.MAX_VALUE) {
            return "—";
        }
        int seconds = (int) Math.round(converted);
        // Paces under half a second round to 0 and are also shown as the dash.
        return seconds == 0 ? "—" : TrainingPace.formatSeconds(seconds);
    }

    private static String getDistanceUnit(MeasurementSystem system) {
        return system == MeasurementSystem.METRIC ? "км" : "мили";
    }

    private static String getSpeedUnit(MeasurementSystem system) {
        return system == MeasurementSystem.METRIC ? "км/ч" : "миль/ч";
    }

    private static String getPaceUnit(MeasurementSystem system) {
        return system == MeasurementSystem.METRIC ? "мин/км" : "мин/милю";
    }

    /**
     * Chooses the Russian plural form from the rounded count. Endings 11–14 take "футов";
     * otherwise a last digit of 1 takes "фут", 2–4 take "фута", and the rest take "футов". For
     * example, 111 gives "футов" and 101 gives "фут". Input is non-negative here, so the
     * remainders are never negative.
     */
    private static String getFootUnit(double value) {
        long rounded = Math.round(value);
        long lastTwoDigits = rounded % 100L;
        long lastDigit = rounded % 10L;
        if (lastTwoDigits >= 11L && lastTwoDigits <= 14L) {
            return "футов";
        }
        if (lastDigit == 1L) {
            return "фут";
        }
        if (lastDigit >= 2L && lastDigit <= 4L) {
            return "фута";
        }
        return "футов";
    }

    /**
     * Limits precision to 0–3 digits. The test value == 0.0 is also true for -0.0, which
     * isNonNegative accepts; replacing it with 0.0 keeps a minus sign from being printed.
     */
    private static String formatNumber(double value, int precision) {
        if (precision < 0 || precision > 3) {
            throw new IllegalArgumentException("Measurement precision must be from 0 to 3");
        }
        return String.format(DISPLAY_LOCALE, "%." + precision + "f", value == 0.0 ? 0.0 : value);
    }

    private static boolean isNonNegative(double value) {
        // Rejects NaN and both infinities as well as negatives.
        return Double.isFinite(value) && value >= 0.0;
    }

    private static void requireNonNegative(double value) {
        if (!isNonNegative(value)) {
            throw new IllegalArgumentException("Measurement must be finite and non-negative: " + value);
        }
    }

    private static void requireSystem(MeasurementSystem system) {
        if (system == null) {
            throw new IllegalArgumentException("Measurement system is required");
        }
    }
}
