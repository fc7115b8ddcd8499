/*
 * Stores values in a tree addressed by dot-separated keys, where each segment of a key names one
 * level of nested KeyTreeElement nodes below a root. Every read or write goes through
 * walkToElement, which creates any missing nodes on the way, so lookups also grow the tree.
 * Sub-trees from getSubTree share their nodes with this tree, so a write through either one is
 * seen by both. The size, emptiness and key set of the Map view cover only the root's direct
 * children.
 */
package cmg.tools.ffs.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KeyTree<E> implements Map<String, E> {

	KeyTreeElement<E> root;
	/**
	 * split takes a regex, so the dot is escaped; "a.b.c" yields three levels.
	 */
	final String delim = "\\."; //$NON-NLS-1$
	public KeyTree() {
		root = new KeyTreeElement<E>();
	}

	public KeyTree(KeyTreeElement<E> root) {
		this.root = root;
	}

	public boolean hasSubTree() {
		return root.hasSubTree();
	}

	public KeyTree(Map<String, E> otherMap) {
		this();
		this.putAll(otherMap);
	}

	@Override
	public E put(String key, E value) {
		// The node is created if absent, so put returns null for a new key.
		KeyTreeElement<E> kte = walkToElement(key);
		E oldValue = kte.element;
		kte.element = value;
		return oldValue;
	}

	@Override
	public void putAll(Map<? extends String, ? extends E> otherMap) {
		for (Entry<? extends String, ? extends E> entry : otherMap.entrySet()) {
			this.put(entry.getKey(), entry.getValue());
		}
	}

	public E get(String key) {
		KeyTreeElement<E> kte = walkToElement(key);
		return kte.element;
	}
	
	/**
	 * Follow the tree and find the sub tree
	 * 
	 * @param key dot separated key.
	 * @return the tree from the key on as substree. If no tree existed
	 * yet, that key is initialized with a new tree
	 */
	public KeyTree<E> getSubTree(String key) {
		KeyTreeElement<E> kte = walkToElement(key);
		return new KeyTree<E>(kte);
	}

	/**
	 * Example: walking "a.b" from an empty root creates node "a" under the root and "b" under "a",
	 * then returns "b"; a later walk of "a.c" reuses "a".
	 */
	private KeyTreeElement<E> walkToElement(String key) {
		String[] parts = key.split(delim);
		KeyTreeElement<E> kte = root;
		for (String p : parts) {
			KeyTreeElement<E> ktenew = kte.get(p);
			if (ktenew == null) {
				ktenew = new KeyTreeElement<E>();
				kte.put(p, ktenew);
			}
			kte = ktenew;
		}
		return kte;
	}

	public Set<Entry<String, KeyTreeElement<E>>> keyTreeEntrySet() {
		return root.entrySet();
	}
	
	@Override
	public String toString() {
		return root.toString();
	}
	
	// Virtual functions
	@Override
	public int size() {
		// With keys "a.b" and "a.c" this is 1, since only "a" sits under the root.
		return root.size();
	}

	@Override
	public boolean isEmpty() {
		return root.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		// Goes through walkToElement, so asking about an absent key creates its nodes, and a node
		// holding null counts as absent.
		return get(key) != null;
	}

	@Override
	public boolean containsValue(Object value) {
		// No implementation
		throw new RuntimeException("Not implemented!"); //$NON-NLS-1$
	}

	@Override
	public E get(Object key) {
		// A null key becomes the text "null" here.
		return get(String.valueOf(key));
	}

	@Override
	public E remove(Object key) {
		throw new RuntimeException("Not implemented!"); //$NON-NLS-1$
	}

	@Override
	public void clear() {
		throw new RuntimeException("Not implemented!"); //$NON-NLS-1$
	}

	@Override
	public Set<String> keySet() {
		return root.keySet();
	}

	@Override
	public Collection<E> values() {
		throw new RuntimeException("Not implemented!"); //$NON-NLS-1$
	}

	@Override
	public Set<java.util.Map.Entry<String, E>> entrySet() {
		throw new RuntimeException("Not implemented!"); //$NON-NLS-1$
	}

	/**
	 * One level in a key tree hierarchy.
	 */
	public static class KeyTreeElement<E> {
		ConcurrentHashMap<String, KeyTreeElement<E>> keyMap = new ConcurrentHashMap<String, KeyTree.KeyTreeElement<E>>();
		E element = null;

		public KeyTreeElement<E> get(String key) {
			return keyMap.get(key);
		}

		public Set<String> keySet() {
			return keyMap.keySet();
		}

		public boolean isEmpty() {
			return keyMap.isEmpty();
		}

		public int size() {
			return keyMap.size();
		}

		public E get() {
			return element;
		}

		public KeyTreeElement<E> put(String key, KeyTreeElement<E> value) {
			return keyMap.put(key, value);
		}

		public boolean hasSubTree() {
			return !keyMap.isEmpty();
		}

		public Set<Entry<String, KeyTreeElement<E>>> entrySet() {
			return keyMap.entrySet();
		}
		
		@Override
		public String toString() {
			return "{" + element + "} " + keyMap.toString();
		}
	}

}
