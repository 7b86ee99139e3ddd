/*
 * Holds the app's tuning constants, grouped by feature into nested holder classes whose private
 * constructors keep them from being instantiated. Every value is a compile-time constant, and long
 * durations are written as products so the unit shows. Of the shown code, AppSettingsStore reads
 * Appearance.PREFERENCES_NAME and CatalogFilterMapper reads Feed.PAGE_SIZE.
 */
package ru.valvafen.app.data;

public final class AppConfig {
    private AppConfig() {
    }

    public static final class Upload {
        public static final int BATCH_SIZE = 20;
        public static final long BACKOFF_MILLIS = 30_000L;
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 milliseconds, which is six hours and 720 times
         * BACKOFF_MILLIS of 30 seconds.
         */
        public static final long MAX_BACKOFF_MILLIS = 6L * 60L * 60L * 1_000L;
        /**
         * 2 × 60 × 1000 = 120,000 milliseconds, two minutes.
         */
        public static final long LEASE_MILLIS = 2L * 60L * 1_000L;

        private Upload() {
        }
    }

    public static final class Recording {
        public static final long LOCATION_INTERVAL_MILLIS = 2_000L;
        public static final long CHECKPOINT_INTERVAL_MILLIS = 1_000L;
        /**
         * 15,000,000,000 nanoseconds is 15 seconds; the literal needs the L suffix because it is
         * outside the int range.
         */
        public static final long MAX_LOCATION_AGE_NANOS = 15_000_000_000L;
        public static final double MAX_GAP_SECONDS = 20.0;
        public static final float MAX_ACCURACY_METERS = 40f;
        /**
         * 12 m/s is 43.2 km/h, while MAX_RIDE_METERS_PER_SECOND's 35 m/s is 126 km/h.
         */
        public static final double MAX_RUN_METERS_PER_SECOND = 12.0;
        public static final double MAX_RIDE_METERS_PER_SECOND = 35.0;

        private Recording() {
        }
    }

    public static final class Privacy {
        /**
         * Both defaults lie inside the bounds below: 200 m does not exceed MAX_ENDPOINT_METERS,
         * and 300 m falls between MIN_ZONE_METERS and MAX_ZONE_METERS.
         */
        public static final double DEFAULT_ENDPOINT_METERS = 200.0;
        public static final double DEFAULT_ZONE_METERS = 300.0;
        public static final double MIN_ZONE_METERS = 50.0;
        public static final double MAX_ZONE_METERS = 10_000.0;
        public static final double MAX_ENDPOINT_METERS = 10_000.0;
        public static final int MAX_ZONES = 10;
        public static final String DEFAULT_ACTIVITY_AUDIENCE = "followers";
        public static final boolean DEFAULT_SHOW_PROFILE_CITY = true;
        public static final boolean DEFAULT_SHOW_PROFILE_BIO = true;

        private Privacy() {
        }
    }

    public static final class Events {
        public static final int MAX_PARTICIPANTS = 100_000;
        public static final int MAX_CANCELLATION_REASON_LENGTH = 1_000;
        public static final long POLL_INTERVAL_MILLIS = 15_000L;

        private Events() {
        }
    }

    public static final class Notifications {
        /**
         * 15 × 60 × 1000 = 900,000 milliseconds, fifteen minutes, far longer than the 15-second
         * Events poll.
         */
        public static final long POLL_INTERVAL_MILLIS = 15L * 60L * 1_000L;

        private Notifications() {
        }
    }

    public static final class Chat {
        public static final long POLL_INTERVAL_MILLIS = 5_000L;
        public static final long PERSON_SEARCH_DELAY_MILLIS = 300L;

        private Chat() {
        }
    }

    public static final class Comments {
        public static final int PAGE_SIZE = 100;
        public static final int COLLAPSED_REPLIES = 2;
        public static final int MAX_OFFSET = 10_000;
        public static final long HIGHLIGHT_MILLIS = 3_000L;
        public static final String DRAFT_PREFERENCES_PREFIX = "discussion-draft-";

        private Comments() {
        }
    }

    public static final class Media {
        public static final int PREVIEW_MAX_DIMENSION_PIXELS = 2048;
        /**
         * 50,000,000 bytes is 50 MB in decimal units, not 50 MiB.
         */
        public static final long MAX_VIDEO_BYTES = 50_000_000L;
        public static final int UPLOAD_TIMEOUT_MILLIS = 120_000;
        public static final long STATUS_POLL_MILLIS = 3_000L;

