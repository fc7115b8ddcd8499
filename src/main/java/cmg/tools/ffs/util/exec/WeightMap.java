package cmg.tools.ffs.util.exec;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

/** WeightMap is a sorted map where the key is an int weight and the value can be any typed object.
 * get returns the first object whose weight is strictly larger than the value given.<br>
 * Methods work in the same way as normal Map objects. */
public class WeightMap<E> {

    /**
     * Keys are kept in ascending weight order. This lets get() find the next larger weight via
     * tailMap.
     */
    private ConcurrentSkipListMap<Integer, E> map = new ConcurrentSkipListMap<Integer, E>();
    /**
     * While the map is empty, getMax() returns Integer.MIN_VALUE and getMin() returns
     * Integer.MAX_VALUE.
     */
    private int max = Integer.MIN_VALUE;
    private int min = Integer.MAX_VALUE;

    /** Put the object with this weight. */
    public void put(int weight, E entity) {
        // An existing weight has its object replaced.
        map.put(weight, entity);
        minMax(weight);
    }

    private void minMax(int weight) {
        if (weight < min) {
            min = weight;
        }
        if (weight > max) {
            max = weight;
        }
    }

    /**
     * @param key the weight to search from (exclusive).
     * @return Returns the first object with an weight _larger_ <b>than</b> the key, or null if there is none.
     */
    public E get(int key) {
        // only weights strictly larger than the key
        ConcurrentNavigableMap<Integer, E> tailMap = map.tailMap(key, false);
        // For weights 10, 20 and 30: get(5) gives the object at 10, get(10) gives the one at 20,
        // and get(30) gives null.
        Map.Entry<Integer, E> entry = tailMap.firstEntry();
        if (entry == null) {
            return null;
        } else {
            return entry.getValue();
        }
    }

    /** Clear the map */
    public void clear() {
        map.clear();
        resetMinMax();
    }

    private void resetMinMax() {
        max = Integer.MIN_VALUE;
        min = Integer.MAX_VALUE;
    }
    
    public Set<Map.Entry<Integer, E>> entrySet() {
        return map.entrySet();
    }

    /** Returns the maximum value (weigth) found in this map */
    public int getMax() {
        return max;
    }
    
    public int getMin() {
        return min;
    }

    public void remove(int i) {
        map.remove(i);
        // The bounds are rescanned only when the removed weight was at or beyond one of them.
        // Removing an inner weight leaves them as they are.
        if (max <= i || min >= i)
            updateMinMax();
    }

    private void updateMinMax() {
        resetMinMax();
        for (Map.Entry<Integer, E> e : map.entrySet()) {
            minMax(e.getKey());
        }
    }

    public int size() {
        return map.size();
    }
    
    @Override
    public String toString() {
        return map.toString();
    }

}
