package com.meltatra.portalserver.profile.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hash table plus a fixed-size ring of keys. Once the ring is full, each new key overwrites and
 * evicts the oldest one.
 */
public class CacheHash {

	/**
	 * This is static, so every constructor replaces it. All instances and the static methods share
	 * the table built last.
	 */
	private static Map cacheTable;

	private int capacity = 100;

	private float loadFactor = (float)0.75;

	boolean	queueFull = false;
	// keys in insertion order, used as a ring to evict the oldest entry
	private List profVec = null;
	int	profPtr = 0;

	/** Creates new CacheHash */
	public CacheHash() {
		// Sized so that capacity entries fit under the load factor without rehashing, e.g. 100 /
		// 0.75 + 2 = 135.
		int realSize = (int)((capacity)/(loadFactor) + 2);
		cacheTable = Collections.synchronizedMap(new HashMap(realSize, loadFactor));
		if ( ProfileServiceManager.ppDebug.debugEnabled()) {
			ProfileServiceManager.ppDebug.message("CacheHash() : real size="+realSize+"  capacity="+capacity);
		} 
		profVec = new ArrayList(capacity);
		profPtr = 0;
	}

	public CacheHash(int size) {
		// A negative size becomes 0, and then cached puts store nothing.
		if ( size < 0 ) {
			size = 0;
		}
		capacity = size;
		int realSize = (int)((capacity)/(loadFactor) + 2);
		cacheTable = Collections.synchronizedMap(new HashMap(realSize, loadFactor));
		profVec = new ArrayList(capacity);
		profPtr = 0;
		if ( ProfileServiceManager.ppDebug.debugEnabled()) {
			ProfileServiceManager.ppDebug.message("CacheHash() : real size="+realSize+"  capacity="+capacity);
		} 
	}

	public CacheHash(int size, float fillRatio) {
		if ( size < 0 ) {
			size = 0;
		}
		capacity = size;
		loadFactor = fillRatio;
		int realSize = (int)((capacity)/(loadFactor) + 2);
		cacheTable = Collections.synchronizedMap(new HashMap(realSize, loadFactor));
		profVec = new ArrayList(capacity);
		profPtr = 0;
		if ( ProfileServiceManager.ppDebug.debugEnabled()) {
			ProfileServiceManager.ppDebug.message("CacheHash() : real size="+realSize+"  capacity="+capacity);
		} 
	}

	/**
	 * Returns the value to which the specified key is mapped in this hash table.
	 */
	public Object get (Object key) {
		return (cacheTable.get(key));
	}

	/**
	 * Returns the shared hash table backing the cache.
	 */
	public static Map getCacheTable() {
		return cacheTable;
	}

	/**
	 * *
	 *	Private Method. Returns boolean value isFull.
	 */
	private boolean isFull() {
	// First check to see if we've allready passed the
	// boundary.
		if (queueFull) {
			return true;
		}
	// No.  Check to see if the queue has reached capacity.
		if (profVec.size() >= capacity) {
			// Nothing here resets queueFull, so once full the ring stays in overwrite mode.
			queueFull = true;
			ProfileServiceManager.ppDebug.message("CacheHash is FULL");
			return true;
		}
		return false;
	}

	/**
	 * Maps the specified key to the specified value in this hash table. When the cache is full the oldest key is
	 * evicted.
	 */
	public synchronized Object put (Object key, Object value) {
	// return null (still) when capacity is 0.
	// a.k.a. don't add anything to the hash table.
		if (capacity == 0) {
			return null;
		}
		// Only keys new to the table enter the ring. An existing key just gets its value replaced
		// and keeps its slot.
		Object ret = cacheTable.get (key);
		if (ret == null) {
			if (isFull()) {
				Object rm = null;
		// GET the object out of the vector and 
		// REMOVE it from the hash table
				try {
					// Once the ring is full, the slot under profPtr holds the oldest key.
					rm = profVec.get(profPtr);
				} catch (ArrayIndexOutOfBoundsException excar) {
					profPtr = 0;
				}
				if (rm != null) {
					cacheTable.remove(rm);
					if ( ProfileServiceManager.ppDebug.debugEnabled()) {
						ProfileServiceManager.ppDebug.message("cH.put(O,O) : Full, remove one from hashtable : "+rm);
					} 
				}
	// remove, replace it and let's move on
				profVec.set(profPtr++, key);
			} else {
		// not full yet: append the key to the vector
				profVec.add(profPtr++, key);
			}

	// must reset to 0 after put it in the vector.
	// NOTE: put does the actual filling with key & avoids duplicates.
			if (profPtr == capacity) {
				// Wraps the pointer: with capacity 3, slots 0, 1, 2 are filled and the next key
				// goes back to 0.
				profPtr = 0;
			}
		}
		if ( ProfileServiceManager.ppDebug.debugEnabled()) {
			ProfileServiceManager.ppDebug.message("CacheHash(O,O) : PUT ONE PROFILE to cache : "+key);
		} 
		cacheTable.put (key, value);
		return ret;
	}

	/**
	 * Maps the specified key to the specified value in this hash table.
	 * <p>
	 * The key is queued for eviction only when cache is true and the key has no value yet; otherwise the value is
	 * just stored in the hash table.
	 */
	public synchronized Object put (Object key, Object value, boolean cache) {

		// With cache false the value is stored even at capacity 0 and never enters the ring, so
		// the ring never evicts it.
		if (cache && capacity == 0) {
			return null;
		}
		// A key already in the table keeps its ring slot whatever cache is.
		Object ret = cacheTable.get (key);// return orig. value
		if (cache && ret == null ) {
			if (isFull()) {

	/* GET the object out of the vector and REMOVE it from the hash table
	 */
				Object rm = null;
				try {
					rm = profVec.get(profPtr);
				} catch (ArrayIndexOutOfBoundsException excar) {
					profPtr = 0;
				}
				if (rm != null) {
					cacheTable.remove(rm);
					if ( ProfileServiceManager.ppDebug.debugEnabled()) {
						ProfileServiceManager.ppDebug.message("cH.put(OOb) : Full, Remove one from hashtable : "+rm);
					} 
				}
	// remove, replace it and let's move on              
				profVec.set(profPtr++, key);
			} else {
	// not full yet: append the key to the vector
				profVec.add(profPtr++, key);
			}
	//must reset profPtr to 0 after we put it in the vector.
	// NOTE: put does the actual filling with key &
	// avoids duplicates.

			if (profPtr == capacity) {
				profPtr = 0;
			}
		}
		if ( ProfileServiceManager.ppDebug.debugEnabled()) {
			ProfileServiceManager.ppDebug.message("CacheHash.put(OOb) : PUT ONE PROFILE(b) to hashtable : "+key);
		} 
		cacheTable.put (key, value);
		return ret;
	}

	/**
	 * Removes from the table only. The key stays in the ring until its slot is overwritten.
	 */
	public static synchronized void remove(Object key) {
		cacheTable.remove(key);
	}

	public static int size() {
		return cacheTable.size();
	}

}
