// Stand-in for Paper's PersistentDataContainer: an entity's typed tags.
package org.bukkit.persistence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();
    /**
     * A value of another type gives null here, unlike Paper, which throws.
     */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) { Object value = values.get(key); return type.type().isInstance(value) ? type.type().cast(value) : null; }
    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, value); }
}
