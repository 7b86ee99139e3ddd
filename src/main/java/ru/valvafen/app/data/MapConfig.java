/*
 * Groups tile loading settings: URL template, request identity, attribution, timeouts, request
 * concurrency, cache sizes in bytes and timing values in milliseconds.
 */
package ru.valvafen.app.data;

public record MapConfig(
        String tileUrlTemplate,
        String userAgent,
        String attribution,
        String attributionUrl,
        int connectTimeoutMillis,
        int readTimeoutMillis,
        int parallelRequests,
        int memoryCacheBytes,
        long diskCacheBytes,
        long fallbackCacheMillis,
        long retryDelayMillis
) {
}
