/*
 * Keeps string and long preferences in two in-memory maps, with one store per name, and persists
 * them to a file in the files directory. getInstance creates each store once, loading its file or,
 * if that is absent, importing an existing SharedPreferences XML file of the same name. Editors
 * change the maps under the store's lock; apply counts the edit and posts at most one delayed
 * FlushTask, which hands flushRunnable to a background thread. flushRunnable snapshots the maps
 * and writes them only if edits happened since the last save. The file holds string key/value
 * pairs, a marker, key/long pairs, then the marker again.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import stream.StreamFormatException;
import stream.StreamReader;
import stream.StreamWriter;

/**
 * Map based replacement for SharedPreferences. Edits are written to a file in the app's files
 * directory by a delayed background task.
 */
public final class PrefStore {
  /**
   * Ends each of the two sections in the file; load stops reading a section when it reads this
   * string as a key.
   */
  private static final String END_MARKER = "~~%%!!";
  /**
   * Stores by name, guarded by synchronizing on this map so each name gets a single instance.
   */
  private final static HashMap instances = new HashMap();
  /**
   * Delay before a flush runs; apply calls made within this window share one write.
   */
  private final static int WRITE_DEBOUNCE_MILLIS = 100;

  private final File file;
  private final Map strings = new HashMap();
  private final Map longs = new HashMap();
  /**
   * True while a FlushTask is posted and has not yet run; apply sets it with compareAndSet so only
   * one task is posted at a time.
   */
  final AtomicBoolean writeScheduled = new AtomicBoolean();
  /**
   * editCount counts apply calls and savedEdits holds the count last written; savedEdits starts at
   * -1 so the first flush writes even when editCount is still 0.
   */
  private final AtomicInteger editCount = new AtomicInteger(0);
  private final AtomicInteger savedEdits = new AtomicInteger(-1);

  /**
   * Holding the instances lock through load or import means two callers for one name never build
   * two stores, but it also blocks other names while a file is read.
   */
  public static PrefStore getInstance(String name, Context context) {
    synchronized (instances) {
      PrefStore result = (PrefStore) instances.get(name);
      if (result == null) {
        // Data files live in the ab subdirectory of the files directory, named after the store
        // with a .dat extension.
        File dir = new File(context.getFilesDir(), "ab");
        dir.mkdirs();
        File file = new File(dir, name + ".dat");
        result = new PrefStore(file);
        if (file.exists()) {
          result.load();
        } else {
          // Check if shared_preferences file exists.
          File sharedPrefsFile = new File(context.getFilesDir().getParent(),
              "shared_prefs/" + name + ".xml");
          // The XML path is built from the parent of the files directory; import runs only when no
          // .dat file exists, so it happens once per name.
          if (sharedPrefsFile.exists()) {
            SharedPreferences prefs = context.getSharedPreferences(name, 0);
            result.importFrom(prefs);
          }
        }
        // Registered even if load or import failed, so later calls reuse this store instead of
        // retrying.
        instances.put(name, result);
      }
      return result;
    }
  }

  private PrefStore(File file) {
    this.file = file;
    // The file where the data is being stored.
  }

  /**
   * Ints widen to long and booleans become 1 or 0, so all numeric values land in longs; floats,
   * string sets and any other type are only logged, not imported.
   */
  private synchronized void importFrom(SharedPreferences prefs) {
    // Import the values of the given SharedPreferences.
    Map<String, ?> map = prefs.getAll();
    for (Map.Entry<String, ?> e : map.entrySet()) {
      Object value = e.getValue();
      if (value instanceof String) {
        strings.put(e.getKey(), (String) value);
      } else if (value instanceof Long) {
        longs.put(e.getKey(), (Long) value);
      } else if (value instanceof Integer) {
        longs.put(e.getKey(), ((Integer) value).longValue());
      } else if (value instanceof Boolean) {
        longs.put(e.getKey(), ((Boolean) value).booleanValue() ? 1L : 0L);
      } else {
        Log2.warn("Unhandled value type:  " + e.getKey() + " " + value + " " + value.getClass());
      }
    }
    // commit schedules a flush so the imported values reach the .dat file, which makes later
    // startups load that file instead of importing again.
    edit().commit();
  }

  Runnable flushRunnable = new Runnable() {
    @Override
    public void run() {
      // Save the strings and longs to disk. This is synchronized so that only
      // one flush task can run at a time.
      try {
        synchronized (savedEdits) {
          // The count is read before the maps are copied, so an edit applied during the copy
          // raises editCount past editNum and is written by the flush that edit schedules.
          int editNum = editCount.get();
          if (editNum <= savedEdits.get()) {
            // No edits since last save - return.
            return;
          }

          ByteArrayOutputStream bos = new ByteArrayOutputStream(0x8000);
          StreamWriter writer = StreamWriter.newInstance(bos, 128);
          Map stringsCopy;
          Map longsCopy;
          // Copies are taken under the store lock, so editors wait only for the copy and not for
          // the disk write.
          synchronized (PrefStore.this) {
            stringsCopy = new HashMap(strings);
            longsCopy = new HashMap(longs);
          }
          for (Map.Entry e : (Set<Map.Entry>) stringsCopy.entrySet()) {
            writer.writeString((String) e.getKey());
            writer.writeString((String) e.getValue());
          }
          writer.writeString(END_MARKER);
          for (Map.Entry e : (Set<Map.Entry>) longsCopy.entrySet()) {
            writer.writeString((String) e.getKey());
            writer.writeLong((Long) e.getValue());
          }
          writer.writeString(END_MARKER);
          writer.flush();
          bos.close();
          byte data[] = bos.toByteArray();
          // Writing to a .tmp file and renaming it over the target leaves the old file intact if
          // the write fails part way.
          File temp = new File(file.getPath() + ".tmp");
          writeBytes(temp, data);
          makeWritable(file);
          // If the rename fails, the target is deleted and the rename retried; as a last resort
          // the bytes are written straight to the target.
          if (!temp.renameTo(file)) {
            Log2.warn("rename " + temp + " to " + file + " failed.");
            if (!file.delete()) {
              Log2.warn("unable to delete file " + file);
            }
            boolean succeeded = false;
            if (!temp.exists()) {
              Log2.warn("temp file is gone after failed rename " + temp);
            } else if (temp.renameTo(file)) {
              succeeded = true;
              Log2.warn("rename succeeded after deleting target file");
            }
            if (!succeeded) {
              Log2.warn("writing file directly");
              writeBytes(file, data);
            }
          }
          // Recorded only after the write completes; an exception skips this line, so those edits
          // still count as unsaved and the next flush writes them.
          savedEdits.set(editNum);
        }
      } catch (Exception e) {
        Log2.error("Couldn't write to " + file, e);
      }
    }
  };

