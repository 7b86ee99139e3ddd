package ru.valvafen.app.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class GpxDocumentParser {
    public GpxActivityDto parse(InputStream inputStream, boolean includeTimestamps) throws Exception {
        if (inputStream == null) throw new IllegalArgumentException("Не удалось открыть GPX-файл");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = inputStream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
            if (buffer.size() > AppConfig.Gpx.MAX_BYTES) throw new IllegalArgumentException("GPX больше 8 МБ");
        }
        byte[] bytes = buffer.toByteArray();
        String prefix = new String(bytes, StandardCharsets.ISO_8859_1).replace("\u0000", "");
        if (prefix.contains("<!DOCTYPE") || prefix.contains("<!ENTITY")) {
            throw new IllegalArgumentException("Внешние сущности и DTD в GPX запрещены");
        }
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(bytes), null);
        List<TimedPoint> points = new ArrayList<>();
        int segment = 0;
        int currentSegment = -1;
        int pointDepth = -1;
        double latitude = 0;
        double longitude = 0;
        Instant pointTime = null;
        boolean pointHasTime = false;
        boolean sawGpx = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (parser.getDepth() == 1) {
                    if (!name.equals("gpx")) {
                        throw new IllegalArgumentException("Выберите файл GPX");
                    }
                    sawGpx = true;
                }
                if (name.equals("trkseg") || name.equals("rte")) {
                    if (currentSegment != -1 || pointDepth != -1) {
                        throw new IllegalArgumentException("Некорректные сегменты GPX");
                    }
                    currentSegment = segment++;
                }
                if (name.equals("trkpt") || name.equals("rtept")) {
                    if (currentSegment < 0 || pointDepth != -1 || points.size() >= AppConfig.Gpx.MAX_POINTS) {
                        throw new IllegalArgumentException("Некорректный сегмент или больше 50000 точек GPX");
                    }
                    try {
                        latitude = Double.parseDouble(parser.getAttributeValue(null, "lat"));
                        longitude = Double.parseDouble(parser.getAttributeValue(null, "lon"));
                    } catch (NumberFormatException | NullPointerException exception) {
                        throw new IllegalArgumentException(
                                "Некорректная точка GPX: " + parser.getPositionDescription(),
                                exception
                        );
                    }
                    if (
                            !Double.isFinite(latitude)
                                    || !Double.isFinite(longitude)
                                    || Math.abs(latitude) > 90
                                    || Math.abs(longitude) > 180
                    ) {
                        throw new IllegalArgumentException(
                                "Некорректные координаты GPX: " + latitude + ", " + longitude
                        );
                    }
                    pointDepth = parser.getDepth();
                    pointTime = null;
                    pointHasTime = false;
                }
                if (
                        includeTimestamps
                                && name.equals("time")
                                && pointDepth != -1
                                && parser.getDepth() == pointDepth + 1
                ) {
                    if (pointHasTime) {
                        throw new IllegalArgumentException("У точки GPX указано несколько отметок времени");
                    }
                    pointHasTime = true;
                    String rawTime = parser.nextText().trim();
                    try {
                        pointTime = OffsetDateTime.parse(
                                rawTime,
                                DateTimeFormatter.ISO_OFFSET_DATE_TIME
                        ).toInstant();
                    } catch (DateTimeParseException exception) {
                        throw new IllegalArgumentException(
                                "Время точки GPX должно быть в формате ISO8601 с часовым поясом: " + rawTime,
                                exception
                        );
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                String name = parser.getName();
                if ((name.equals("trkpt") || name.equals("rtept"))
                        && parser.getDepth() == pointDepth) {
                    points.add(
                            new TimedPoint(latitude, longitude, currentSegment, pointTime)
                    );
                    pointDepth = -1;
                }
                if (name.equals("trkseg") || name.equals("rte")) currentSegment = -1;
            }
            event = parser.next();
        }
        if (!sawGpx || points.size() < 2) {
            throw new IllegalArgumentException("В GPX нет пути из двух или более точек");
        }

        int timestamped = 0;
        Instant startedAt = null;
        Instant finishedAt = null;
        for (TimedPoint point : points) {
            if (point.timestamp() == null) continue;
            if (finishedAt != null && point.timestamp().isBefore(finishedAt)) {
                throw new IllegalArgumentException("Время точек GPX идёт в обратном порядке");
            }
            if (startedAt == null) startedAt = point.timestamp();
            finishedAt = point.timestamp();
            timestamped++;
        }
        boolean fullyTimestamped = timestamped == points.size();
        Double durationSeconds = null;
        if (fullyTimestamped) {
            if (startedAt != null && finishedAt != null) {
                double seconds = secondsBetween(startedAt, finishedAt);
                if (!Double.isFinite(seconds) || seconds > AppConfig.Gpx.MAX_DURATION_SECONDS) {
                    throw new IllegalArgumentException("Слишком большой интервал времени GPX");
                }
                if (seconds > 0) durationSeconds = seconds;
            }
        } else startedAt = null;
        List<MapPoint> parsed = new ArrayList<>();
        for (TimedPoint point : points) {
            double elapsedSeconds = fullyTimestamped
                    ? secondsBetween(startedAt, point.timestamp())
                    : 0;
            parsed.add(new MapPoint(
                    point.latitude(),
                    point.longitude(),
                    elapsedSeconds,
                    point.segment()
            ));
        }
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte item : hash) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return new GpxActivityDto(
                Collections.unmodifiableList(parsed),
                durationSeconds,
                startedAt,
                timestamped,
                hex.toString()
        );
    }

    private double secondsBetween(Instant startedAt, Instant finishedAt) {
        Duration duration = Duration.between(startedAt, finishedAt);
        return duration.getSeconds() + duration.getNano() / 1_000_000_000.0;
    }

    private record TimedPoint(
            double latitude,
            double longitude,
            int segment,
            Instant timestamp
    ) {}
}
