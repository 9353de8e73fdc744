/*
 * Keeps an access-ordered map from each key to the total byte length of its value files, with size
 * as the running sum. open reads the journal and deletes files it does not account for. edit
 * writes values to .tmp files, and commit renames them into place and counts their lengths.
 * trimToSize evicts from the least recently used end. The journal is rewritten after every commit
 * and on flush and close, listing keys eldest first, so reopening restores the order.
 */
package com.zenmevio.adblocker.utils.cache;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded disk cache. An entry is valueCount files "key.0", "key.1", ... in the folder. Once
 * the total size passes maxSize the least recently used entries are removed and the listener hears
 * of each; the journal file keeps that order from one open to the next.
 */
public final class Store implements Closeable {
	public interface Listener {
		void onEntryRemoved(String key);
	}

	private static final String JOURNAL = "journal";

	private final File directory;
	private final int appVersion;
	private final int valueCount;
	private final long maxSize;
	/**
	 * Access order: get and put move a key to the end, so iteration starts with the least recently
	 * used key.
	 */
	private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
	/**
	 * The sum of the lengths held in entries.
	 */
	private long size;
	private Listener listener;

	private Store(File directory, int appVersion, int valueCount, long maxSize) {
		this.directory = directory;
		this.appVersion = appVersion;
		this.valueCount = valueCount;
		this.maxSize = maxSize;
	}

	public static Store open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		// The folder is created if needed; failing to create it is an IOException.
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Can not create " + directory);
		Store store = new Store(directory, appVersion, valueCount, maxSize);
		store.readJournal();
		return store;
	}

	private void readJournal() throws IOException {
		File journal = new File(directory, JOURNAL);
		if (journal.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(journal))) {
				// Another version or value count makes the old entries useless.
				if (("store " + appVersion + " " + valueCount).equals(reader.readLine())) {
					for (String key; (key = reader.readLine()) != null; ) {
						long length = 0;
						// Adds each value file's length. One missing file sets -1 and ends the
						// loop, so the key is skipped and its files are deleted below.
						for (int i = 0; i < valueCount && length >= 0; i++) {
							File file = valueFile(key, i);
							length = file.isFile() ? length + file.length() : -1;
						}
						if (length >= 0) {
							// Keys are put in journal order, which rebuilds the recency order.
							entries.put(key, length);
							size += length;
						}
					}
				}
			}
		}
		// Files of entries the journal does not list (or unfinished edits) are dropped.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				int dot = name.indexOf('.');
				// The part of the name before the first dot is taken as the key, so key.0 of a
				// listed key stays.
				if (!name.equals(JOURNAL) && (dot < 0 || !entries.containsKey(name.substring(0, dot))))
					file.delete();
			}
		}
		// Rewritten at once so that it lists exactly the entries kept.
		writeJournal();
	}

	private void writeJournal() throws IOException {
		try (PrintWriter writer = new PrintWriter(new FileOutputStream(new File(directory, JOURNAL)))) {
			writer.println("store " + appVersion + " " + valueCount);
			for (String key : entries.keySet())
				writer.println(key);
		}
	}

	private File valueFile(String key, int index) {
		return new File(directory, key + "." + index);
	}

	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Null when there is no such entry. */
	public synchronized Snapshot get(String key) throws IOException {
		// The lookup through entries.get also marks the key as recently used.
		return entries.get(key) == null ? null : new Snapshot(key);
	}

	public synchronized Editor edit(String key) {
		// Creating an editor changes nothing; the entry changes only when its commit succeeds.
		return new Editor(key);
	}

	private synchronized void commit(String key, long length) throws IOException {
		Long old = entries.put(key, length);
		// Only the difference is added: replacing 100 bytes with 150 raises size by 50.
		size += length - (old == null ? 0 : old);
		// Trimming runs after the new length is counted. The new entry sits at the recent end, so
		// it goes last, but an entry larger than maxSize on its own is removed too.
		trimToSize();
		writeJournal();
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
		// Stops once size is within maxSize or no entries are left.
		while (size > maxSize && eldest.hasNext()) {
			Map.Entry<String, Long> entry = eldest.next();
			String key = entry.getKey();
			size -= entry.getValue();
			eldest.remove();
			for (int i = 0; i < valueCount; i++)
				valueFile(key, i).delete();
			// The listener is called while the lock is held, after the entry's files are deleted.
			if (listener != null)
				listener.onEntryRemoved(key);
		}
	}

	/** Trims the store to its size limit and writes the journal. */
	public synchronized void flush() {
		trimToSize();
		try {
			writeJournal();
		} catch (IOException e) {
			// flush reports a journal write failure only by printing it; close throws it instead.
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		trimToSize();
		writeJournal();
	}

	public final class Snapshot {
		private final String key;

		private Snapshot(String key) {
			this.key = key;
		}

		public InputStream getInputStream(int index) throws IOException {
			// Opens the value file directly, so it fails if the entry has been removed since the
			// snapshot was taken.
			return new FileInputStream(valueFile(key, index));
		}
	}

	public final class Editor {
		private final String key;

		private Editor(String key) {
			this.key = key;
		}

		/** Writes to a temporary file that commit puts in place. */
		public OutputStream newOutputStream(int index) throws IOException {
			// Uses the same key.index naming as the value files, with .tmp added.
			return new FileOutputStream(new File(directory, key + "." + index + ".tmp"));
		}

		public void commit() throws IOException {
			long length = 0;
			for (int i = 0; i < valueCount; i++) {
				File temp = new File(directory, key + "." + i + ".tmp");
				File file = valueFile(key, i);
				// A value with no temp file keeps its current file, so an edit may rewrite only
				// some of the values.
				if (temp.exists() && !temp.renameTo(file))
					throw new IOException("Can not write " + file);
				// Every value must exist after the renames, or nothing is recorded.
				if (!file.exists())
					throw new IOException("Value " + i + " of " + key + " was not written");
				length += file.length();
			}
			Store.this.commit(key, length);
		}
	}
}
