/*
 * Turns GPX input into point data, either as a JSON array for map use or as a full activity with
 * timestamps. It also writes a JSON point array back out as a single-track GPX 1.1 document.
 */
package ru.valvafen.app.data;

import java.io.InputStream;

import org.json.JSONArray;

public final class GpxCodec {
    public JSONArray parse(InputStream inputStream) throws Exception {
        // Timestamps are not read on this path, and only the points of the parsed result are kept.
        return MapPointCodec.encode(new GpxDocumentParser().parse(inputStream, false).points());
    }

    public GpxActivityDto parseActivity(InputStream inputStream) throws Exception {
        return new GpxDocumentParser().parse(inputStream, true);
    }

    public String export(JSONArray points) throws Exception {
        StringBuilder gpx = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<gpx version=\"1.1\" creator=\"Vmeste\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
                        + "<trk><trkseg>"
        );
        int previousSegment = -1;
        for (int i = 0; i < points.length(); i++) {
            JSONArray point = points.getJSONArray(i);
            // Index 3 holds the segment number, or 0 when absent. A change between neighbouring
            // points opens a new trkseg, so segments 0, 0, 1 give two trkseg elements.
            int segment = point.optInt(3, 0);
            if (previousSegment != -1 && segment != previousSegment) gpx.append("</trkseg><trkseg>");
            previousSegment = segment;
            gpx.append("<trkpt lat=\"").append(point.getDouble(0))
                    .append("\" lon=\"").append(point.getDouble(1)).append("\"/>");
        }
        gpx.append("</trkseg></trk></gpx>");
        return gpx.toString();
    }
}
