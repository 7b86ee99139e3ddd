/*
 * Appends one-line records to an active JSONL file in a directory and rotates it into a
 * timestamped archive when the next record would push it past the size limit. After each append it
 * prunes archives by count and by age. Writers are serialised by a static monitor within the
 * process and by an exclusive lock on a hidden lock file across processes, and every append
 * re-runs prepare. Archive names hold a zero-padded 20-digit timestamp that always increases,
 * followed by a random UUID, so sorting by name follows rotation order.
 */
package ru.valvafen.app.diagnostics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public final class JsonlFileSink {
    /**
     * Static, so one monitor covers every instance in the JVM, even instances that write to
     * different directories.
     */
    private static final Object APPEND_LOCK = new Object();
    private final File directory;
    private final DiagnosticsConfig config;

    public JsonlFileSink(File directory, DiagnosticsConfig config) {
        this.directory = directory;
        this.config = config;
    }

    /**
     * The prefix is limited to letters, digits, underscore and hyphen so that it forms a single
     * file name component, and each limit must be at least 1.
     */
    public void prepare() throws IOException {
        if (config == null || config.filePrefix() == null ||
                !config.filePrefix().matches("[A-Za-z0-9_-]+") || config.maxFileBytes() < 1 ||
                config.maxRetainedFiles() < 1 || config.maxArchiveAgeMillis() < 1) {
            throw new IOException("Invalid diagnostics configuration directory=" + directory +
                    " config=" + config);
        }
        // The second isDirectory check accepts a directory that another thread or process created
        // after the first check failed.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Cannot create private diagnostics directory=" + directory +
                    " config=" + config);
        }
    }

    public void append(String record) throws IOException {
        // Each line must hold exactly one record, so a raw CR or LF would split it.
        if (record.indexOf('\n') >= 0 || record.indexOf('\r') >= 0) {
            throw new IOException("JSONL record contains an unescaped line break directory=" +
                    directory + " record=" + record);
        }
        // Encoding happens before locking, so the size check uses the UTF-8 byte count rather than
        // the character count.
        byte[] encoded = (record + "\n").getBytes(StandardCharsets.UTF_8);
        synchronized (APPEND_LOCK) {
            prepare();
            // A file lock serialises writers across processes; the monitor covers this process.
            File lockFile = new File(directory, "." + config.filePrefix() + ".lock");
            try (FileOutputStream lockStream = new FileOutputStream(lockFile, true);
                 FileChannel channel = lockStream.getChannel();
                 FileLock ignored = channel.lock()) {
                File active = new File(directory, config.filePrefix() + ".jsonl");
                // Rotation needs a non-empty active file, so a single record larger than
                // maxFileBytes still goes into a fresh file. For example, with max 100, active 80
                // and a 30-byte record, 110 > 100, so the active file is archived and the new file
                // gets 30 bytes.
                if (active.isFile() && active.length() > 0 &&
                        active.length() + encoded.length > config.maxFileBytes()) {
                    File archive = createArchivePath();
                    // This move does not replace an existing target, so it fails on a name clash,
                    // which the UUID makes unlikely.
                    Files.move(active.toPath(), archive.toPath());
                }
                try (FileOutputStream output = new FileOutputStream(active, true)) {
                    output.write(encoded);
                    // The sync forces the bytes to storage before the lock is released.
                    output.getFD().sync();
                }
                removeExpiredArchives();
            }
        }
    }

    private void removeExpiredArchives() throws IOException {
        File[] archives = listArchives();
        // Names share a prefix and have fixed-width timestamps, so a reversed name sort puts the
        // newest archive first.
        Arrays.sort(archives, Comparator.comparing(File::getName).reversed());
        long oldestAllowed = System.currentTimeMillis() - config.maxArchiveAgeMillis();
        for (int index = 0; index < archives.length; index++) {
            File archive = archives[index];
            // Keeps the newest maxRetainedFiles - 1 archives, leaving room for the active file in
            // the total. With 3, indices 0 and 1 survive and later ones are deleted. Any archive
            // whose lastModified is older than the age limit is deleted even if it falls within
            // the count.
            if (index >= config.maxRetainedFiles() - 1 ||
                    archive.lastModified() < oldestAllowed) {
                Files.delete(archive.toPath());
            }
        }
    }

    private File createArchivePath() throws IOException {
        // Bumps the timestamp past every existing archive so names stay strictly increasing if the
        // clock steps back or two rotations fall in the same millisecond. For example, with the
        // clock at 1000 and an archive at 1005, the new archive uses 1006.
        long timestamp = System.currentTimeMillis();
        for (File archive : listArchives()) {
            // Skips the prefix and its hyphen; listArchives guarantees that 20 digits follow.
            int start = config.filePrefix().length() + 1;
            long previous = Long.parseLong(archive.getName().substring(start, start + 20));
            timestamp = Math.max(timestamp, previous + 1);
        }
        return new File(directory, config.filePrefix() + "-" +
                String.format(Locale.ROOT, "%020d", timestamp) + "-" +
                UUID.randomUUID() + ".jsonl");
    }

    private File[] listArchives() throws IOException {
        // The UUID part accepts lowercase hex and hyphens, which matches UUID.toString.
        String pattern = Pattern.quote(config.filePrefix()) +
                "-[0-9]{20}-[a-f0-9-]{36}\\.jsonl";
        File[] archives = directory.listFiles(file ->
                file.isFile() && file.getName().matches(pattern));
        // listFiles returns null when the path is not a directory or an I/O error occurs.
        if (archives == null) {
            throw new IOException("Cannot list diagnostics archives directory=" + directory +
                    " config=" + config);
        }
        return archives;
    }
}
