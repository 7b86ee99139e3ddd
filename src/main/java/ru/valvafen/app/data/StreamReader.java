/*
 * Drains the stream in 8192-byte chunks into one buffer and decodes it as UTF-8 only at the end,
 * so a character split across two chunks stays whole.
 */
package ru.valvafen.app.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a whole stream as UTF-8 text, failing once it grows past the given byte limit.
 */
public final class StreamReader {
    private StreamReader() {}

    public static String readUtf8(InputStream stream, int maxBytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = stream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
            // Checked after each write, so exactly maxBytes passes and the buffer can briefly hold
            // up to maxBytes + 8192 bytes before the throw.
            if (buffer.size() > maxBytes) throw new IOException("Stream exceeds " + maxBytes + " bytes");
        }
        return buffer.toString(StandardCharsets.UTF_8.name());
    }
}
