/*
 * A Map kept as a list of entries in insertion order, with every key lookup a linear scan. put
 * replaces the value of an existing key in place or appends a new entry, and always returns null
 * instead of the previous value. AbstractMap builds the other map operations on entrySet, which
 * returns the live backing list.
 */
package ru.rl.android.spkey.core;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SimpleMap<K,V> extends AbstractMap<K, V> implements Serializable {

	private static final long serialVersionUID = 5876531743748612996L;

	/**
	 * The only storage; changes made through entrySet change the map itself.
	 */
	private SimpleMapKeySet<K, V> _set;
	
	public SimpleMap() {
		super();
		_set = new SimpleMapKeySet<K, V>();
	}
	
	
	@Override
	public Set<Entry<K, V>> entrySet() {
		return _set;
	}

	@Override
	public V put(K key, V value) {
		_set.add(new SimpleMapEntry<K, V>(key, value), true);
		// Callers cannot tell a replacement from an insertion, since null is always returned.
		return null;
	}
	
	private static class SimpleMapEntry<K, V> implements Entry<K, V>, Serializable {
		private static final long serialVersionUID = 2604931386257045131L;

		K _key;
		V _value;
		
		public SimpleMapEntry(K key, V value) {
			super();
			this._key = key;
			this._value = value;
		}
		
		@Override
		public K getKey() {
			return _key;
		}

		@Override
		public V getValue() {
			return _value;
		}

		@Override
		public V setValue(V value) {
			V result = _value;
			this._value = value;
			return result;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Entry && Objects.equals(_key, ((Entry<?, ?>) o).getKey())
					&& Objects.equals(_value, ((Entry<?, ?>) o).getValue());
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(_key) ^ Objects.hashCode(_value);
		}
		
	}
	
	private static class SimpleMapKeySet<K,V> extends ArrayList<Entry<K,V>> implements Set<Entry<K, V>> {
		private static final long serialVersionUID = 3018150676280249049L;

		/**
		 * Keys are compared null-safely with equals. On a match with replace true, the value is
		 * updated and true returned; with replace false nothing changes and false is returned.
		 * Unmatched entries are appended.
		 */
		public boolean add(Entry<K, V> e, boolean replace) {
			for (Entry<K,V> i : this)
				if (i.getKey() == null ? e.getKey() == null : i.getKey().equals(e.getKey())) {
					boolean result;
					if (replace) {
						i.setValue(e.getValue());
						result = true;
					}
					else
						result = false;
					return result;
				}
			return super.add(e);
		}
		/**
		 * Set semantics: adding an entry whose key is already present leaves the map unchanged and
		 * returns false.
		 */
		@Override
		public boolean add(Entry<K, V> e) {
			return add(e, false);
		}
	}
	
}
