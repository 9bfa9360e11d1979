/*
 * Lists the cache modules, each with an integer code that also serves as its slot in
 * DistributeCache's array of per-module caches.
 */
package kd.macc.faf.cache;

/**
 * @description 缓存模块,请勿改动顺序！
 */
public enum IDataCacheModule {
    FSA(0), RSA(1), SDD(2), EBA(3), PA(4), FAF(5);

    int code;

    private IDataCacheModule(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Maps a code back to its module, so 5 gives FAF; any code outside 0 to 5 returns null.
     */
    public IDataCacheModule getIDataCacheModuleByIntCode(int code){
        switch (code){
            case 0: return FSA;
            case 1: return RSA;
            case 2: return SDD;
            case 3: return EBA;
            case 4: return PA;
            case 5: return FAF;
            default: return null;
        }
    }
}
