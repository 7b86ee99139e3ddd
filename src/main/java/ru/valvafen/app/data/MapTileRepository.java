/*
 * Downloads, caches and serves map tile bitmaps for the viewports that listeners register. Each
 * requestViewport call queues visible keys that are missing or stale. Up to parallelRequests
 * drainQueue tasks then load each queued key, first from the disk cache and then over HTTP with
 * conditional headers. Results land in a byte-sized LruCache, and failures in failedUntil with a
 * retry deadline. Listeners are notified on the main thread after each key; in-memory state is
 * guarded by this object's monitor and file writes by cacheWriteLock.
 */
package ru.valvafen.app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.valvafen.app.diagnostics.Log;

public final class MapTileRepository {
  /**
   * One repository per template-and-user-agent pair; a later get with the same pair but other
   * settings returns the existing instance with its first config.
   */
  private static final Map<String, MapTileRepository> INSTANCES = new HashMap<>();
  /**
   * Caps the downloaded body size in readBytes, and is the minimum that validate allows for both
   * cache sizes.
   */
  private static final int MAX_TILE_BYTES = 1024 * 1024;
  /**
   * Once the queue holds this many keys, further keys are skipped until a later requestViewport
   * call finds room.
   */
  private static final int MAX_QUEUED_TILES = 64;

  public enum State { Loading, Ready, Unavailable }
  /**
   * A freshUntilMillis of 0 marks a tile that must be fetched again on the next request.
   */
  public record Tile(Bitmap bitmap, State state, long freshUntilMillis) {}
  /**
   * Called on the main thread through notifyListeners.
   */
  public interface Listener { void onTilesChanged(); }

  private final Handler main = new Handler(Looper.getMainLooper());
  private final Map<Long, Viewport> viewports = new HashMap<>();
  /**
   * Retry deadline per key; requestViewport skips a key until its deadline passes, and peek
   * reports Unavailable for a key that has an entry here but no tile in memory.
   */
  private final Map<MapTileKey, Long> failedUntil = new HashMap<>();
  /**
   * Insertion order makes workers fetch keys in the order they were requested, and the set ignores
   * duplicate keys.
   */
  private final LinkedHashSet<MapTileKey> queue = new LinkedHashSet<>();
  /**
   * Keys currently being loaded, so requestViewport does not queue them a second time.
   */
  private final Set<MapTileKey> inFlight = new HashSet<>();
  /**
   * Tiles served with no-store; they are never written to disk and are dropped from memory once no
   * viewport shows them.
   */
  private final Set<MapTileKey> volatileTiles = new HashSet<>();
  /**
   * Serializes file writes and trimming across workers without holding the repository monitor
   * during disk work.
   */
  private final Object cacheWriteLock = new Object();
  private final MapConfig config;
  private final File cacheDirectory;
  private final ExecutorService workers;
  private final LruCache<MapTileKey, Tile> memory;
  private long sequence;
  /**
   * Number of drainQueue tasks submitted that have not yet exited; only changed under this
   * monitor.
   */
  private int workerCount;

  private MapTileRepository(Context context, MapConfig config) {
    this.config = config;
    // The folder name is the hex hash of the URL template, so repositories for different tile
    // servers keep separate files.
    cacheDirectory = new File(context.getApplicationContext().getCacheDir(), "osm-tiles-" + Integer.toHexString(config.tileUrlTemplate().hashCode()));
    workers = Executors.newFixedThreadPool(config.parallelRequests());
    // Sizes are measured in bitmap bytes; entries without a bitmap count as 128 so they still use
    // up capacity.
    memory = new LruCache<>(config.memoryCacheBytes()) {
      @Override protected int sizeOf(MapTileKey key, Tile value) {
        return value.bitmap() == null ? 128 : value.bitmap().getByteCount();
      }
    };
  }

  /**
   * Validation runs only when a new instance is created, under the class lock, so two threads
   * cannot create duplicates for one key.
   */
  public static synchronized MapTileRepository get(Context context, MapConfig config) {
    String key = config.tileUrlTemplate() + '|' + config.userAgent();
    MapTileRepository repository = INSTANCES.get(key);
    if (repository == null) {
      validate(config);
      repository = new MapTileRepository(context, config);
      INSTANCES.put(key, repository);
    }
    return repository;
  }

