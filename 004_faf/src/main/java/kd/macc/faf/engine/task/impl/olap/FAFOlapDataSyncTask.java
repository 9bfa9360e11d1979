/*
 * Turns OLAP rows into output entity objects. Rows with the same dimension values merge into one
 * object, and each row's measure goes into the field that columnWritePosLookupService picks from
 * that row. initializeTaskJob builds that converter if none is set and prepares default values for
 * base-data fields. processOlapQueryReader streams the rows, finds or creates each row's object
 * through processRowKeyValues, writes the measures, publishes statistics in batches, and saves the
 * filled buffer at the end. Read indexes, measure fetching and saving come from
 * FAFSimpleOlapDataSyncTask.
 */
package kd.macc.faf.engine.task.impl.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.ORM;
import kd.macc.faf.constant.FAFSystemParameters;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.engine.transformer.ColumnValueWritePosTransformer;
import kd.macc.faf.olap.IColumnValueConverter;
import kd.macc.faf.olap.OlapSQLBuilder;

public class FAFOlapDataSyncTask extends FAFSimpleOlapDataSyncTask {

    private static final Log logger = LogFactory.getLog(FAFOlapDataSyncTask.class);

    private IColumnValueConverter<Object[], IDataEntityProperty> columnWritePosLookupService;
    /**
     * Its size multiplies the statistics batch size in processOlapQueryReader.
     */
    private Map<List<String>, String> transformFieldIndexMap;

    private Map<String, Object> baseDataFieldDefaultMap;

    public FAFOlapDataSyncTask(long taskId, Long analysisModelId, OlapSQLBuilder sqlBuilder, String outputTargetEntityName,
                               Map<List<String>, String> transformFieldIndexMap, Map<String, String> fieldMappings,
                               boolean allowDimNull, boolean ignoreDimNull, int totalExtractRecordData,
                               Map<String, Object> manuallyAddFieldMap, Map<String, Map<String, Long>> dimEntityNumberTransIdMap, List<MappingRelationShipDTO> mappingRelationShipDTOs) {
        super(taskId, analysisModelId, sqlBuilder, outputTargetEntityName, fieldMappings, allowDimNull, ignoreDimNull, null, totalExtractRecordData, manuallyAddFieldMap, dimEntityNumberTransIdMap, mappingRelationShipDTOs);
        this.transformFieldIndexMap = transformFieldIndexMap;
    }

