/*
 * Splits a measure calculation into queries grouped by situation type, organisation and
 * dimension-attribute class. splitFilter reads org/dimension/situation combinations through
 * fixDimStatistic and separates budget rows from the rest, both as id sets and as per-org maps.
 * The genFilter overloads then have queryDimensionData classify the ids by the measure's dimension
 * attributes. They queue one filter array per org and class, or per class alone when the
 * calculated dimension is the org field itself. Setting end afterwards lets iteration begin.
 */
package kd.macc.faf.rdb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.FAFSituationTypeEnum;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.model.impl.FAFMeasureModel;

public class RdbSQLSingleCalMeasureIterator extends RdbSQLAbstractCalculateIterator implements SomeDatasNeasureUnneedCal {

    private FAFMeasureModel calMeasureModel;
    private FAFDimensionModel orgDim;
    private Set<Long> orgIdSet;

    /**
     * SQL预处理
     *
     * @param routeKey
     * @param entityName
     * @param selectFields
     */
    public RdbSQLSingleCalMeasureIterator(String routeKey, String entityName, String selectFields, FAFMeasureModel calMeasureModel, FAFDimensionModel orgDim, Set<Long> orgIdSet) {
        super(routeKey, entityName, selectFields);
        this.calMeasureModel = calMeasureModel;
        this.orgDim = orgDim;
        this.orgIdSet = orgIdSet;
    }

    @Override
    public void splitFilter() {
        // 计算维度模型逻辑执行
        FAFDimensionModel dimension = calMeasureModel.getDimension();

        // 预算和非预算实际数据数据id
        Set<Object> situationIdSet = new HashSet<>(10),
                notSituationIdSet = new HashSet<>(10);
        String calDim = dimension.getNumber();
        String org = orgDim.getNumber();
        String[] fields = {org, calDim, "situationtype"};
        // When the calculated dimension is the org field, org is not selected separately and no
        // per-org maps are built.
        boolean isOrg = calDim.equals(org);
        if (isOrg) {
            fields = new String[]{calDim, "situationtype"};
        }
        QFilter[] filters = null;
        // A null or empty orgIdSet means no org restriction, and filters stays null.
        if (orgIdSet != null && !orgIdSet.isEmpty()) {
            filters = new QFilter[]{new QFilter(org, "in", orgIdSet)};
        }
        // 预算和非预算分别按组织分组
        Map<Object, Set<Object>> situationOrgMap = new HashMap<>(10),
                noSituationOrgMap = new HashMap<>(10);
        // 需要过滤数据范围
        try (DataSet dataSet = FAFTableDataHelper.fixDimStatistic(entityNumber, fields, true, filters)) {
            // 分析数据
            Set<Object> calIdSet;
            Map<Object, Set<Object>> orgMap;
            for (Row row : dataSet) {
                // 数据类型
                int situation = row.getInteger("situationtype");
                // Only a code mapping to BUDGET marks a budget row; any other code goes to the
                // non-budget side and is later queued as ACTUAL.
                FAFSituationTypeEnum situationEnum = FAFSituationTypeEnum.getEnum(String.valueOf(situation));
                Object dataId = row.get(calDim);
                boolean isSituation = situationEnum == FAFSituationTypeEnum.BUDGET;
                if (isSituation) {
                    // 预算id
                    situationIdSet.add(dataId);
                } else {
                    // 非预算id
                    notSituationIdSet.add(dataId);
                }
                if (isOrg) {
                    continue;
                }
                Object orgId = row.get(org);
                orgMap = isSituation ? situationOrgMap : noSituationOrgMap;
                calIdSet = orgMap.get(orgId);
                if (calIdSet == null) {
                    calIdSet = new HashSet<>();
                    orgMap.put(orgId, calIdSet);
                }
                // One dimension id can appear under many organisations, and each org's set holds
                // it once.
                calIdSet.add(dataId);
            }
        }
        // 生成切分的筛选条件
        if (isOrg) {
            // Non-budget arrays are queued before budget ones, so the FIFO queue hands them out
            // first.
            genFilter(dimension, notSituationIdSet, false);
            genFilter(dimension, situationIdSet, true);
        } else {
            genFilter(dimension, noSituationOrgMap, notSituationIdSet, false);
            genFilter(dimension, situationOrgMap, situationIdSet, true);
        }
        // 切分sql任务完成
        end.set(true);
    }

