/*
 * Holds shared string and number constants: the database key, application codes, business
 * application and unit identifiers, and a cache key. It also holds generic field, control and
 * operation keys, column names, key prefixes and suffixes, separators, dimension identifiers and
 * an OLAP row limit. The cache key is taken from the name of the FAF cache module, so renaming
 * that enum constant changes the key.
 */
package kd.macc.faf.constant;

import kd.macc.faf.cache.IDataCacheModule;

public class FAFCommonConstans {
    /**
     * 主数据数据库
     */
    public static final String DB_KEY = "fias";

    /**
     * pa应用编码
     */
    public static final String PA_APPLICATION = "pa";
    /**
     * faf应用编码
     */
    public static final String FAF_APPLICATION = "faf";
    /**
     * PA业务应用
     */
    public static final String PA_BIZAPPID = "RPHRHCNZ0Z2";
    /**
     * PA业务组织
     */
    public static final String PA_BIZUNITID = "2A=FHWYEOC9I";
    /**
     * FAF业务应用
     */
    public static final String FAF_BIZAPPID = "2UK0B8T0A=WJ";
    /**
     * FAF业务组织
     */
    public static final String FAF_BIZUNITID = "2XF5B1YXIBCY";
    /**
     * 一级缓存的key
     */
    public static final String FAF_APP_CACHE_KEY = IDataCacheModule.FAF.name();


    /**
     * Generic property and control keys, kept together so each name is spelled in one place.
     * KEY_BD_PERIOD holds the same string as EN_BD_PERIOD in FAFEntityConstants.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_BILLNO = "billno";
    public static final String KEY_GROUP = "group";
    public static final String KEY_STATUS = "status";
    public static final String KEY_CREATOR = "creator";
    public static final String KEY_ENABLE = "enable";
    public static final String KEY_CREATETIME = "createtime";
    public static final String KEY_CREATESTAMP = "createstamp";
    public static final String KEY_ENTITYNAME = "entityName";
    public static final String KEY_FS_BASEINFO = "fs_baseinfo";
    public static final String KEY_BD_PERIOD = "bd_period";
    public static final String KEY_PROGRESSBAR = "progressbarap";
    public static final String KEY_IMAGEAP = "imageap";
    public static final String KEY_SAVE = "save";
    public static final String KEY_BTNOK = "btnok";
    public static final String KEY_REFRESH = "refresh";
    public static final String KEY_TBMAIN = "tbmain";

    /**
     * Operation keys are kept apart from field keys, although both are plain strings.
     */
    public static final String OPERATE_DELETE = "delete";

    /**
     * Each column-name string is the lower-case form of its constant's suffix, so
     * COLUMN_EXECPARENTBILLID holds "execparentbillid".
     */
    public static final String COLUMN_OPERATIONSTATUS = "operationstatus";
    public static final String COLUMN_DATASTATUS = "datastatus";
    public static final String COLUMN_DEL = "del";
    public static final String COLUMN_COLLECTSTATUS = "collectstatus";
    public static final String COLUMN_SITUATIONTYPE = "situationtype";
    public static final String COLUMN_OFFSTATUS = "offstatus";
    public static final String COLUMN_IMPORTBATCH = "importbatch";
    public static final String COLUMN_SUMMARYID = "summaryid";
    public static final String COLUMN_SOURCEFORMID = "sourceformid";
    public static final String COLUMN_SOURCEBILLID = "sourcebillid";
    public static final String COLUMN_EXECLOGID = "execlogid";
    public static final String COLUMN_SUBEXECLOGID = "subexeclogid";
    public static final String COLUMN_EXECPARENTBILLID = "execparentbillid";
    public static final String COLUMN_VERSION = "version";

    /**
     * These are joined around a base name, so "pa_" + "model" + "_d" gives "pa_model_d"; the cache
     * prefix ends in a bar rather than an underscore.
     */
    public static final String KEY_PREFIX_PA = "pa_";
    public static final String KEY_PREFIX_PA_CACHE = "FAF|";
    public static final String KEY_SUFFIX_DETAIL = "_d";

    /**
     * 分隔符（半角逗号）
     */
    public static final String SEPARATOR = ",";
    /**
     * Dot joins property names into a path, so "org" and "id" give "org.id".
     */
    public static final String PROPERTYSEPARATOR = ".";

    /**
     * Underscore separator, distinct from the comma SEPARATOR and the dot above.
     */
    public static final String ASSTACTSEPARATOR = "_";

    /**
     * 维度标识
     */
    public static final String DIM_ACCOUNT = "Account";
    /**
     * Dimension identifiers keep their capitalization, such as "BudgetPeriod", unlike the
     * lower-case keys above.
     */
    public static final String DIM_ENTITY = "Entity";
    public static final String DIM_YEAR = "Year";
    public static final String DIM_PERIOD = "Period";
    public static final String DIM_BUDGETPERIOD = "BudgetPeriod";

    //OLAP查询返回限制条数
    public static final int OLAP_LIMITCOUNT = 50000;
}
