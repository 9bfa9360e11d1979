/*
 * Parses a comma-separated list of comparison types into enums and into the set of comparison
 * metas they need. For a period dimension, it then builds per-meta maps linking periods to the
 * requested periods they compare with. Instances come only from quickCreate or create, since the
 * constructor is private and metaSet is filled only there. loadLinkMap picks the bd_period or
 * pa_analysisperiod path from the dimension's source and queries every non-adjusting period of the
 * requested years and the year before. It hands the ordered rows to buildLinkMap.
 */
package kd.macc.faf.fas.dto;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;

/**
 * <p> 指标对比配置 </p>
 */
public class FAFComparisonDTO {

    private static final String ALGO_KEY = FAFComparisonDTO.class.getName();

    /**
     * 对比的类型
     */
    private List<FAFComparisonEnum> comparisonList;
    /**
     * 对比的元
     */
    private Set<FAFComparisonMetaEnum> metaSet;

    private FAFComparisonDTO() {
    }

    /**
     * Wraps the string in a one-entry map under comparisonType, so it takes the same path and
     * error handling as create(Map).
     */
    public static FAFComparisonDTO quickCreate(String comparisonType) {
        return create(Collections.singletonMap("comparisonType", comparisonType));
    }

    /**
     * 转换 comparison 参数
     * @param comparison - 对比配置
     * @return - 对比类型
     */
    public static String parseComparisonType(Map<String, Object> comparison) {
        // A null map or a non-String value ends in the generic input error. A missing key just
        // returns null.
        try {
            return (String)comparison.get("comparisonType");
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("comparison 入参错误!", "FAFComparisonDTO_0", "macc-faf-common", new Object[0]));
        }
    }

    /**
     * 构造比较dto
     * @param comparison - 对比配置, comparisonType 为逗号(",")分割的比较 type
     * @return - 比较dto
     */
    public static FAFComparisonDTO create(Map<String, Object> comparison) {
        // KDBizException from create(String), such as the empty-type error, is rethrown unchanged
        // so its own message survives. Any other failure, such as a null map or a non-String
        // value, becomes the generic input error.
        try {
            String comparisonType = (String)comparison.get("comparisonType");
            return create(comparisonType);
        } catch (KDBizException kex) {
            throw kex;
        } catch (Exception ex) {
            throw new KDBizException(ResManager.loadKDString("comparison 入参错误!", "FAFComparisonDTO_0", "macc-faf-common", new Object[0]));
        }
    }

    private static FAFComparisonDTO create(String comparisonType) {
        // Null and empty both fail here, so every DTO that is returned has a non-null
        // comparisonList and metaSet.
        if (StringUtils.isEmpty(comparisonType)) {
            throw new KDBizException(ResManager.loadKDString("值类型不能为空。", "FAFComparisonDTO_1", "macc-faf-common", new Object[0]));
        }
        FAFComparisonDTO dto = new FAFComparisonDTO();
        //比较类型以逗号分割
        String[] split = comparisonType.split(",");
        // Blank pieces from doubled commas are dropped. Duplicate types stay in comparisonList but
        // collapse into one entry in metaSet.
        List<FAFComparisonEnum> comparisonEnumList = Stream.of(split).filter(StringUtils::isNotEmpty)
                .map(FAFComparisonEnum::getEnum).collect(Collectors.toList());
        dto.setComparisonList(comparisonEnumList);
        // Only types whose needComparison is true contribute a meta. So metaSet can be empty while
        // comparisonList is not, which makes needComparison below return false.
        Set<FAFComparisonMetaEnum> metaSet = dto.getComparisonList().stream()
                .filter(FAFComparisonEnum::needComparison).map(FAFComparisonEnum::getMetaEnum).collect(Collectors.toSet());
        dto.setMetaSet(metaSet);
        return dto;
    }

    public List<FAFComparisonEnum> getComparisonList() {
        return comparisonList;
    }

    public void setComparisonList(List<FAFComparisonEnum> comparisonList) {
        this.comparisonList = comparisonList;
    }

    public void setMetaSet(Set<FAFComparisonMetaEnum> metaSet) {
        this.metaSet = metaSet;
    }

    /**
     * 加载期间关联关系
     * @param dimension - 维度
     * @param pkIds - 期间主键
     * @return - 期间关联关系
     */
    public Map<String, Map<Long, Long>> loadLinkMap(DynamicObject dimension, Object[] pkIds) {
        // The dimension is reloaded as pa_dimension from cache to read the entity its members come
        // from. Only bd_period and pa_analysisperiod are handled; any other source throws with the
        // dimension name.
        DynamicObject paDimension = BusinessDataServiceHelper
                .loadSingleFromCache(dimension.getPkValue(), "pa_dimension");
        String entityName = paDimension.getString("dimensionsource_id");
        if ("bd_period".equals(entityName)) {
            return getBDPeriodLink(pkIds);
        } else if ("pa_analysisperiod".equals(entityName)){
            return getPAPeriodLink(pkIds);
        } else {
            throw new KDBizException(String.format(
                    //不支持的期间维度:%s
                    ResManager.loadKDString("不支持的期间维度:%s","FAFComparisonDTO_2","macc-faf-common",new Object[0])
                    , dimension.getString("name")));
        }
    }

    /**
     * 获取pa期间关联关系，查询相关年度(含上一年)的所有期间
     * @param pkIds - 期间主键
     * @return - 关联关系
     */
    private Map<String, Map<Long, Long>> getPAPeriodLink(Object[] pkIds) {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(pkIds, "pa_analysisperiod");
        Collection<DynamicObject> values = map.values();
        // Each requested year Y adds Y and Y-1, so the query also returns the prior year's periods
        // for comparisons across years. The set drops repeated years.
        Set<Integer> years = new HashSet<>(1);
        for (DynamicObject value : values) {
            int periodyear = value.getInt("year");
            years.add(periodyear);
            years.add(periodyear - 1);
        }
        QFilter filter = new QFilter("year", "in", years)
                .and(new QFilter("isadjust", "=", "0"));
        // The ordering matters because buildLinkMap registers keys as it walks the rows. Deeper
        // levels come first (months before quarters, half-years and years), and within a level
        // periods run from the latest backwards.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "pa_analysisperiod"
                , "id,level,year,semiannual,quarter,month"
                , filter.toArray(), "level desc,year desc,semiannual desc,quarter desc,month desc")) {
            // Wrapping the DataSet as a sequential stream keeps the query order in the list.
            // try-with-resources closes the DataSet once the list is built.
            Stream<Row> stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false);
            List<FAFPeriodDTO> collect = stream
                    .map(row -> new FAFPeriodDTO(row.getInteger("level")
                                                 , row.getLong("id")
                                                 , row.getInteger("year")
                                                 , convertNumber(row)))
                    .collect(Collectors.toList());
            return buildLinkMap(map, collect);
        }
    }

    /**
     * 综合pa期间年半年季月，转换年月特殊值
     * @param row - 行数据
     */
    private int convertNumber(Row row) {
        // Packs level and position into one number that stays distinct within a year. A year gives
        // 10001, half-year 2 gives 20002, quarter 3 gives 30003 and month 11 gives 40011; any
        // other level gives 0.
        Integer level = row.getInteger("level");
        if (level.equals(1)) //年
            return 10001;
        else if (level.equals(2)) //半年
            return 20000 + row.getInteger("semiannual");
        else if (level.equals(3)) //季
            return 30000 + row.getInteger("quarter");
        else if (level.equals(4)) //月
            return 40000 + row.getInteger("month");
        return 0;
    }

    /**
     * 获取 bd 期间关联关系，查询相关年度(含上一年)的所有期间
     * @param pkIds - 期间主键
     * @return - 关联关系
     */
    private Map<String, Map<Long, Long>> getBDPeriodLink(Object[] pkIds) {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(pkIds, "bd_period");
        Collection<DynamicObject> values = map.values();
        Set<Integer> years = new HashSet<>(1);
        // All requested periods must share one period type, because the candidate query filters on
        // a single periodtype. The first period sets it, and any mismatch throws.
        Long periodtype = null;
        for (DynamicObject value : values) {
            int periodyear = value.getInt("periodyear");
            years.add(periodyear);
            years.add(periodyear - 1);
            if (periodtype == null) {
                periodtype = value.getLong("periodtype_id");
            } else if (!periodtype.equals(value.getLong("periodtype_id"))) {
                //入参的"期间类型"不一致
                throw new KDBizException(ResManager.loadKDString("入参的\"期间类型\"不一致", "FAFComparisonDTO_3", "macc-faf-common", new Object[0]));
            }
        }
        QFilter filter = new QFilter("periodyear", "in", years)
                .and(new QFilter("isadjustperiod", "=", "0"))
                .and(new QFilter("periodtype", "=", periodtype));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "bd_period"
                , "id,periodyear,periodnumber"
                , filter.toArray(), "periodyear desc,periodnumber desc")) {
            Stream<Row> stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false);
            // bd_period rows have no level, so 0 is passed as the level and periodnumber is used
            // directly as the position within the year.
            List<FAFPeriodDTO> collect = stream
                    .map(row -> new FAFPeriodDTO(0
                                                 , row.getLong("id")
                                                 , row.getInteger("periodyear")
                                                 , row.getInteger("periodnumber")))
                    .collect(Collectors.toList());
            return buildLinkMap(map, collect);
        }
    }

    /**
     * Builds one link map per selected meta, keyed by the meta code. An empty metaSet gives an
     * empty map, and metaSet is set only by create.
     */
    private Map<String, Map<Long, Long>> buildLinkMap(Map<Object, DynamicObject> map, List<FAFPeriodDTO> collect) {
        Map<String, Map<Long, Long>> hashMap = new HashMap<>(metaSet.size());
        for (FAFComparisonMetaEnum metaEnum : metaSet) {
            hashMap.put(metaEnum.getCode(), buildLinkMap(metaEnum, map, collect));
        }
        return hashMap;
    }

    /**
     * 构造指定的比较类型的链接关系
     * @param map       - 所有命中的期间
     * @param comparisonEnum - 对比枚举类型 meta
     * @param collect   - 期间行数据
     * @return          - 链接关系
     */
    private Map<Long, Long> buildLinkMap(FAFComparisonMetaEnum comparisonEnum
            , Map<Object, DynamicObject> map
            , List<FAFPeriodDTO> collect) {
        //链接 key,期间 id
        Map<Object, Long> mapLink = new LinkedHashMap<>();
        //期间 id,链接期间 id; 返回结果
        Map<Long, Long> link = new LinkedHashMap<>();
        // Rows are visited in query order, and a requested period registers its link key before
        // the lookup. So a row can only link to a requested period at or before its own index,
        // including itself when both keys are equal. If two requested periods share a link key,
        // the later one overwrites the earlier.
        for (int i = 0; i < collect.size(); i++) {
            FAFPeriodDTO row = collect.get(i);
            //当前期间
            Long currId = row.getId();
            //链接关系
            String linkKey = row.getLinkKey(comparisonEnum, i);
            DynamicObject dynamicObject = map.get(currId);
            //当前期间存在，缓存它
            if (dynamicObject != null) {
                mapLink.put(linkKey, currId);
            }
            //判断自己是否命中链接期间
            String currKey = row.getCurrKey(comparisonEnum, i);
            Long linkId = mapLink.get(currKey);
            if (linkId != null) {
                // The visited period becomes the key and the requested period that registered the
                // key becomes the value.
                link.put(currId, linkId);
            }
        }
        return link;
    }

    /**
     * 是否需要期间对比, 入参中比较的指标被选中了
     * @return - 有一个对比被选中返回true
     */
    public boolean needComparison() {
        // True when at least one parsed type needs comparison. A list of types that all skip
        // comparison gives false.
        return !metaSet.isEmpty();
    }

    /**
     * 获取对比类型code队列
     * @return - 对比类型code队列
     */
    public List<String> getComparionTypeList() {
        // Codes follow input order with duplicates kept, since comparisonList is not deduplicated.
        return comparisonList.stream().map(FAFComparisonEnum::getCode).collect(Collectors.toList());
    }

}