    /**
     * 进一步初始当前任务，按需创建度量字段写入位置转换器，并为基础资料字段准备默认值。
     */
    @Override
    protected void initializeTaskJob() {
        super.initializeTaskJob();

        // Built only when no converter was supplied through the setter. The source read indexes
        // come from measureTypeFieldReadIndex, and a null array becomes an empty list.
        if (columnWritePosLookupService == null) {
            logger.info("columnWritePosLookupService is null, need to create: transformFieldIndexMap=" + transformFieldIndexMap);
            List<Integer> srcFieldValueReadIndexs;
            if (measureTypeFieldReadIndex == null) {
                srcFieldValueReadIndexs = Collections.emptyList();
            } else {
                srcFieldValueReadIndexs = new ArrayList<>(measureTypeFieldReadIndex.length);
                for (int idx : measureTypeFieldReadIndex) {
                    srcFieldValueReadIndexs.add(idx);
                }
            }
            columnWritePosLookupService = ColumnValueWritePosTransformer.buildMulToSingleFieldTransformer(getOutputTargetEntityName(), srcFieldValueReadIndexs, transformFieldIndexMap);
        }
        // The row meta supplies the stored data type of each output field, which decides the
        // default value given to each base-data field.
        RowMeta rowMeta = ORM.create().createRowMeta(outputDynEntity.getName(), String.join(",", outputDynEntity.getAllFields().keySet()));
        Map<String, IDataEntityProperty> allFields = outputDynEntity.getAllFields();
        baseDataFieldDefaultMap = new HashMap<>(allFields.size());
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            // String-typed base-data fields default to a single space and Long-typed ones to 0L.
            // Fields of any other type get no default. The map is rebuilt on every call.
            if (entry.getValue() instanceof BasedataProp) {
                if (DataType.StringType.equals(rowMeta.getField(entry.getKey()).getDataType())) {
                    baseDataFieldDefaultMap.put(entry.getKey(), " ");
                } else if (DataType.LongType.equals(rowMeta.getField(entry.getKey()).getDataType())) {
                    baseDataFieldDefaultMap.put(entry.getKey(), 0L);
                }
            }
        }

    }

    @Override
    protected long processOlapQueryReader(OlapSQLBuilder sqlBuilder, SelectCommandInfo selectCommandInfo, OlapDataReader olapDataReader) {
        // A single-slot holder that fetchMeasureValue fills for each row.
        Object[] measureValue = new Object[1];

        // The builder and the command's dimensions, filter and measures are cleared before any row
        // is read.
        sqlBuilder.clean();
        selectCommandInfo.getDimensions().clear();
        selectCommandInfo.getFilter().clear();
        selectCommandInfo.getMeasures().clear();

        // For example, a write batch size of 1000 and three transform entries publish statistics
        // every 3000 counted rows.
        final int batchSize = FAFSystemParameters.getTaskDBWriteBatchSize() * transformFieldIndexMap.size();

        boolean active = true;

        int fetchCnt = 0;
        int skipCnt = 0;

        long totalFetchCnt = 0;

        int lastBufferWriteIndex = -1;

        DynamicObject[] writeDataBuffer;

        // Each distinct dimension key takes one slot in a buffer sized by getDimCombCnt(), so the
        // number of distinct keys must not exceed that count.
        Map<String, Integer> writeDataIndex = new HashMap<>(sqlBuilder.getDimCombCnt());
        writeDataBuffer = new DynamicObject[sqlBuilder.getDimCombCnt()];

        Object[] rowBuffer = new Object[olapDataReader.getFieldCount()];

        while (active && olapDataReader.next()) {
            olapDataReader.getValues(rowBuffer);

            fetchCnt++;

            // Rows for which no measure value is fetched are counted as skipped and produce no
            // output.
            if (!fetchMeasureValue(0, rowBuffer, measureValue)) {
                skipCnt++;
                continue;
            }

            // The next free slot is passed in. Example: key A takes slot 0 and key B takes slot 1;
            // a later A row returns 0, which is not above the last slot, so only its measure is
            // written.
            int currentWriteIndex = processRowKeyValues(rowBuffer, writeDataIndex, writeDataBuffer, lastBufferWriteIndex + 1);
            if (currentWriteIndex > lastBufferWriteIndex) {
                // If a new slot is left empty, the row is dropped and is not counted as fetched.
                if (writeDataBuffer[currentWriteIndex] == null) {
                    fetchCnt--;
                    continue;
                }
                // Manual and relationship values are applied only once, when an object is first
                // created.
                processManuallyAndRelationValues(writeDataBuffer[currentWriteIndex]);
                relationShipWritePosLookupService.convert(writeDataBuffer[currentWriteIndex]);
                lastBufferWriteIndex = currentWriteIndex;
            }
            if (measureValue[0] != null) {
                processMeasureValues(measureValue[0], rowBuffer, writeDataBuffer[currentWriteIndex]);
            }

            // Cancellation is checked only at these batch boundaries, so a cancel takes effect
            // after the current batch.
            if (fetchCnt >= batchSize) {
                updateTaskStatistics(fetchCnt, 0, skipCnt);
                totalFetchCnt += fetchCnt;
                fetchCnt = 0;
                skipCnt = 0;

                active = !isCancelled();
            }
        }

        writeDataIndex.clear();

        // Only the filled prefix of the buffer is saved, together with the counts not yet
        // published.
        saveBufferRecords(fetchCnt, skipCnt, Arrays.copyOf(writeDataBuffer, (lastBufferWriteIndex + 1)));
        writeDataBuffer = null;

        totalFetchCnt += fetchCnt;

        return totalFetchCnt;
    }

    @Override
    protected void processMeasureValues(Object measureValue, Object[] srcRowBuffer, DynamicObject outputTarget) {
        // The target measure property is chosen from the whole source row. If none matches, the
        // value is logged and dropped.
        IDataEntityProperty valueProp = columnWritePosLookupService.defaultConvert(srcRowBuffer);
        if (valueProp != null) {
            valueProp.setValueFast(outputTarget, measureValue);
        } else {
            logger.error(String.format("没有找到对应的度量字段属性: measureValue=%s, srcRowBuffer=%s", measureValue, Arrays.deepToString(srcRowBuffer)));
        }
    }

    /**
     * Builds the key from the dimReadIndex columns. For a new key, each column's string value is
     * translated to an id through numberTransIdIndexMap and written into outputDimDynProps in the
     * same order.
     */
    protected int processRowKeyValues(Object[] rowBuffer, Map<String, Integer> writeDataIndex, DynamicObject[] writeDataBuffer, int lastBufferWriteIndex) {

        String rowKey = buildRowKey(rowBuffer, dimReadIndex).toString();

        Integer dynIndex = null;
        DynamicObject dynRow = null;

        if ((dynIndex = writeDataIndex.get(rowKey)) == null) {
            dynRow = newDefaultDynamicObject(outputDynEntity);

            int i = 0;
            for (int dimIndex : dimReadIndex) {
                Long dimIds = numberTransIdIndexMap.get(dimIndex).get(rowBuffer[dimIndex].toString());
                outputDimDynProps[i++].setValueFast(dynRow, dimIds);
            }

            // The parameter holds the next free slot, not the last one used.
            dynIndex = lastBufferWriteIndex;
            writeDataBuffer[dynIndex] = dynRow;
            writeDataIndex.put(rowKey, dynIndex);
        }

        return dynIndex;
    }


    /**
     * 创建输出实体对象，并为基础资料字段设置默认值
     *
     * @param outputDynEntity 输出实体类型
     * @return DynamicObject
     */
    public DynamicObject newDefaultDynamicObject(MainEntityType outputDynEntity) {
        // Relies on baseDataFieldDefaultMap, which initializeTaskJob fills, so that method must
        // run before this one.
        DynamicObject dynRow = new DynamicObject(outputDynEntity);

        for (Map.Entry<String, Object> entry : baseDataFieldDefaultMap.entrySet()) {
            dynRow.set(entry.getKey(), entry.getValue());
        }
        return dynRow;
    }


    public IColumnValueConverter<Object[], IDataEntityProperty> getColumnWritePosLookupService() {
        return columnWritePosLookupService;
    }

    public void setColumnWritePosLookupService(IColumnValueConverter<Object[], IDataEntityProperty> columnWritePosLookupService) {
        this.columnWritePosLookupService = columnWritePosLookupService;
    }

    public Map<List<String>, String> getTransformFieldIndexMap() {
        return transformFieldIndexMap;
    }

    public void setTransformFieldIndexMap(Map<List<String>, String> transformFieldIndexMap) {
        this.transformFieldIndexMap = transformFieldIndexMap;
    }
}
