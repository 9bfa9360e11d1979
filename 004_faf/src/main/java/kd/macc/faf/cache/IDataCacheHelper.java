/*
 * Returns the shared DistributeCache for a module; the private constructor throws, so the class is
 * never instantiated.
 */
package kd.macc.faf.cache;

public class IDataCacheHelper {

    private IDataCacheHelper() {
        throw new IllegalStateException("Utility class");
    }

    public static DistributeCache getDistributeCache(IDataCacheModule module) {
        return DistributeCache.getCache(module);
    }
}