  private static void validate(MapConfig config) {
    // Requires an https template with all three placeholders, non-blank user agent and
    // attribution, 1 or 2 parallel requests, positive timeouts, caches of at least MAX_TILE_BYTES,
    // a fallback lifetime of at least seven days and a retry delay of at least one second.
    if (!config.tileUrlTemplate().startsWith("https://") || !config.tileUrlTemplate().contains("{z}") || !config.tileUrlTemplate().contains("{x}") || !config.tileUrlTemplate().contains("{y}")
      || config.userAgent().trim().isEmpty() || config.attribution().trim().isEmpty() || !config.attributionUrl().startsWith("https://")
      || config.parallelRequests() < 1 || config.parallelRequests() > 2 || config.connectTimeoutMillis() <= 0 || config.readTimeoutMillis() <= 0
      || config.memoryCacheBytes() < MAX_TILE_BYTES || config.diskCacheBytes() < MAX_TILE_BYTES || config.fallbackCacheMillis() < 7L * 24L * 60L * 60L * 1000L
      || config.retryDelayMillis() < 1000L) {
      throw new IllegalArgumentException("Некорректная конфигурация подложки карты");
    }
  }

  /**
   * A new viewport starts with no keys; the listener is held weakly, so once it is collected the
   * viewport is removed at the next prune.
   */
  public synchronized long register(Listener listener) {
    long id = ++sequence;
    viewports.put(id, new Viewport(Collections.emptySet(), new WeakReference<>(listener)));
    return id;
  }

  /**
   * Pruning afterwards drops queued keys and no-store tiles that only this viewport showed.
   */
  public synchronized void unregister(long id) {
    viewports.remove(id);
    pruneQueue();
  }

  /**
   * Returns null when nothing is known about the key; the Unavailable placeholder is built fresh
   * and not stored in memory.
   */
  public synchronized Tile peek(MapTileKey key) {
    Tile tile = memory.get(key);
    if (tile == null && failedUntil.containsKey(key)) return new Tile(null, State.Unavailable, 0L);
    return tile;
  }

  /**
   * The key set is copied, so later changes by the caller do not affect visibility checks.
   */
  public synchronized void requestViewport(long id, Set<MapTileKey> keys) {
    Viewport current = viewports.get(id);
    if (current == null) return;
    viewports.put(id, new Viewport(new HashSet<>(keys), current.listener()));
    // Pruning before queuing discards keys that this viewport's previous set needed but the new
    // set does not.
    pruneQueue();
    long now = System.currentTimeMillis();
    for (MapTileKey key : keys) {
      Tile tile = memory.get(key);
      // A key is skipped if it is in memory and still fresh, is loading, is waiting out a retry
      // deadline, or the queue is full; with 64 keys already queued, every remaining key is
      // skipped.
      if ((tile != null && tile.freshUntilMillis() > now) || inFlight.contains(key) || failedUntil.getOrDefault(key, 0L) > now || queue.size() >= MAX_QUEUED_TILES) continue;
      queue.add(key);
    }
    // Starts only enough tasks to reach the limit; tasks already running pick up newly queued keys
    // in their loop.
    while (workerCount < config.parallelRequests() && !queue.isEmpty()) {
      workerCount++;
      workers.execute(this::drainQueue);
    }
  }

  /**
   * Runs under this monitor; it drops viewports whose listener was collected, queued keys no
   * viewport shows, and invisible no-store tiles from memory.
   */
  private synchronized void pruneQueue() {
    viewports.entrySet().removeIf(entry -> entry.getValue().listener().get() == null);
    queue.removeIf(key -> !isVisible(key));
    volatileTiles.removeIf(key -> {
      if (isVisible(key)) return false;
      memory.remove(key);
      return true;
    });
  }

  private boolean isVisible(MapTileKey key) {
    for (Viewport viewport : viewports.values()) if (viewport.keys().contains(key)) return true;
    return false;
  }

