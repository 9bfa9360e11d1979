/*
 * Runs once per group of rows sharing a period year and turns selected measures into running
 * totals across that year's periods. reduce collects the group and adds a zero-measure copy of the
 * first row for each period of that year in bdPeriodMap that has no row. It then sorts by period
 * number and hands the list to calc, which emits one new row per input row. Column positions are
 * resolved once in the constructor. getId hands out new row ids from batches shared across reduce
 * calls on the same instance.
 */
package kd.macc.faf.summary;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.macc.faf.algox.FAFIntegerEntry;

public class FAFSummaryCalculateGroupReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final int orderIndex;

    private final int groupIndex;

    private final int quarterIndex;

    private final int periodIndex;

    private final int measureStartIndex;

    private final int measureEndIndex;

    private final int calculateStartIndex;

    private final List<FAFIntegerEntry> calculateList;

    private final Map<Integer, Integer> refPropIndexMap;

    private final Map<String, FAFBdPeriodInfo> bdPeriodMap;


    public FAFSummaryCalculateGroupReduceFunction(RowMeta rowMeta, RowMeta joinRowMeta, FAFSummaryCalculateDTO dto) {
        this.rowMeta = rowMeta;
        this.bdPeriodMap = dto.getBdPeriodMap();

        // These indexes come from joinRowMeta but are applied directly to the incoming rows, so
        // both layouts must agree on these columns.
        this.orderIndex = joinRowMeta.getFieldIndex(dto.getLink().getOrderField());
        this.groupIndex = joinRowMeta.getFieldIndex(dto.getLink().prefix("periodyear"));
        this.quarterIndex = joinRowMeta.getFieldIndex(dto.getLink().prefix("periodquarter"));
        this.periodIndex = joinRowMeta.getFieldIndex(dto.getLink().getLeftField());
        // Measures are the trailing columns of fields: with 10 fields of which 3 are measures, the
        // range is 7 to 9 inclusive.
        this.measureStartIndex = dto.getFields().size() - dto.getMeasureFields().size();
        this.measureEndIndex = dto.getFields().size() - 1;

        List<String> calculateMeasures = dto.getCalculateMeasures();
        this.calculateStartIndex = dto.getCalculateStartIndex();
        this.calculateList = new ArrayList<>(calculateMeasures.size());
        this.refPropIndexMap = new LinkedHashMap<>(calculateMeasures.size());
        Map<String, String> linkMeasureMap = dto.getLinkMeasureMap();
        Map<String, String> refDimensionPropMap = dto.getRefDimensionPropMap();
        // For each calculated measure, pairs its column with its source column and maps it to the
        // column of its reference property, both keyed by the calculated column index.
        for (String calculateMName : calculateMeasures) {
            String linkMName = linkMeasureMap.get(calculateMName);
            int linkMeasureIndex = rowMeta.getFieldIndex(linkMName);
            int calculateMeasureIndex = rowMeta.getFieldIndex(calculateMName);
            calculateList.add(new FAFIntegerEntry(calculateMeasureIndex, linkMeasureIndex));

            String fieldName = refDimensionPropMap.get(calculateMName);
            int refDimensionPropIndex = joinRowMeta.getFieldIndex(dto.getLink().prefix(fieldName));
            refPropIndexMap.put(calculateMeasureIndex, refDimensionPropIndex);
        }
        // Each batch of ids is as large as the number of known periods.
        count = bdPeriodMap.size();
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {

        // Materializes the group so it can be scanned twice and extended with filler rows.
        List<RowX> xList = StreamSupport
            .stream(Spliterators.spliteratorUnknownSize(iterable.iterator(), Spliterator.SORTED), false)
            .collect(Collectors.toList());

        // Keys each row by year and period number, so 2024 and 3 give 2024_3; on a duplicate key
        // the first row is kept.
        Map<String, RowX> xMap = xList.stream()
            .collect(Collectors.toMap(row -> {
                    Integer group = row.getInteger(groupIndex);
                    Integer order = row.getInteger(orderIndex);
                    return group + "_" + order;
                }, row -> row,
                (k1, k2) -> k1));

        // The group must be non-empty. Its first row supplies the year and serves as the template
        // for filler rows, which therefore keep its dimension values.
        RowX rowX = xList.get(0);
        Integer periodyear = rowX.getInteger(groupIndex);
        Set<Map.Entry<String, FAFBdPeriodInfo>> entries = bdPeriodMap.entrySet();
        List<Map.Entry<String, FAFBdPeriodInfo>> collect = entries.stream().filter(entry -> {
            Integer year = entry.getValue().getPeriodyear();
            return Objects.equals(periodyear, year);
        }).collect(Collectors.toList());
        // A known period of this year with no matching row gets a filler row: a new id in column 0
        // and the period's key in the period column. All measures are zero, the last column is 1,
        // and the year, quarter and number come from the period.
        for (Map.Entry<String, FAFBdPeriodInfo>entry : collect) {
            if (!xMap.containsKey(entry.getKey())) {
                // 缺少该分组键，补一行空期间数据
                RowX copy = rowX.copy();
                copy.set(0, getId());
                FAFBdPeriodInfo periodInfo = entry.getValue();
                copy.set(periodIndex, periodInfo.getPkValue());
                for (int pos = measureStartIndex; pos <= measureEndIndex; pos++) {
                    // measureStartIndex ~ measureEndIndex  提取字段最后一个下标
                    copy.set(pos, BigDecimal.ZERO);
                }
                copy.set(rowMeta.getFieldCount() - 1, 1L);
                copy.set(groupIndex, periodInfo.getPeriodyear());
                copy.set(quarterIndex, periodInfo.getPeriodquarter());
                copy.set(orderIndex, periodInfo.getPeriodnumber());
                xList.add(copy);
            }
        }

        // calc depends on row order, since each total builds on the previous emitted row.
        xList.sort(new SortComparator(orderIndex));
        calc(collector, xList);
    }

    /**
     * pos and longs persist across reduce calls, and ids are fetched only when a batch is used up.
     */
    private int pos = 0;
    private long[] longs;
    private final int count;
    /**
     * With count 12, the first call fetches 12 ids and returns the first; the thirteenth call
     * fetches a fresh batch.
     */
    private Object getId() {
        if (longs == null || pos >= count) {
            longs = DB.genGlobalLongIds(count);
            pos = 0;
        }
        return longs[pos++];
    }

    /**
     * Each output row copies the columns below calculateStartIndex and those from
     * calculateStartIndex plus the number of calculated measures onward. Each calculated column in
     * between gets either its source value or the previous output row's total plus that value.
     */
    private void calc(Collector collector, List<RowX> sortList) {
        RowX preRow = null;
        Object[] preRefProps = new Object[calculateList.size()];
        for (RowX posRow : sortList) {
            RowX newRowX = new RowX(rowMeta.getFieldCount());

            for (int pos = 0; pos < calculateStartIndex; pos++) {
                newRowX.set(pos, posRow.get(pos));
            }
            for (int pos = 0; pos < calculateList.size(); pos++) {
                FAFIntegerEntry entry = calculateList.get(pos);
                if (entry != null) {
                    Object refProp = posRow.get(refPropIndexMap.get(entry.getKey()));
                    // For example, with source values 10, 20, 5 and reference values A, A, B the
                    // outputs are 10, 30, 5.
                    if (refProp == null || preRow == null || !refProp.equals(preRefProps[pos])) {
                        // 当前行引用维度值为null 不计算
                        // 当preRow为空表示上一行无法计算
                        // 当前行引用维度值与上一行不相等
                        newRowX.set(entry.getKey(), posRow.get(entry.getValue()));
                    } else {
                        // 计算累计值
                        BigDecimal preCalValue = preRow.getBigDecimal(entry.getKey());
                        BigDecimal linkValue = posRow.getBigDecimal(entry.getValue());
                        // A missing value counts as zero in the sum.
                        if (preCalValue == null) {
                            preCalValue = BigDecimal.ZERO;
                        }
                        if (linkValue == null) {
                            linkValue = BigDecimal.ZERO;
                        }
                        newRowX.set(entry.getKey(), preCalValue.add(linkValue));
                    }
                    // The value is recorded even when null, so a null also breaks the chain for
                    // the next row.
                    preRefProps[pos] = refProp;
                }
            }
            int startIndex = calculateStartIndex + calculateList.size();
            for (int pos = startIndex; pos < rowMeta.getFieldCount(); pos++) {
                newRowX.set(pos, posRow.get(pos));
            }

            // 记录上一行的值
            preRow = newRowX;
            collector.collect(newRowX);
        }
    }

    /**
     * Output rows use the same layout as input rows.
     */
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
