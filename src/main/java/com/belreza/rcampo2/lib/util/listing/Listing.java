/*
 * Keeps values under keys in insertion order, mirrored in a list that backs size. A key is stored
 * once, and a value already held under another key is refused.
 */
package com.belreza.rcampo2.lib.util.listing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Listing<K, V> {
	private LinkedHashMap<K, V> linkedHashMap = new LinkedHashMap<>();
	private List<V> list = new ArrayList<>();

	/**
	 * Gives the stored value for an existing key without replacing it. Gives null for null input
	 * or a duplicate value, and otherwise stores the pair and returns the value.
	 */
	public V add(K key, V value){
		V v = null;
		if(key != null && value != null){
			if(linkedHashMap.containsKey(key)){
				v = linkedHashMap.get(key);
			}else{
				if(!linkedHashMap.containsValue(value)){
					linkedHashMap.put(key, value);
					v = value;
					list.add(value);
				}
			}
		}
		return v;
	}

	public V get(K key){
		V v = null;
		if(key != null){
			if(linkedHashMap.containsKey(key)){
				v = linkedHashMap.get(key);
			}
		}
		return v;
	}

	public int size(){
		return list.size();
	}
}