  /**
   * Each loop iteration takes one key under the lock; workerCount is decremented under the same
   * lock as the empty check, so requestViewport never counts a task that will no longer look at
   * the queue.
   */
  private void drainQueue() {
    while (true) {
      MapTileKey key;
      synchronized (this) {
        pruneQueue();
        Iterator<MapTileKey> iterator = queue.iterator();
        if (!iterator.hasNext()) {
          workerCount--;
          return;
        }
        key = iterator.next();
        iterator.remove();
        inFlight.add(key);
      }
      try {
        // Network and disk work run outside the monitor, so other threads can queue keys
        // meanwhile.
        load(key);
      } catch (Exception exception) {
        Log.e("VmesteMap", "operation=loadVisibleTile key=" + key + " cache=" + cacheDirectory, exception);
        synchronized (this) {
          // Math.max keeps the longer Retry-After deadline that load already stored before
          // throwing, and replaces a deadline that has already expired.
          failedUntil.merge(key, System.currentTimeMillis() + config.retryDelayMillis(), Math::max);
          Tile current = memory.get(key);
          // Keeps any old bitmap on screen but marks it Unavailable with freshness 0, so it is
          // queued again once the retry deadline passes.
          memory.put(key, new Tile(current == null ? null : current.bitmap(), State.Unavailable, 0L));
        }
      } finally {
        synchronized (this) {
          inFlight.remove(key);
          // Forgets expired failures for keys that no viewport shows.
          failedUntil.entrySet().removeIf(entry -> !isVisible(entry.getKey()) && entry.getValue() < System.currentTimeMillis());
        }
        notifyListeners();
      }
    }
  }

