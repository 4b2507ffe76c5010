package kd.hr.hbp.common.cache;

/**
 * A region of the application cache: values by key.
 */
public interface IHRAppCache {

    /** The value of the key as the given type, or null when absent. */
    <T> T get(String key, Class<T> type);

    /** Stores the value under the key; a null value removes the key. */
    void put(String key, Object value);
}