        private Media() {
        }
    }

    public static final class Community {
        public static final int PAGE_SIZE = 30;

        private Community() {
        }
    }

    public static final class Places {
        public static final int DUPLICATE_PAGE_SIZE = 50;
        public static final int DUPLICATE_MAX_PAGES = 4;
        public static final double DUPLICATE_RADIUS_METERS = 150.0;
        public static final long DUPLICATE_TIMEOUT_MILLIS = 25_000L;

        private Places() {
        }
    }

    public static final class MapLocation {
        public static final long TIMEOUT_MILLIS = 25_000L;
        public static final long MAX_FIX_AGE_MILLIS = 10_000L;

        private MapLocation() {
        }
    }

    public static final class Profile {
        public static final int MAX_NAME_LENGTH = 80;
        public static final int MAX_BIO_LENGTH = 1_000;
        public static final int MIN_BIRTH_YEAR = 1_900;
        public static final int INITIAL_BIRTHDAY_YEARS_AGO = 25;

        private Profile() {
        }
    }

    public static final class Library {
        public static final int PAGE_SIZE = 20;

        private Library() {
        }
    }

    public static final class Network {
        public static final int CONNECT_TIMEOUT_MILLIS = 10_000;
        public static final int READ_TIMEOUT_MILLIS = 20_000;

        private Network() {
        }
    }

    public static final class Gpx {
        /**
         * 8,000,000 bytes in decimal units, the same figure as Diagnostics.MAX_FILE_BYTES.
         */
        public static final int MAX_BYTES = 8_000_000;
        public static final int MAX_POINTS = 50_000;
        public static final double MAX_DURATION_SECONDS = 100_000_000.0;

        private Gpx() {
        }
    }

    public static final class Auth {
        /**
         * 10 × 60 = 600 seconds, ten minutes.
         */
        public static final int MAX_FLOW_SECONDS = 10 * 60;

        private Auth() {
        }
    }

    public static final class Diagnostics {
        public static final String DIRECTORY_NAME = "diagnostics";
        public static final String FILE_PREFIX = "application";
        public static final int MAX_RETAINED_FILES = 5;
        public static final long MAX_FILE_BYTES = 8_000_000L;
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 milliseconds, seven days; the first factor is a
         * long, so the whole product is computed in long arithmetic.
         */
        public static final long MAX_ARCHIVE_AGE_MILLIS = 7L * 24L * 60L * 60L * 1_000L;

        private Diagnostics() {
        }
    }

    public static final class Accessibility {
        public static final float LARGE_TEXT_THRESHOLD = 1.5f;

        private Accessibility() {
        }
    }

    public static final class RoutePlanner {
        public static final int MAX_ROAD_CONTROL_POINTS = 25;
        public static final int POINTS_PAGE_SIZE = 10;
        public static final int UNDO_LIMIT = 20;

        private RoutePlanner() {
        }
    }

    public static final class Launch {
        public static final long EXIT_ANIMATION_MILLIS = 280L;

        private Launch() {
        }
    }

    public static final class Appearance {
        /**
         * AppSettingsStore uses this as its SharedPreferences file name, so changing it leaves
         * earlier saved theme and units behind and they revert to their defaults.
         */
        public static final String PREFERENCES_NAME = "app-appearance";

        private Appearance() {
        }
    }

    public static final class Feed {
        /**
         * CatalogFilterMapper.buildPath sends this as the limit for activity and post lists only.
         */
        public static final int PAGE_SIZE = 10;
        public static final long VIEW_DWELL_MILLIS = 1_000L;
        public static final double MIN_VISIBLE_FRACTION = 0.5;
        public static final double PRELOAD_VIEWPORT_FRACTION = 0.5;
        public static final int DESCRIPTION_LINES = 3;
        public static final int CAROUSEL_HEIGHT_DP = 200;
        public static final int PLACEHOLDER_HEIGHT_DP = 520;

        /** Geometry of the image-carousel dot indicator, in density-independent pixels. */
        public static final int CAROUSEL_DOT_SIZE_DP = 6;
        public static final int CAROUSEL_DOT_GAP_DP = 6;
        public static final int CAROUSEL_INDICATOR_MARGIN_DP = 8;
        public static final int CAROUSEL_INDICATOR_PADDING_DP = 8;

        private Feed() {
        }
    }
}
