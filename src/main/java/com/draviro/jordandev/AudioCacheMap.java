/*
 * Keeps cache items in a LinkedHashMap in access order, so every get or put moves an item to the
 * young end and the eldest entry is the least recently used one. All item changes go through
 * synchronized setters that create the item on first touch, and that put can evict another item.
 * merge, save and load copy or parse outside the lock and take it only briefly, so file I/O never
 * runs with the map locked. Both listeners are called while the map's lock is held.
 */
package com.draviro.jordandev;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of an audio cache keyed by uri. At most maxItems are kept: adding
 * one beyond that drops the least recently used item and deletes its file.
 * A map is stored in the app's private file of its cache name, one line an
 * item: uri, path, size, downloaded flag and status, separated by tabs.
 */
public class AudioCacheMap {

	/**
	 * deleted is the result of File.delete, so false means the file was still there and could not
	 * be removed; the entry leaves the map either way.
	 */
	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean deleted);
	}

	/**
	 * A shared empty map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Public and not set by the constructor; it is called only by setStatus, and only when the
	 * status really changes.
	 */
	public StatusListener statusListener;
	public DeleteListener deleteListener;
	/**
	 * Read by removeEldestEntry after each put. For EMPTY it is 0, so any item put into that map
	 * is dropped again at once.
	 */
	private final int maxItems;
	/**
	 * The third argument, true, selects access order: get and put refresh an item, but containsKey
	 * does not, so contains leaves the order alone while isCached and getItem refresh it.
	 */
	private final Map <String, CacheItem > items =
		new LinkedHashMap <String, CacheItem >(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry <String, CacheItem > eldest) {
				// With maxItems 1, putting a keeps size 1 and nothing goes; putting b makes size
				// 2, so a is removed.
				if (size() <= maxItems)
					return (false);
				String path = eldest.getValue().filePath;
				File file = new File(path);
				// An empty path or a missing file skips both the delete and the listener, but the
				// entry is still removed because true is returned.
				if (path.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					if (deleteListener != null)
						deleteListener.onDeleted(eldest.getKey(), path, deleted);
				}
				return (true);
			}
		};

	public AudioCacheMap(int maxItems, DeleteListener deleteListener) {
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String uri) {
		return (items.containsKey(uri));
	}

	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return (item != null && item.downloaded);
	}

	/**
	 * @return The item of the uri, or an empty item if there is none.
	 */
	public synchronized CacheItem getItem(String uri) {
		// The empty item is a new object outside the map, so writes to it never reach the map.
		CacheItem item = items.get(uri);
		return (item != null ? item : CacheItem.empty());
	}

	/**
	 * @return The item of the uri, created if there is none.
	 */
	private CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return (item);
	}

	public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
		CacheItem item = item(uri);
		CacheItem.CacheStatus previous = item.status;
		item.status = status;
		// A new item starts as READY, so setting READY on an unknown uri creates the item but
		// reports no change.
		if (previous != status && statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}

	public synchronized void setDownloaded(String uri, boolean downloaded) {
		item(uri).downloaded = downloaded;
	}

	public synchronized void setSize(String uri, int size) {
		item(uri).size = size;
	}

	/**
	 * Size and status change under one lock, so no reader sees the new size with the old status.
	 */
	public synchronized void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status) {
		item(uri).size = size;
		setStatus(uri, status);
	}

	public synchronized void setFilePath(String uri, String path) {
		item(uri).filePath = path;
	}

	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return (item != null ? item.filePath : "");
	}

	/**
	 * Relies on getFilePath for locking, so an item with no path and a missing uri both give an
	 * empty name.
	 */
	public String getFileName(String uri) {
		String path = getFilePath(uri);
		return (path.length() > 0 ? new File(path).getName() : "");
	}

	/**
	 * @return The cache folder. Android points java.io.tmpdir at the app's
	 *  cache directory, so no Context is needed.
	 */
	public String getDirectory() {
		return (new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath());
	}

	/**
	 * @return A path in the cache folder, named after the uri's last segment,
	 *  that no existing file takes.
	 */
	public String generateFilePath(String uri) {
		String name = uri != null ? uri : "";
		int query = name.indexOf('?');
		if (query >= 0)
			name = name.substring(0, query);
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.length() == 0)
			name = "audio";
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists(); i++)
			file = new File(getDirectory(), i + "_" + name);
		return (file.getPath());
	}

	/**
	 * Adds copies of the other map's items. For a uri in both, the other
	 * map's item is kept.
	 */
	public synchronized void merge(AudioCacheMap other) {
		// The snapshot is taken under the other map's lock and each put under this one, so both
		// locks are never held at once. The copies mean the two maps share no item objects. Items
		// come in the other map's access order, so its most recent items end up most recent here,
		// and puts beyond maxItems evict this map's oldest items.
		for (CacheItem item : other.snapshot()) {
			CacheItem copy = new CacheItem(item.uri);
			copy.filePath = item.filePath;
			copy.size = item.size;
			copy.downloaded = item.downloaded;
			copy.status = item.status;
			items.put(copy.uri, copy);
		}
	}

	/**
	 * Copies the values in access order, so callers can iterate and write without holding the lock
	 * or seeing later changes.
	 */
	private synchronized List <CacheItem > snapshot() {
		return (new ArrayList <CacheItem >(items.values()));
	}

	/**
	 * Writes the items to the app's private file of that name.
	 */
	void save(Context context, String filename) throws IOException {
		// Not synchronized; it writes from a snapshot. Lines go least recent first, so a later
		// load rebuilds the same order. MODE_PRIVATE replaces an existing file.
		try (Writer writer = new BufferedWriter(new OutputStreamWriter(
				context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))) {
			for (CacheItem item : snapshot())
				writer.write(item.uri + "\t" + item.filePath + "\t" + item.size + "\t" +
						item.downloaded + "\t" + item.status.name() + "\n");
		}
	}

	/**
	 * Adds the items read from the app's private file of that name.
	 * @throws java.io.FileNotFoundException If there is no such file.
	 * @throws IOException If the file cannot be read.
	 */
	void load(Context context, String filename) throws IOException {
		// Adds to the items already present rather than replacing them, and a uri already in the
		// map takes the file's values.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.openFileInput(filename), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// The limit -1 keeps trailing empty fields, so "u\t\t0\tfalse\tREADY", which has
				// an empty path, still splits into 5 fields.
				String[] fields = line.split("\t", -1);
				// Items read before a bad line stay in the map when this throws.
				if (fields.length != 5)
					throw new IOException("Unreadable cache line: " + line);
				CacheItem item = new CacheItem(fields[0]);
				item.filePath = fields[1];
				// A non-numeric size throws NumberFormatException and an unknown status name makes
				// valueOf throw; both are IllegalArgumentExceptions, which the catch below turns
				// into an IOException.
				item.size = Integer.parseInt(fields[2]);
				item.downloaded = Boolean.parseBoolean(fields[3]);
				item.status = CacheItem.CacheStatus.valueOf(fields[4]);
				// The lock is taken per line and not held while reading.
				synchronized (this) {
					items.put(item.uri, item);
				}
			}
		} catch (IllegalArgumentException ex) {
			throw new IOException("Unreadable cache file: " + filename, ex);
		}
	}

}
