package cmg.tools.ffs.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtendedConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

    private static final long serialVersionUID = 511926115653542425L;
    
    public ExtendedConcurrentHashMap() {
    }

    public ExtendedConcurrentHashMap(Map<K, V> otherMap) {
        super(otherMap);
    }
    
    /**
     * atomic operation returns the current map value or if no present
     * sets given value
     * @param key the key to get the value from
     * @param value the value to set if key not present
     * @return either the value in the map for key or value if the key was absent.
     */
    public V getAndPutIfAbsent(K key, V value) {
        V ifAbsent = putIfAbsent(key, value);
        if(ifAbsent == null) {
            return value;
        }
        else {
            return ifAbsent;
        }
    }
    
    /**
     * atomic operation returns the current map value or if no present
     * sets given value
     * @param key the key to get the value from
     * @param value the value to set if key not present
     * @return either the value in the map for key or value if the key was absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T getTypedAndPutIfAbsent(K key, V value) {
        V object = getAndPutIfAbsent(key, value);
        return (T)object;
    }
}