  /**
   * A cached tile is published first; a fresh one ends the call, while a stale one is revalidated
   * with its stored ETag and Last-Modified values.
   */
  private void load(MapTileKey key) throws Exception {
    CacheEntry cached = readCache(key);
    Properties oldHeaders = cached == null ? new Properties() : cached.headers();
    // Without a cache entry freshUntil is 0, and the network request always follows.
    long freshUntil = Long.parseLong(oldHeaders.getProperty("freshUntil", "0"));
    if (cached != null) {
      synchronized (this) {
        memory.put(key, new Tile(cached.bitmap(), State.Ready, freshUntil));
      }
      notifyListeners();
      if (freshUntil > System.currentTimeMillis()) return;
    }

    synchronized (this) {
      // Skips the download when the key left every viewport while the cache was being read.
      if (!isVisible(key)) return;
    }
    String address = config.tileUrlTemplate()
      .replace("{z}", Integer.toString(key.zoom()))
      .replace("{x}", Integer.toString(key.x()))
      .replace("{y}", Integer.toString(key.y()));
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    try {
      connection.setConnectTimeout(config.connectTimeoutMillis());
      connection.setReadTimeout(config.readTimeoutMillis());
      // Redirects are not followed, so any 3xx other than 304 takes the failure path below.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", config.userAgent());
      connection.setRequestProperty("Accept", "image/png");
      String etag = oldHeaders.getProperty("etag", "");
      String lastModified = oldHeaders.getProperty("lastModified", "");
      if (!etag.isEmpty()) connection.setRequestProperty("If-None-Match", etag);
      if (!lastModified.isEmpty()) connection.setRequestProperty("If-Modified-Since", lastModified);
      int status = connection.getResponseCode();
      // A 304 without a cache entry is treated as a failure; with one, the new headers are merged
      // into the stored ones and the old bitmap gets a new freshness time.
      if (status == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
        Properties headers = readHeaders(connection, oldHeaders);
        saveHeaders(key, headers);
        synchronized (this) {
          memory.put(key, new Tile(cached.bitmap(), State.Ready, Long.parseLong(headers.getProperty("freshUntil"))));
          failedUntil.remove(key);
        }
        return;
      }
      if (status != HttpURLConnection.HTTP_OK) {
        String body;
        try (InputStream errorStream = connection.getErrorStream()) {
          body = errorStream == null ? "" : new String(readBytes(errorStream), StandardCharsets.UTF_8);
        }
        // Retry-After may be an HTTP date or a number of seconds; for example "120" gives now +
        // 120000 ms.
        long retryAfter = connection.getHeaderFieldDate("Retry-After", -1L);
        String header = connection.getHeaderField("Retry-After");
        if (header != null && header.matches("[0-9]+")) retryAfter = System.currentTimeMillis() + Long.parseLong(header) * 1000L;
        synchronized (this) {
          // The deadline is at least retryDelayMillis from now, even when Retry-After is absent or
          // earlier.
          failedUntil.put(key, Math.max(retryAfter, System.currentTimeMillis() + config.retryDelayMillis()));
        }
        // Throwing hands the key to drainQueue's catch block, which merges this deadline with
        // Math.max.
        throw new IOException("Tile request failed url=" + address + " status=" + status + " headers=" + connection.getHeaderFields() + " body=" + body);
      }
      byte[] bytes;
      try (InputStream stream = connection.getInputStream()) {
        bytes = readBytes(stream);
      }
      // Reading only the bounds first rejects images wider or taller than 1024 pixels before a
      // full bitmap is allocated.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 1024 || bounds.outHeight > 1024) {
        throw new IOException("Invalid tile image url=" + address + " bytes=" + bytes.length + " headers=" + connection.getHeaderFields());
      }
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (bitmap == null) throw new IOException("Tile cannot be decoded url=" + address + " bytes=" + bytes.length);
      Properties headers = readHeaders(connection, new Properties());
      // readHeaders always sets cacheControl, so this property is never null here.
      boolean noStore = headers.getProperty("cacheControl").toLowerCase(Locale.ROOT).contains("no-store");
      // A failed cache write is only logged; the downloaded tile is still shown.
      if (!noStore) try {
        synchronized (cacheWriteLock) {
          writeFile(imageFile(key), bytes);
          saveHeaders(key, headers);
          // Trimming right after each write keeps the disk cache near its limit.
          trimDiskCache();
        }
      } catch (IOException cacheFailure) {
        Log.w("VmesteMap", "operation=writeTileCache key=" + key + " cache=" + cacheDirectory + " action=displayDownloadedTile", cacheFailure);
      }
      synchronized (this) {
        memory.put(key, new Tile(bitmap, State.Ready, Long.parseLong(headers.getProperty("freshUntil"))));
        failedUntil.remove(key);
        if (noStore) volatileTiles.add(key);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * For a 304, headers missing from the response are taken from the stored ones.
   */
  private Properties readHeaders(HttpURLConnection connection, Properties previous) {
    Properties headers = new Properties();
    String cacheControl = connection.getHeaderField("Cache-Control");
    if (cacheControl == null) cacheControl = previous.getProperty("cacheControl", "");
    headers.setProperty("cacheControl", cacheControl);
    headers.setProperty("etag", connection.getHeaderField("ETag") == null ? previous.getProperty("etag", "") : connection.getHeaderField("ETag"));
    headers.setProperty("lastModified", connection.getHeaderField("Last-Modified") == null ? previous.getProperty("lastModified", "") : connection.getHeaderField("Last-Modified"));
    long now = System.currentTimeMillis();
    long ttl = config.fallbackCacheMillis();
    long expires = connection.getHeaderFieldDate("Expires", -1L);
    // The lifetime defaults to fallbackCacheMillis, becomes Expires minus Date when Expires is
    // present, and max-age overrides both.
    if (expires >= 0) ttl = Math.max(0, expires - connection.getHeaderFieldDate("Date", now));
    for (String directive : cacheControl.toLowerCase(Locale.ROOT).split(",")) {
      String value = directive.trim();
      if (!value.startsWith("max-age=")) continue;
      try {
        // Quotes are stripped and multiplyExact throws on overflow; a bad value is logged and the
        // previous lifetime kept, and if several max-age directives appear the last valid one
        // wins.
        ttl = Math.multiplyExact(Long.parseLong(value.substring("max-age=".length()).replace("\"", "")), 1000);
      } catch (ArithmeticException | NumberFormatException exception) {
        Log.w("VmesteMap", "Invalid cache max-age header=" + cacheControl, exception);
      }
    }
    // no-cache or no-store makes the tile stale at once, so every later request revalidates.
    if (cacheControl.toLowerCase(Locale.ROOT).contains("no-cache") || cacheControl.toLowerCase(Locale.ROOT).contains("no-store")) ttl = 0L;
    // Age is clamped so that multiplying by 1000 cannot overflow; for example max-age=3600 with
    // Age 600 gives 3000000 ms of freshness.
    long ageHeader = Math.min(Math.max(0L, connection.getHeaderFieldLong("Age", 0L)), Long.MAX_VALUE / 1000L);
    ttl = Math.max(0L, ttl - ageHeader * 1000L);
    // Math.min keeps now plus the lifetime from overflowing past Long.MAX_VALUE.
    headers.setProperty("freshUntil", Long.toString(now + Math.min(ttl, Long.MAX_VALUE - now)));
    return headers;
  }

  /**
   * Returns null if either file is missing or anything fails to parse or decode, so the caller
   * falls back to downloading.
   */
  private CacheEntry readCache(MapTileKey key) {
    File image = imageFile(key);
    File metadata = metadataFile(key);
    if (!image.isFile() || !metadata.isFile()) return null;
    try (InputStream stream = new FileInputStream(metadata)) {
      Properties headers = new Properties();
      headers.load(stream);
      // Rejects metadata with a malformed freshness timestamp.
      Long.parseLong(headers.getProperty("freshUntil", "0"));
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
      if (bounds.outWidth < 1 || bounds.outHeight < 1 || bounds.outWidth > 1024 || bounds.outHeight > 1024) {
        throw new IOException("Invalid cached tile dimensions " + image + " width=" + bounds.outWidth + " height=" + bounds.outHeight);
      }
      Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
      if (bitmap == null) throw new IOException("Cached tile cannot be decoded: " + image);
      return new CacheEntry(bitmap, headers);
    } catch (Exception exception) {
      Log.w("VmesteMap", "operation=readTileCache image=" + image + " metadata=" + metadata + " action=downloadVisibleTile", exception);
      return null;
    }
  }

  /**
   * Image and metadata files share the zoom-x-y stem; trimDiskCache relies on this to find pairs.
   */
  private File imageFile(MapTileKey key) {
    return new File(cacheDirectory, key.zoom() + "-" + key.x() + "-" + key.y() + ".png");
  }

  private File metadataFile(MapTileKey key) {
    return new File(cacheDirectory, key.zoom() + "-" + key.x() + "-" + key.y() + ".properties");
  }

  private record CacheEntry(Bitmap bitmap, Properties headers) {}

  /**
   * Serialized in memory first, so writeFile replaces the metadata in one move.
   */
  private void saveHeaders(MapTileKey key, Properties headers) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    headers.store(output, "HTTP tile cache");
    writeFile(metadataFile(key), output.toByteArray());
  }

  /**
   * Writes to a temporary file in the same directory, syncs it and moves it over the target, so
   * readers never see a half-written file; the finally block deletes the temporary file if the
   * move did not happen.
   */
  private void writeFile(File target, byte[] bytes) throws IOException {
    if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs() && !cacheDirectory.isDirectory()) throw new IOException("Cannot create tile cache " + cacheDirectory);
    File temporary = File.createTempFile(target.getName(), ".tmp", cacheDirectory);
    try {
      try (FileOutputStream output = new FileOutputStream(temporary)) {
        output.write(bytes);
        output.getFD().sync();
      }
      Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      if (temporary.exists() && !temporary.delete()) Log.w("VmesteMap", "operation=deleteTemporaryTile path=" + temporary);
    }
  }

