/*
 * Reads a report's OLAP data and writes it into a target entity, one output record per source row.
 * The constructor resolves the target entity's metadata, and initializeTaskJob must run before the
 * row helpers, because it fixes where each column sits in the row buffer. Transaction-type columns
 * come first, then fixed and changing rowkey dimension columns; each rowkey column is tied to a
 * target property and to a number-to-id map. Per row, fetchMeasureValue normalises the measure,
 * processMeasureValues and processManuallyAndRelationValues fill the target object, and
 * saveBufferRecords writes a batch and updates the task statistics.
 */
package kd.macc.faf.engine.task.impl.olap;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.util.StringUtils;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.engine.transformer.RelationShipWritePosTransformer;
import kd.macc.faf.enums.FAFOlapSelectTypeEnum;
import kd.macc.faf.olap.OlapSQLBuilder;
import kd.macc.faf.util.IDataValueUtil;

/**
 * 将报表的Olap数据查询出来写入到目标实体中
 */
public class FAFSimpleOlapDataSyncTask extends AbstractOlapDataQueryTask {

    private static final Log logger = LogFactory.getLog(FAFSimpleOlapDataSyncTask.class);
    /**
     * Row-buffer positions of the rowkey dimension columns, in the same order as the first entries
     * of outputDimDynProps.
     */
    protected int[] dimReadIndex;
    protected int dimRowKeyReadStartIndex;
    /**
     * Row-buffer positions of the transaction-type dimension columns.
     */
    protected int[] measureTypeFieldReadIndex;
    /**
     * Target properties: one per rowkey dimension, followed by one per manually added field.
     */
    protected IDataEntityProperty[] outputDimDynProps;
    /**
     * Target property that receives the measure value; it is set only when transformField is not
     * empty.
     */
    protected IDataEntityProperty measureValueProp;
    protected IDataEntityProperty[] needTransformFieldProp;
    protected boolean allowDimNull;
    protected boolean ignoreDimNull;
    protected String transformField;
    protected Map<String, Map<String, Long>> dimEntityNumberTransIdMap;
    /**
     * Maps a rowkey column's read position to the number-to-id map of that dimension; the value is
     * null when the dimension has no entry in dimEntityNumberTransIdMap.
     */
    protected Map<Integer, Map<String, Long>> numberTransIdIndexMap;
    protected List<MappingRelationShipDTO> mappingRelationShipDTOs;
    protected RelationShipWritePosTransformer relationShipWritePosLookupService;

    /**
     * The order here decides read positions: all fixed-rowkey columns are numbered before all
     * changing-rowkey columns.
     */
    static final int[] DimTypes= new int[]{FAFOlapSelectTypeEnum.FIX_ROWKEY_TYPE.getIntCode(),FAFOlapSelectTypeEnum.CHANGE_ROWKEY_TYPE.getIntCode()};

    public FAFSimpleOlapDataSyncTask(long taskId, Long version, OlapSQLBuilder sqlBuilder, String outputTargetEntityName, Map<String, String> fieldMappings, boolean allowDimNull, boolean ignoreDimNull, String transformField, int totalStatisticsPoints, Map<String, Object> manuallyAddFieldMap, Map<String, Map<String, Long>> dimEntityNumberTransIdMap, List<MappingRelationShipDTO> mappingRelationShipDTOs) {
        super(taskId, version, sqlBuilder, fieldMappings,manuallyAddFieldMap);
        this.allowDimNull = allowDimNull;
        this.ignoreDimNull = ignoreDimNull;
        this.version=version;
        this.transformField=transformField;
        this.taskResult=0L;
        this.totalStatisticsPoints = totalStatisticsPoints;
        this.dimEntityNumberTransIdMap = dimEntityNumberTransIdMap;
        this.mappingRelationShipDTOs = mappingRelationShipDTOs;
        outputDynEntity = EntityMetadataCache.getDataEntityType(outputTargetEntityName);
    }

