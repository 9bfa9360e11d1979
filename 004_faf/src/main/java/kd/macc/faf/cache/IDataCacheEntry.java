/*
 * Defines the string-keyed cache operations a module cache offers: writes with or without a
 * timeout, plain, string and typed reads, removal and clearing.
 */
package kd.macc.faf.cache;

public interface IDataCacheEntry {

    public void put(String key, Object value);

    public void put(String key, Object value, int timeout);

    public String getString(String key);

    public Object get(String key);

    public <T> T get(String key, Class<T> clazz);

    public void remove(String key);

    public void clear();
}