  /**
   * Sums every image with its metadata; when over diskCacheBytes, deletes pairs from oldest
   * modification time until the total fits, for example a 12 MB total with a 10 MB limit loses its
   * oldest tiles until at most 10 MB remain.
   */
  private void trimDiskCache() throws IOException {
    File[] files = cacheDirectory.listFiles(file -> file.getName().endsWith(".png"));
    if (files == null) throw new IOException("Cannot list tile cache " + cacheDirectory);
    long total = 0;
    for (File image : files) total += image.length() + new File(cacheDirectory, image.getName().replace(".png", ".properties")).length();
    if (total <= config.diskCacheBytes()) return;
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    for (File image : files) {
      if (total <= config.diskCacheBytes()) break;
      File metadata = new File(cacheDirectory, image.getName().replace(".png", ".properties"));
      long bytes = image.length() + metadata.length();
      if (!image.delete()) throw new IOException("Cannot evict cached tile " + image);
      total -= bytes;
      if (metadata.exists() && !metadata.delete()) throw new IOException("Cannot evict tile metadata " + metadata);
    }
  }

  /**
   * The size is checked after each chunk, so up to one 8192-byte buffer may be read past the limit
   * before the exception.
   */
  private static byte[] readBytes(InputStream stream) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = stream.read(buffer)) != -1) {
      output.write(buffer, 0, count);
      if (output.size() > MAX_TILE_BYTES) throw new IOException("Tile response exceeds " + MAX_TILE_BYTES + " bytes; received=" + output.size());
    }
    return output.toByteArray();
  }

  /**
   * The listener list is copied under the lock, and the callbacks run later on the main thread;
   * listeners collected in between are skipped.
   */
  private void notifyListeners() {
    List<WeakReference<Listener>> listeners = new ArrayList<>();
    synchronized (this) {
      for (Viewport viewport : viewports.values()) listeners.add(viewport.listener());
    }
    main.post(() -> {
      for (WeakReference<Listener> reference : listeners) {
        Listener listener = reference.get();
        if (listener != null) listener.onTilesChanged();
      }
    });
  }

  private record Viewport(Set<MapTileKey> keys, WeakReference<Listener> listener) {}
}