    /**
     * 按组织、数据类型和维度属性分类生成filter
     *
     * @param dimension
     * @param orgMap
     * @param idList
     * @param isSituation
     */
    private void genFilter(FAFDimensionModel dimension, Map<Object, Set<Object>> orgMap, Collection<Object> idList, boolean isSituation) {
        // No ids means no classification query and nothing queued; the org-free overload below has
        // no such guard.
        if (idList.isEmpty()) {
            return;
        }
        // 按维度属性分类的id
        Map<Object, List<Object>> classifyMap = FAFTableDataHelper.queryDimensionData(dimension, calMeasureModel.getDimensionattrs(), idList);
        Set<Map.Entry<Object, List<Object>>> entrySet = classifyMap.entrySet();
        // id映射分类key
        Map<Object, Object> idKeyMap = new HashMap<>(idList.size());
        for (Map.Entry<Object, List<Object>> entry : entrySet) {
            List<Object> ids = entry.getValue();
            Object key = entry.getKey();
            for (Object id : ids) {
                // The map is inverted to id->class key; an id listed under several keys keeps the
                // last one seen.
                idKeyMap.put(id, key);
            }
        }
        FAFSituationTypeEnum situationTypeEnum = isSituation ? FAFSituationTypeEnum.BUDGET : FAFSituationTypeEnum.ACTUAL;
        Set<Map.Entry<Object, Set<Object>>> orgEntrySet = orgMap.entrySet();
        for (Map.Entry<Object, Set<Object>> entry : orgEntrySet) {
            Set<Object> idSet = entry.getValue();
            Object orgId = entry.getKey();
            Map<Object, List<Object>> orgClassifyMap = new HashMap<>();
            for (Object id : idSet) {
                // Ids missing from the classification map to a null key and are grouped together
                // under null.
                Object key = idKeyMap.get(id);
                List<Object> idClassList = orgClassifyMap.get(key);
                if (idClassList == null) {
                    idClassList = new ArrayList<>(10);
                    orgClassifyMap.put(key, idClassList);
                }
                // For example, org 1 with ids {a,b,c}, where a and b are in class X and c is in Y,
                // queues two arrays for org 1: dimension in [a,b] and in [c], each with org=1 and
                // the situation code.
                idClassList.add(id);
            }
            Set<Map.Entry<Object, List<Object>>> comboEntrySet = orgClassifyMap.entrySet();
            for (Map.Entry<Object, List<Object>> filterEntry : comboEntrySet) {
                List<Object> classifyCalIdList = filterEntry.getValue();
                // 按组织、数据类型、维度属性分组
                splitFilterList.add(new QFilter[]{new QFilter(dimension.getNumber(), "in", classifyCalIdList), new QFilter(orgDim.getNumber(), "=", orgId), new QFilter("situationtype", "=", situationTypeEnum.getCode())});
            }
        }
    }

    /**
     * 按数据类型和维度属性分类生成filter
     *
     * @param dimension
     * @param idList
     * @param isSituation
     */
    private void genFilter(FAFDimensionModel dimension, Collection<Object> idList, boolean isSituation) {
        // Each class list becomes one array with no org filter; ids absent from the classification
        // result are not queued.
        Map<Object, List<Object>> classifyMap = FAFTableDataHelper.queryDimensionData(dimension, calMeasureModel.getDimensionattrs(), idList);
        FAFSituationTypeEnum situationTypeEnum = isSituation ? FAFSituationTypeEnum.BUDGET : FAFSituationTypeEnum.ACTUAL;
        for (List<Object> list : classifyMap.values()) {
            // 按数据类型、维度属性分组
            splitFilterList.add(new QFilter[]{new QFilter(dimension.getNumber(), "in", list), new QFilter("situationtype", "=", situationTypeEnum.getCode())});
        }
    }

}
