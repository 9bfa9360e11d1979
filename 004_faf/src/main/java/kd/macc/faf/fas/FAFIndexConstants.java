/*
 * Shared constants: one fixed precision for empty rows, and the result keys under which fetched
 * data returns row metadata, cache id and cache key.
 */
package kd.macc.faf.fas;

public class FAFIndexConstants {

    /**
     * 空行精度, 若设置成相同的值方便缓存定位元数据信息
     */
    public static final Integer EMPTY_PRECISION = 20;

    /**
     * 取数结果字段: 元数据
     */
    public static final String MK_RESULT_ROWMETA = "rowMeta";
    /**
     * 取数结果字段: 缓存id
     */
    public static final String MK_RESULT_CACHEID = "cacheId";
    /**
     * 取数结果字段: 缓存key
     */
    public static final String MK_RESULT_CACHEKEY = "cacheKey";
}
