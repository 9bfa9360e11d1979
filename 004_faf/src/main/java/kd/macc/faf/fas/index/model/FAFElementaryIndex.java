/*
 * Describes an elementary index, which aggregates one measure field of an analysis model's entity,
 * and builds the ORM query input for it. The select list is id, then the root's grouping fields,
 * then the measure. The filters are the root's parameter filters followed by the model's filters.
 * getOrmInput uses the filters as they are. getOffsetOrmInput copies them and changes the period
 * filter's value to the keys of the link map for a comparison code. Both report failures as
 * KDBizException with localized messages.
 */
package kd.macc.faf.fas.index.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.fas.index.IAggregateProcess;

/**
 * 基础指标
 */
public class FAFElementaryIndex extends FAFIndex implements IAggregateProcess {

    private final static Log logger = LogFactory.getLog(FAFElementaryIndex.class);
    private static final long serialVersionUID = 1L;

    /**
     * Must be set before getQFilters, getOrmInput or getOffsetOrmInput, all of which dereference
     * it.
     */
    private FAFIndexModel model;


    /**
     * 基础指标约束条件
     */
    private List<QFilter> condition;

    /**
     * 聚合方式
     */
    private String aggregate;

    /**
     * 度量字段
     */
    private String aggmeasure;


    public FAFElementaryIndex(FAFIndex root, Object pkValue) {
        super(root, pkValue);
    }

    public FAFIndexModel getModel() {
        return model;
    }

    public void setModel(FAFIndexModel model) {
        this.model = model;
    }

    public List<QFilter> getCondition() {
        // A missing condition reads as an empty list, never null.
        if (condition == null) {
            return Collections.emptyList();
        }
        return condition;
    }

    public void setCondition(List<QFilter> condition) {
        this.condition = condition;
    }

    @Override
    public String getAggregate() {
        return aggregate;
    }

    public void setAggregate(String aggregate) {
        this.aggregate = aggregate;
    }

    @Override
    public String getAggmeasure() {
        return aggmeasure;
    }

    public void setAggmeasure(String aggmeasure) {
        this.aggmeasure = aggmeasure;
    }

    public String getSelectFields() {
        // Grouping fields come from the root, and null is treated as an empty list. Grouper [org,
        // period] with measure amount gives "id,org,period,amount".
        List<String> grouper = this.root.getParamsGrouperFields();
        if (grouper == null) {
            grouper = Collections.emptyList();
        }
        ArrayList<String> list = new ArrayList<>(10);
        // 添加主键 id
        list.add("id");

        // 添加分组字段
        list.addAll(grouper);

        // 添加度量字段
        String aggmeasure = getAggmeasure();
        if (aggmeasure != null) {
            list.add(aggmeasure);
        }
        return String.join(",", list);
    }

    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        // 参数条件与模型条件合并
        list.addAll(this.root.getParamsQFilters());
        list.addAll(this.model.getQFilters());
        return list;
    }

    @Override
    public OrmInput getOrmInput() {
        String entityName = this.model.getEntityname();
        String selectFields = getSelectFields();
        try {
            // The row meta is built from the entity and the select fields. An unknown entity
            // throws EntityNotExistsException, which is reported below with the model name.
            RowMeta rowMeta = ORM.create().createRowMeta(entityName, selectFields);
            // The input is named "elementary_" plus the index name; the offset input uses the same
            // name.
            return new OrmInput("elementary_" + getIndexName(),
                    entityName,
                    selectFields,
                    getQFilters().toArray(new QFilter[0]),
                    rowMeta);
        } catch (EntityNotExistsException ex) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("分析模型“%s”数据表不存在或未创建。", "FAFElementaryIndex_0", "macc-faf-common", new Object[0]), this.model.getName()));
        } catch (Exception ex) {
            // Any other failure is logged with its cause and rethrown with a generic message, so
            // the cause's detail appears only in the log.
            logger.error("getOrmInput 失败。", ex);
            throw new KDBizException(
                    ResManager.loadKDString("基础指标创建 OrmInput 失败。", "FAFElementaryIndex_1", "macc-faf-common", new Object[0]));
        }

    }

    @Override
    public OrmInput getOffsetOrmInput(String code) {
        try {
            // Uses the root's link map for this comparison code. A missing or empty map returns
            // null instead of an input, so callers must handle null.
            Map<Long, Long> linkMap = root.getLinkMap().get(code);
            if (linkMap == null || linkMap.size() == 0) {
                return null;
            }

            String entityName = this.model.getEntityname();
            String selectFields = getSelectFields();

            RowMeta rowMeta = ORM.create().createRowMeta(entityName, selectFields);
            // The period dimension's number is compared with each filter's property name to find
            // the period filter.
            String period = getDimensionPeriod().getString("number");
            // 期间条件替换为偏移后的期间
            QFilter[] offsetQfilters = getQFilters().stream()
                    .filter(Objects::nonNull)
                    .map(QFilter::copy)
                    .peek(qFilter -> {
                        // Null filters are dropped, and each remaining filter goes through
                        // QFilter.copy before its value is changed.
                        String property = qFilter.getProperty();
                        if (property.equals(period)) {
                            // The period filter's value becomes the link map's keys. With {12 ->
                            // 11, 13 -> 12}, the query matches periods 12 and 13.
                            qFilter.__setValue(linkMap.keySet().toArray());
                        }
                    }).toArray(QFilter[]::new);

            // getSelectFields is called again here. It returns the same string used to build
            // rowMeta.
            return new OrmInput("elementary_" + getIndexName(),
                    entityName,
                    getSelectFields(),
                    offsetQfilters,
                    rowMeta);
        } catch (EntityNotExistsException ex) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("模型“%s”数据表不存在或未创建。", "FAFElementaryIndex_2", "macc-faf-common", new Object[0]), this.model.getName()));
        } catch (Exception ex) {
            logger.error("getOffsetOrmInput 失败。", ex);
            throw new KDBizException(
                    ResManager.loadKDString("基础指标创建 OrmInput 失败。", "FAFElementaryIndex_1", "macc-faf-common", new Object[0]));
        }
    }

}
