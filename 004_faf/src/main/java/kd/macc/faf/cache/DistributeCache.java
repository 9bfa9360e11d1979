/*
 * Wraps one platform application cache per cache module. When the class loads, it builds one
 * wrapper for each IDataCacheModule value and stores it under that module's code, and getCache
 * hands these shared wrappers out. Each instance method delegates to the wrapped IAppCache, and
 * both string getters read the value typed as String.
 */
package kd.macc.faf.cache;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class DistributeCache implements IAppCache, IDataCacheEntry {

    /**
     * Indexed by module code, so the codes must run from 0 to the number of modules minus 1
     * without gaps; FAF, with code 5, sits in slot 5.
     */
    private static DistributeCache[] moduleDistributedCaches = new DistributeCache[IDataCacheModule.values().length];
    private IAppCache distributedCaches;

    static {
        for (IDataCacheModule module : IDataCacheModule.values()) {
            moduleDistributedCaches[module.getCode()] = new DistributeCache(AppCache.get(module.name()));
        }
    }

    public static DistributeCache getCache(IDataCacheModule module) {
        // A null module returns null rather than throwing.
        return module != null ? moduleDistributedCaches[module.getCode()] : null;
    }

    public DistributeCache(IAppCache distributedCaches) {
        this.distributedCaches = distributedCaches;
    }

    @Override
    public void put(String key, Object content) {
        distributedCaches.put(key, content);
    }

    @Override
    public String get(String key) {
        return (String) distributedCaches.get(key, String.class);
    }

    @Override
    public void remove(String key) {
        distributedCaches.remove(key);
    }

    @Override
    public void put(String key, Object content, int timeout) {
        distributedCaches.put(key, content, timeout);
    }

    @Override
    public <T> T get(String key, Class<T> classType) {
        return distributedCaches.get(key, classType);
    }

    @Override
    public void clear() {
        distributedCaches.clear();
    }

    @Override
    public String getString(String key) {
        return (String) distributedCaches.get(key, String.class);
    }
}