  /**
   * Clears a read-only flag on an existing file so the rename or overwrite can replace it; the
   * result of setWritable is ignored.
   */
  private static void makeWritable(File file) {
    if (file.exists() && !file.canWrite()) {
      Log2.warn("making file " + file + " writable.");
      file.setWritable(true);
    }
  }

  private static void writeBytes(File file, byte[] data) throws IOException {
    makeWritable(file);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      fos.write(data);
    } finally {
      IoUtils.closeQuietly(fos);
    }
  }

  private void load() {
    // Load the map with values from disk.
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(file),  0x8000);
      StreamReader reader = StreamReader.newInstance(is);
      String key;
      synchronized (PrefStore.this) {
        // Reads string pairs until the marker, then key/long pairs until the second marker;
        // entries are put as they are read, so a file that breaks off part way leaves the earlier
        // entries in the maps.
        while (!END_MARKER.equals(key = reader.readString())) {
          String value = reader.readString();
          strings.put(key, value);
        }
        while (!END_MARKER.equals(key = reader.readString())) {
          long value = reader.readLong();
          longs.put(key, value);
        }
      }
    } catch (Exception e) {
      Log2.error("Error reading from " + file, e);
      // Only a format error deletes the file; other read errors keep it for the next load.
      if (e instanceof StreamFormatException) {
        // Throw away the contents of this file.
        try {
          file.delete();
        } catch (Exception e1) {
          /* Ignore again */
        }
      }
    } finally {
      IoUtils.closeQuietly(is);
    }
  }

  /**
   * Each editor writes straight into the shared maps, so getters see changes at once, before apply
   * or commit; apply only schedules persistence.
   */
  public final SharedPreferences.Editor edit() {
    return new SharedPreferences.Editor() {
      @Override
      public SharedPreferences.Editor putString(String key, String value) {
        synchronized (PrefStore.this) {
          strings.put(key, value);
        }
        return this;
      }

      @Override
      public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        throw new UnsupportedOperationException();
      }

      @Override
      public SharedPreferences.Editor putInt(String key, int value) {
        synchronized (PrefStore.this) {
          longs.put(key, (long) value);
        }
        return this;
      }

      @Override
      public SharedPreferences.Editor putLong(String key, long value) {
        synchronized (PrefStore.this) {
          longs.put(key, value);
        }
        return this;
      }

      @Override
      public SharedPreferences.Editor putFloat(String key, float value) {
        // Floats are stored as their IEEE bit pattern widened to long, e.g. 1.0f as 1065353216, so
        // reading one back needs Float.intBitsToFloat on the getInt result.
        int intValue = Float.floatToIntBits(value);
        synchronized (PrefStore.this) {
          longs.put(key, (long) intValue);
        }
        return this;
      }

      @Override
      public SharedPreferences.Editor putBoolean(String key, boolean value) {
        synchronized (PrefStore.this) {
          longs.put(key, value ? 1L : 0L);
        }
        return this;
      }

      // Removes the key from both maps, since a key may sit in either.
      @Override
      public SharedPreferences.Editor remove(String key) {
        synchronized (PrefStore.this) {
          strings.remove(key);
          longs.remove(key);
        }
        return this;
      }

      @Override
      public SharedPreferences.Editor clear() {
        synchronized (PrefStore.this) {
          strings.clear();
          longs.clear();
        }
        return this;
      }

      @Override
      public boolean commit() {
        // commit does not write synchronously; it schedules the same debounced flush as apply and
        // always reports true.
        apply();
        return true;
      }

      @Override
      public void apply() {
        // Schedule a flush after some delay if one is not scheduled already. This avoids doing
        // consecutive writes when the changes happen one after another.
        editCount.incrementAndGet();
        // Only the first apply since the last FlushTask run posts a task; later ones just raise
        // editCount, which the pending flush picks up.
        if (writeScheduled.compareAndSet(false, true)) {
          MainHandler.postDelayed(new FlushTask(PrefStore.this), WRITE_DEBOUNCE_MILLIS);
        }
      }
    };
  }


  public synchronized boolean contains(String key) {
    return strings.containsKey(key) || longs.containsKey(key);
  }

  public synchronized String getString(String key, String defValue) {
    String result = (String) strings.get(key);
    return result != null ? result : defValue;
  }

  /**
   * Truncates the stored long to int, so a value of 2^32 + 5 comes back as 5.
   */
  public synchronized int getInt(String key, int defValue) {
    Long value = (Long) longs.get(key);
    return value != null ? value.intValue() : defValue;
  }

  public synchronized long getLong(String key, long defValue) {
    Long value = (Long) longs.get(key);
    return value != null ? value : defValue;
  }
}
