/*
 * Immutable set of catalog search filters: a free-text query, a sport, a date range, lower and
 * upper bounds for distance, price, pace and speed, several string-valued choices and three
 * boolean flags. The boxed Double and Integer bounds can hold null, unlike the booleans.
 */
package ru.valvafen.app.data;

public record CatalogFilters(
        String query,
        String sport,
        boolean mine,
        String dateFrom,
        String dateTo,
        Double distanceMinKm,
        Double distanceMaxKm,
        Double priceMin,
        Double priceMax,
        String condition,
        String category,
        String surface,
        String difficulty,
        Integer paceMinSecondsPerKm,
        Integer paceMaxSecondsPerKm,
        Double speedMinKmh,
        Double speedMaxKmh,
        String status,
        boolean joinedCommunitiesOnly,
        boolean hasFreePlaces) {
    /**
     * Shorter constructor for callers that do not pass the last two flags. It delegates to the
     * canonical constructor.
     */
    public CatalogFilters(String query, String sport, boolean mine, String dateFrom, String dateTo,
                          Double distanceMinKm, Double distanceMaxKm, Double priceMin, Double priceMax,
                          String condition, String category, String surface, String difficulty,
                          Integer paceMinSecondsPerKm, Integer paceMaxSecondsPerKm,
                          Double speedMinKmh, Double speedMaxKmh, String status) {
        // joinedCommunitiesOnly and hasFreePlaces are both fixed to false here.
        this(query, sport, mine, dateFrom, dateTo, distanceMinKm, distanceMaxKm, priceMin, priceMax,
                condition, category, surface, difficulty, paceMinSecondsPerKm, paceMaxSecondsPerKm,
                speedMinKmh, speedMaxKmh, status, false, false);
    }
}
