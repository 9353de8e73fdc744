/*
 * Keeps tabs keyed by long ids in access order and drops the least recently used one once the
 * count passes a limit, telling a listener first.
 */
package com.zenmevio.adblocker.tabs;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruTabCache<T extends Tab> extends LinkedHashMap<Long, T> {
	private int maxSize;
	private final EvictionListener<T> listener;

	// Null values are never stored
	@Override
	public T put(Long key, T value) {
		return putTab(key, value);
	}

	public LruTabCache(int maxSize, EvictionListener<T> evictionListener) {
		super(maxSize, 0.75f, true);
		this.maxSize = maxSize;
		this.listener = evictionListener;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<Long, T> eldest) {
		// With maxSize 3, the fourth insert hands the least recently accessed tab to the listener,
		// then removes it.
		boolean evicted = size() > maxSize;
		if (evicted)
			listener.onEvict(eldest.getValue());

		return evicted;
	}

	public T putTab(Long key, T value) {
		if (value != null)
			return super.put(key, value);

		return null;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public interface EvictionListener<T> {
		void onEvict(T tab);
	}
}
