package cmg.tools.ffs.util;

import java.util.Map;
import java.util.Objects;

/**
 * A helper class for command parameters.
 */
public class Arguments extends ExtendedConcurrentHashMap<String, Object> {

    private static final long serialVersionUID = 7971705588065813239L;

    public Arguments() {
    }

    /**
     * Essentialy copy constructor copying other map into this map.
     * this is not accumulative so already present keys will be replaced.
     * @param otherMap
     */
    public Arguments(Map<String, Object> otherMap) {
        super(otherMap);
    }

    public String getAsString(String keyname) {
        return getAsString(keyname, this);
    }
    
    public String getAsString(String keyname, String defaultValue) {
        return getAsString(keyname, this, defaultValue);
    }
    
    public Object get(String keyname, Object defaultValue) {
        return get(keyname, this, defaultValue);
    }

    public Integer getAsInt(String keyname, Integer defaultValue) {
        return getAsInt(keyname, this, defaultValue);
    }
    
    public Integer getAsInt(String keyname) {
        return getAsInt(keyname, this);
    }

    public boolean getAsBoolean(String keyname, boolean defaultValue) {
        return getAsBoolean(keyname, this, defaultValue);
    }
    
    public <T extends Enum<T>> T getAsEnum(String keyname, T defaultValue, Class<T> enumType) {
        return getAsEnum(keyname, this, defaultValue, enumType);
    }

    /**
     * locks the given key and returns a string.
     * @param keyname the key name of which to lockup the value
     * @param map the map in which the key should be
     * @return either the value of the key if found, in any other case an empty string.
     */
    public static String getAsString(String keyname, Map<String, Object> map) {
        return getAsString(keyname, map, "");
    }
    
    /**
     * locks the given key and returns a string. Returns a default value if the key is not present.
     * @param keyname the key name of which to lookup the value
     * @param map the map in which the key should be
     * @param defaultValue the default value to return
     * @return either the value of the key if found, in any other case the defaultValue passed in.
     */
    public static String getAsString(String keyname, Map<String, Object> map, String defaultValue) {
        Object value = map.get(keyname);
        return null != value ? String.valueOf(value) : defaultValue;
    }
    
    /**
     * locks the given key and returns its value. Returns a default value if the key is not present.
     * @param keyname the key name of which to lockup the value
     * @param map the map in which the key should be
     * @param defaultValue the default value to return
     * @return either the value of the key if found, in any other case the defaultValue passed in.
     */
    public static Object get(String keyname, Map<String, ?> map , Object defaultValue) {
        Object value = map != null ? map.get(keyname) : null;
        return null != value ? value : defaultValue;
    }

    /**
     * locks the given key and returns a {@link Integer}. Returns a default value if the key is not present
     * or the value is not a number.
     * @param keyname the key name of which to lockup the value
     * @param map the map in which the key should be
     * @param defaultValue the default value to return
     * @return either the value of the key if found, in any other case the defaultValue passed in.
     */
    public static Integer getAsInt(String keyname, Map<String, Object> map, Integer defaultValue) {
        return getAsInt0(keyname, map, defaultValue, false);
    }

    /**
     * locks the given key and returns a {@link Integer}.
     * But throws an exception if the key is missing or not a number.
     * @param keyname the key name of which to lockup the value
     * @param map the map in which the key should be
     * @return the value of the key.
     * @throws IllegalArgumentException if the key is missing or the value is not a valid number.
     */
    public static Integer getAsInt(String keyname, Map<String, Object> map){
        return getAsInt0(keyname, map, null, true);
    }
    
    private static Integer getAsInt0(String keyname, Map<String, Object> map, Integer defaultValue, boolean throwOnFail) {
        String str = Objects.toString(get(keyname, map, null), null);
        if(str != null) {
            try {
                return Integer.parseInt(str);
            }
            catch(NumberFormatException e) {
                if(throwOnFail) {
                    throw new IllegalArgumentException(keyname + " is not a valid number", e);
                }
                else {
                    return defaultValue;
                }
            }
        }
        else {
            if(throwOnFail) {
                throw new IllegalArgumentException(keyname + " is missing");
            }
            return defaultValue;
        }
    }

    /**
     * Locks up a key from the map and interprets this as a {@link Boolean}.
     * <UL>
     * <li>true if the value is: true,yes,1 (ignoring case)
     * <li>the defaultValue if the key is not present
     * <li>false in any other case
     * </UL>
     * @param keyname the key name to lock for
     * @param map the map in which to search for the key
     * @param defaultValue any value to return when the key is missing
     * @return the interpreted value
     */
    public static boolean getAsBoolean(String keyname, Map<String, ?> map, boolean defaultValue) {
		String str = Objects.toString(get(keyname, map, null), null);
		if(str == null) {
			return defaultValue;
		}
		else {
			if("true".equalsIgnoreCase(str)) {
				return true;
			}
			else if("yes".equalsIgnoreCase(str)) {
				return true;
			}
			else if("1".equalsIgnoreCase(str)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

    /**
     * Locks up a key from the map and interpets this value as the given Enum.
     * @param keyname the key name to lock for
     * @param map the map in which to search for the key
     * @param defaultValue any value to return when the key is missing
     * @param enumType the enumeration type to map to.
     * @return either the tree value the calue mapped to the enumeration or the default value when its missing.
     * @throws IllegalArgumentException when the value is not in the enum
     */
    public static <T extends Enum<T>> T getAsEnum(String keyname, Map<String, ?> map, T defaultValue, Class<T> enumType) {
        String str = Objects.toString(get(keyname, map, null), null);
        if(str == null) {
            return defaultValue;
        }
        else {
            return Enum.valueOf(enumType, str);
        }
    }
}
