/*
 * Generic store that pairs each string key with an alias of type A and keeps the key and its
 * TagValue under that alias, so entries can be found by either. A third map records the last
 * non-null value of staleable tags, under the joined tag path prefix and key. Writes and removals
 * take one lock so the three maps change together, while reads go straight to the concurrent maps
 * without it. Aliases come either from the caller or from the optional generator.
 */
package com.valsaria.mqtt.common.model;

import com.valsaria.common.sparkplug.model.Alias;
import com.valsaria.common.util.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AliasedMap<A> {
	private static Logger logger = LoggerFactory.getLogger(AliasedMap.class.getName());
	/**
	 * Key-to-alias map, updated together with tagMap by every write method under mapLock.
	 */
	private final Map<String, Alias<A>> aliasMap;
	private final Map<Alias<A>, Pair<String, TagValue>> tagMap;
	private final Map<String, Object> tagsToStaleMap;
	/**
	 * May be null; then any put that needs a new alias throws.
	 */
	private RandomAliasGenerator<A> generator;
	private final Object mapLock;
	
	public AliasedMap(RandomAliasGenerator<A> generator) {
		aliasMap = new ConcurrentHashMap<String, Alias<A>>();
		tagMap = new ConcurrentHashMap<Alias<A>, Pair<String, TagValue>>();
		tagsToStaleMap = new ConcurrentHashMap<String, Object>();
		this.generator = generator;
		mapLock = new Object();
	}

	public void clear() {
		synchronized (mapLock) {
			aliasMap.clear();
			tagMap.clear();
			tagsToStaleMap.clear();
		}
	}
	
	public void put(String key, TagValue tag) throws Exception {
		synchronized (mapLock) {
			// An existing key keeps its alias, so a repeat put for key "Temp" replaces the value
			// while its alias stays the same.
			Alias<A> alias = contains(key) ? aliasMap.get(key) : generateAlias();
			put(key, alias, tag);
		}
	}
	
	public void put(String key, Alias<A> alias, TagValue tagValue) throws Exception {
		synchronized (mapLock) {
			if (key == null) {
				logger.warn("A key is required for an AliasedMap entry");
				throw new Exception("key is required");
			}
				
			if (alias == null) {
				alias = generateAlias();
			}
			
			// Remove the old alias if one already exists
			if (aliasMap.containsKey(key)) {
				// Removing first drops the key's old alias from tagMap along with its stale entry,
				// so a new alias does not leave the old one behind. The lock is reentrant, so this
				// nested call does not block.
				remove(key);
			}
			
			aliasMap.put(key, alias);
			tagMap.put(alias, Pair.of(key, tagValue));
			
			// A stale entry is written only for a staleable tag whose qualified value and inner
			// value are both non-null; otherwise this put records none.
			if (tagValue.isStaleable() && tagValue.getQualifiedValue() != null && tagValue.getQualifiedValue().getValue() != null) {
				tagsToStaleMap.put(StringUtils.join(new String[] { tagValue.getTagPathPrefix(), key }), tagValue.getQualifiedValue().getValue());
			}
		}
	}
	
	/**
	 * Replaces the TagValue stored under an alias that already exists
	 * @param alias The alias under which to store the TagValue
	 * @param tagValue The TagValue
	 * @throws Exception if the alias is not already present
	 */
	public void putByAlias(Alias<A> alias, TagValue tagValue) throws Exception {
		synchronized (mapLock) {
			// The key already paired with the alias is kept, and aliasMap is not touched.
			if (alias != null && tagMap.get(alias) != null) {
				String key = tagMap.get(alias).getLeft();
				tagMap.put(alias, Pair.of(key, tagValue));
				
				if (tagValue.isStaleable() && tagValue.getQualifiedValue() != null && tagValue.getQualifiedValue().getValue() != null) {
					tagsToStaleMap.put(StringUtils.join(new String[] { tagValue.getTagPathPrefix(), key }), tagValue.getQualifiedValue().getValue());
				}
			} else {
				throw new Exception("Must already exist");
			}
		}
	}
	
	public TagValue get(String key) {
		TagValue tagValue = null;
		
		if (key == null) {
			return tagValue;
		}
		
		// This is an unlocked read: put stores the alias before the pair, so a concurrent get can
		// find the alias but no pair yet, and then returns null.
		Alias<A> alias = aliasMap.get(key);
		if (alias != null) {
			Pair<String, TagValue> aliasPair = tagMap.get(alias);
			if (aliasPair != null) {
				tagValue = aliasPair.getRight();
			}
		}
		
		return tagValue;
	}
	
	public TagValue get(Alias<A> alias) {
		TagValue tagValue = null;
		
		if (alias == null) {
			return tagValue;
		}
		
		Pair<String, TagValue> aliasPair = tagMap.get(alias);
		if (aliasPair != null) {
			tagValue = aliasPair.getRight();
		}
		
		return tagValue;
	}
	
	public void remove(String key) {
		if (key == null) {
			return;
		}
		
		synchronized (mapLock) {
			Alias<A> alias = aliasMap.remove(key);
			
			if (alias != null) {
				TagValue tagValue = tagMap.remove(alias).getRight();
				tagsToStaleMap.remove(StringUtils.join(new String[] { tagValue.getTagPathPrefix(), key }));
			}
		}
	}
	
	public TagValue remove(Alias<A> alias) {
		TagValue removedValue = null;
		
		if (alias == null) {
			return removedValue;
		}
		
		synchronized (mapLock) {
			Pair<String, TagValue> valuePair = tagMap.remove(alias);
			if (valuePair != null) {
				// The key stored in the pair is used to clear the reverse mapping and the stale
				// entry.
				aliasMap.remove(valuePair.getLeft());
				tagsToStaleMap.remove(StringUtils.join(new String[] { valuePair.getRight().getTagPathPrefix(), valuePair.getLeft() }));
				removedValue = valuePair.getRight();
			}
		}

		return removedValue;
	}
	
	/**
	 * Read-only views of the live maps, so later writes show through them.
	 */
	public Map<String, Alias<A>> getAliases() {
		return Collections.unmodifiableMap(aliasMap);
	}
	
	public Map<Alias<A>, Pair<String, TagValue>> getValues() {
		return Collections.unmodifiableMap(tagMap);
	}
	
	public Map<String, Object> getTagsToStaleMap() {
		return Collections.unmodifiableMap(tagsToStaleMap);
	}
	
	public boolean contains(String key) {
		if (key != null) {
			return aliasMap.containsKey(key);
		} else {
			return false;
		}
	}
	
	public boolean contains(Alias<A> alias) {
		if (alias != null) {
			return tagMap.containsKey(alias);
		} else {
			return false;
		}
	}
	
	public boolean isEmpty() {
		return tagMap.isEmpty() && aliasMap.isEmpty();
	}
	
	/**
	 * Called only under mapLock, from the put methods.
	 */
	private Alias<A> generateAlias() throws Exception {
		if (generator != null) {
			return generator.generateAlias();
		}
		
		throw new Exception("An alias is required if no generator is defined");
	}
}
