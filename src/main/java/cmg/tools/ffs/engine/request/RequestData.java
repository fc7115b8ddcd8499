/*
 * Ordered map from field name to RepositoryData describing what a request sends. Insertion order
 * is kept, so resolved data reaches the plugin in the configured order.
 */
package cmg.tools.ffs.engine.request;

import cmg.tools.ffs.engine.repository.RepositoryData;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RequestData {
    private final LinkedHashMap<String, RepositoryData> dataMap;
    
    public RequestData() {
        this.dataMap = new LinkedHashMap<>();
    }
    
    /**
     * mapSize only presizes the map; it does not limit the number of entries.
     */
    public RequestData(final int mapSize) {
        this.dataMap = new LinkedHashMap<>(mapSize);
    }
    
    public void add(final String key, final RepositoryData data) {
        dataMap.put(key, data);
    }
    
    public RepositoryData get(final String key) {
        return dataMap.get(key);
    }
    
    public Set<Map.Entry<String, RepositoryData>> getSet() {
        return dataMap.entrySet();
    }
    
    public int getMapSize() {
        return dataMap.size();
    }

    /**
     * Unloads each value before clearing, so every entry is released and the object can be filled
     * again.
     */
    public void unload() {
        for (RepositoryData repositoryData : dataMap.values()) {
            repositoryData.unload();
        }
        dataMap.clear();
    }    
}
