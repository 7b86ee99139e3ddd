/*
 * Builds the default MapConfig, where only the tile URL can be overridden through the
 * valvafen.tile.url system property. The fixed values give 8 s connect and 12 s read timeouts, 2
 * parallel requests, 12 MiB memory and 64 MiB disk cache, a 7-day fallback and a 30 s retry delay.
 */
package ru.valvafen.app.data;

public final class MapConfigFactory {
    private MapConfigFactory() {
    }

    public static MapConfig createDefault() {
        return new MapConfig(
                System.getProperty("valvafen.tile.url", "https://tile.openstreetmap.org/{z}/{x}/{y}.png"),
                "VmesteAndTochka/0.1 (Android; ru.valvafen.app)",
                "© OpenStreetMap contributors",
                "https://www.openstreetmap.org/copyright",
                8_000,
                12_000,
                2,
                12 * 1024 * 1024,
                64L * 1024 * 1024,
                7L * 24 * 60 * 60 * 1_000,
                30_000
        );
    }
}
