/*
 * Bounds memory by summing getObjectSize over entries held in a HashMap and in a doubly linked
 * recency list, where first is the most recently used and last the least. Whenever the total
 * reaches maxSize, entries are evicted from the last end into softMap as SoftReferences. get
 * revives a surviving soft entry by putting it back as the most recent.
 */
package org.renralor.android.pizzaplacc.tools;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class ObjectCache<K, V extends ObjectCache.CachedObject> {
	/**
	 * next points toward newer entries and prev toward older ones; key lets eviction find the map
	 * entry from a list node.
	 */
	public static abstract class CachedObject {
		protected Object key;
		protected CachedObject next = null;
		protected CachedObject prev = null;

		public abstract int getObjectSize();
	}

	private Map<K, V> cache;
	protected int totalSize = 0;
	/**
	 * The default limit is 1 MiB in whatever units getObjectSize returns.
	 */
	protected int maxSize = 1024 * 1024;
	protected CachedObject first = null;
	protected CachedObject last = null;
	protected Map<K, SoftReference<V>> softMap;

	public ObjectCache() {
		cache = new HashMap<K, V>();
		softMap = new HashMap<K, SoftReference<V>>();
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		checkSizeLimit();
	}

	/**
	 * softMap is left as is, so get can still revive entries evicted before the clear.
	 */
	public void clear() {
		this.cache.clear();
		this.totalSize = 0;
		this.first = null;
		this.last = null;
	}

	/**
	 * Removing first undoes the old entry's size and list node, so putting the same key twice
	 * counts only the new object.
	 */
	public void put(K key, V object) {
		object.key = key;
		remove(key);
		cache.put(key, object);
		totalSize += object.getObjectSize();
		addToFirst(object);
		checkSizeLimit();
	}

	public void remove(K key) {
		// An older copy evicted to the soft map must not come back after a remove or a new put.
		softMap.remove(key);
		if (cache.containsKey(key)) {
			V object = cache.remove(key);
			totalSize -= object.getObjectSize();
			removeFromList(object);
		}
	}

	public V get(K key) {
		V object = cache.get(key);

		if (object != null) {
			objectToFirst(object);
		} else {
			SoftReference<V> obj = softMap.get(key);

			if (obj != null) {
				object = obj.get();
				softMap.remove(key);

				if (object != null)
					put((K) object.key, object);
			}
		}

		return object;
	}

	public boolean contains(K key) {
		return cache.containsKey(key);
	}

	private void checkSizeLimit() {
		// Uses >=, so reaching the limit exactly evicts: with a limit of 100, putting 60 then 40
		// evicts the 60 entry. An object larger than the limit is evicted right after its own put.
		while (totalSize >= maxSize) {
			CachedObject evicted = this.last;

			if (evicted == null)
				break;

			cache.remove(evicted.key);
			totalSize -= evicted.getObjectSize();
			removeFromList(evicted);
			softMap.put((K) evicted.key, new SoftReference<V>((V) evicted));
		}
	}

	// moves object to the head of list
	private void objectToFirst(CachedObject obj) {
		// Requires obj to be in the list; because it is not first, obj.next is non-null.
		if (obj == this.first)
			return;

		obj.next.prev = obj.prev;

		if (obj == this.last)
			this.last = obj.next;
		else
			obj.prev.next = obj.next;

		obj.next = null;
		obj.prev = this.first;
		this.first.next = obj;
		this.first = obj;
	}

	private void removeFromList(CachedObject obj) {
		// With one element, obj must be that element, and the list becomes empty.
		if (this.first == this.last) {
			this.first = this.last = null;
		} else if (obj == this.first) {
			obj.prev.next = obj.next;
			this.first = obj.prev;
		} else if (obj == this.last) {
			obj.next.prev = obj.prev;
			this.last = obj.next;
		} else {
			obj.next.prev = obj.prev;
			obj.prev.next = obj.next;
		}
	}

	private void addToFirst(CachedObject obj) {
		obj.next = null;
		obj.prev = this.first;

		if (this.first == null)
			this.last = obj;
		else
			this.first.next = obj;

		this.first = obj;
	}
}