    @Override
    public String toString() {
        return "FSASimpleOlapDataSyncTask [outputTargetEntityName="
                + outputDynEntity.getName() + ", dimReadIndex="
                + Arrays.toString(dimReadIndex) + ", measureTypeReadIndex="
                + Arrays.toString(measureTypeFieldReadIndex) + ", outputDimDynProps="
                + Arrays.toString(outputDimDynProps) + ", measureValueProp="
                + measureValueProp + "]";
    }

    @Override
    protected void initializeTaskJob() {
        List<IDataEntityProperty> dimPropList = new LinkedList<>();
        List<Integer> dimReadIndexList = new LinkedList<>();
        List<Integer> measureTypeReadIndexList=new LinkedList<>();
        // Read positions start at 1. For example, 2 transaction-type fields and 3 rowkey fields
        // give measureTypeFieldReadIndex [1,2] and dimReadIndex [3,4,5].
        int i = 1;
        if(StringUtils.isNotEmpty(transformField)){
           measureValueProp=outputDynEntity.getProperty(transformField);
        }

        // selectDimensionMap must hold a list for TRANS_TYPE and for each entry of DimTypes,
        // because these lists are iterated directly.
        List<String> transTypeDImFields = selectDimensionMap.get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode());
        //交易类型维度字段的读取位置
        for(int j=0;j<transTypeDImFields.size();j++){
            measureTypeReadIndexList.add(i);
            i+=1;
        }

        numberTransIdIndexMap=new HashMap<>(dimEntityNumberTransIdMap.size());
        for (int dimType:DimTypes){
            for(String rowKeyTypeDimField:selectDimensionMap.get(dimType)){
                dimReadIndexList.add(i);
                numberTransIdIndexMap.put(i,dimEntityNumberTransIdMap.get(rowKeyTypeDimField));
                // The target property is found through fieldMappings, so an unmapped dimension
                // field adds a null property at this position.
                dimPropList.add(outputDynEntity.getProperty(fieldMappings.get(rowKeyTypeDimField)));
                i+=1;
            }
        }

        // Manual fields come after the rowkey dimensions, so entries of outputDimDynProps past
        // dimReadIndex.length have no read position.
        for (Map.Entry<String, Object> manuallyField : manuallyAddFieldMap.entrySet()) {
            dimPropList.add(outputDynEntity.getProperty(manuallyField.getKey()));
        }
        this.outputDimDynProps = dimPropList.toArray(new IDataEntityProperty[0]);
        this.dimReadIndex = IDataValueUtil.convertIntListToArray(dimReadIndexList, -1);
        // This is the first rowkey position, e.g. 3 in the example above, and it depends on at
        // least one rowkey dimension existing.
        this.dimRowKeyReadStartIndex=dimReadIndex[0];
        this.measureTypeFieldReadIndex=IDataValueUtil.convertIntListToArray(measureTypeReadIndexList, -1);

        // The transformer is built from the target entity's name, so outputDynEntity must already
        // be set.
        this.relationShipWritePosLookupService =RelationShipWritePosTransformer.buildRelationShipWritePosTransformer(getOutputTargetEntityName(), this.mappingRelationShipDTOs);

    }

    /**
     * Puts the normalised value in measureValue[0] and returns false when the row should be
     * skipped. ignoreDimNull takes precedence: a null or unparsable value skips the row. Otherwise
     * null stays null if allowDimNull is set and becomes 0L if it is not. A non-Number such as
     * "12.50" becomes BigDecimal 12.50, and Number values pass through unchanged.
     */
    protected boolean fetchMeasureValue(int fetchIndex,Object[] srcRowBuffer,Object[] measureValue){
        measureValue[0] = srcRowBuffer[fetchIndex];
        if (measureValue[0] == null) {
            if (ignoreDimNull) {
                return false;
            } else if (!allowDimNull) {
                measureValue[0] = 0L;
            }
        } else if (!(measureValue[0] instanceof Number)) {
            try {
                measureValue[0] = new BigDecimal(measureValue[0].toString());
            } catch (Exception ex) {
                if (ignoreDimNull) {
                    return false;
                }
                measureValue[0] = (allowDimNull ? null : 0L);
            }
        }
        return true;
    }

    @Override
    protected int calcTaskTotalStatisticsPoints() {
        return this.totalStatisticsPoints;
    }

    /**
     * writeCnt counts the results returned by the save. If the save throws, the exception goes to
     * onException and the statistics are not updated.
     */
    protected void saveBufferRecords(int fetchCnt, int skipCnt, Object[] srcDatas) {
        try {
            Object[] saveResults = BusinessDataWriter.save(outputDynEntity, srcDatas);
            int writeCnt = saveResults.length;
            updateTaskStatistics(fetchCnt, writeCnt, skipCnt);
        } catch (Exception e) {
            onException(e);
        }
    }

    @Override
    protected long processOlapQueryReader(OlapSQLBuilder olapSQLBuilder, SelectCommandInfo selectCommandInfo,
                                          OlapDataReader dataReader) {
        return 0;
    }

    /**
     * Each dimension value is followed by '|', including the last, and a null value appears as
     * "null". For example, "A", null, "C" gives "A|null|C|".
     */
    protected StringBuilder buildRowKey(Object [] rowBuffer,int[] dimReadIndexs) {
        StringBuilder rowKeyStr = new StringBuilder(20 * rowBuffer.length);
        for (int dimIndex : dimReadIndexs) {
            rowKeyStr.append(rowBuffer[dimIndex]).append('|');
        }
        return rowKeyStr;
    }

    /**
     * Depends on measureValueProp, which is set only when transformField was non-empty during
     * initializeTaskJob.
     */
    protected void processMeasureValues(Object measureValue,Object[] srcRowBuffer, DynamicObject outputTarget) {
            this.measureValueProp.setValueFast(outputTarget, measureValue);
    }

    protected void processManuallyAndRelationValues(DynamicObject outputTarget) {
        if (manuallyAddFieldMap != null) {
            for (Map.Entry<String, Object> manuallyAddField : manuallyAddFieldMap.entrySet()) {
                // Keys are lower-cased before being set on the target object.
                outputTarget.set(manuallyAddField.getKey().toLowerCase(), manuallyAddField.getValue());
            }
        }
        // Stamps each written record with this task's key under "del".
        outputTarget.set("del", taskKey);
    }

    public String getOutputTargetEntityName() {
        return outputDynEntity != null ? outputDynEntity.getName() : null;
    }

    /**
     * Replaces only the metadata; properties already resolved by initializeTaskJob still belong to
     * the previous entity.
     */
    public void setOutputTargetEntityName(String outputTargetEntityName) {
        this.outputDynEntity = EntityMetadataCache.getDataEntityType(outputTargetEntityName);
    }

    public IDataEntityProperty[] getOutputDimDynProps() {
        return outputDimDynProps;
    }

    public void setOutputDimDynProps(IDataEntityProperty[] outputDimDynProps) {
        this.outputDimDynProps = outputDimDynProps;
    }

    public int[] getDimReadIndex() {
        return dimReadIndex;
    }

    public void setDimReadIndex(int[] dimReadIndex) {
        this.dimReadIndex = dimReadIndex;
    }

    public MainEntityType getOutputDynEntity() {
        return outputDynEntity;
    }

    public boolean isAllowDimNull() {
        return allowDimNull;
    }

    public void setAllowDimNull(boolean allowDimNull) {
        this.allowDimNull = allowDimNull;
    }

    public boolean isIgnoreDimNull() {
        return ignoreDimNull;
    }

    public void setIgnoreDimNull(boolean ignoreDimNull) {
        this.ignoreDimNull = ignoreDimNull;
    }

}
