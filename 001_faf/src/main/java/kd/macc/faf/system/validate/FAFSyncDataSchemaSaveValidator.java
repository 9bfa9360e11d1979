/*
 * Checks a data-source sync schema before save: its dimension map rows, its measure map rows, the
 * dimensions the analysis model marks as needing a mapping, and whether the data source and the
 * model come from the same import system and source. validate first runs one batched check over
 * all entities for those model dimensions. It then checks each entity's dimension rows, measure
 * rows and source system in turn. Problems are recorded with addErrorMessage rather than thrown,
 * so one entity can collect several messages.
 */
package kd.macc.faf.system.validate;

import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.SelectTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.model.impl.DataSourceConfigModel;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;

public class FAFSyncDataSchemaSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Runs once before the loop because it fetches dimension data for every entity's model in
        // a single helper call instead of one call per entity.
        validateOrgAndPeriod();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
            validateMeasureEntry(dataEntity);
            validateSystemSource(dataEntity);
        }

    }

    /**
     * Only BCM and EPM data sources yield an OLAP module id to compare against the model's import
     * source; every other source type returns here with no checks.
     */
    private void validateSystemSource(ExtendedDataEntity dataEntity) {
        DynamicObject dataSource = (DynamicObject)dataEntity.getValue("datasource");
        DataSourceConfigModel dataSourceConfigModel = FAFDataSourceConfigHelper.getDataSource(dataSource.getLong("id"));
        DataSourceTypeEnum dataSourceTypeEnum = dataSourceConfigModel.getDataSourceTypeEnum();
        Long dataSourceModelId;
        switch (dataSourceTypeEnum) {
            case BCM:
                BcmOlapRequestParam bcmOlapRequestParam = (BcmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam();
                dataSourceModelId = bcmOlapRequestParam.getModuleId();
                break;
            case EPM:
                EpmOlapRequestParam epmOlapRequestParam = (EpmOlapRequestParam)dataSourceConfigModel.getOlapRequestParam();
                dataSourceModelId = epmOlapRequestParam.getModuleId();
                break;
            default:
                return;
        }
        DynamicObject analysisModel = (DynamicObject)dataEntity.getValue("analysismodel");
        long currentAnaSystemModelId = analysisModel.getLong("id");
        // The tuple holds the model's import system type and its source id; a null result skips
        // both checks below.
        Tuple<ImportSystemSourceTypeEnum, Long> modelSystemSourceInfo = FAFAnalysisModelHelper.getModelSystemSourceInfo(currentAnaSystemModelId);
        if(modelSystemSourceInfo != null){
            //外部系统类型
            if(ImportSystemSourceTypeEnum.EPM != modelSystemSourceInfo.item1){
                // The type is compared only with EPM, so a model imported from any other system
                // gets this error whatever the data source type is.
                addErrorMessage(dataEntity, ResManager.loadKDString("数据源和分析模型中的维度/度量的引入来源系统不一致，请重新选择。", "FAFSyncDataSchemaSaveValidator_10", "macc-faf-opplugin"));
            }
            //引入来源体系不一致
            if (dataSourceModelId != 0 && (Long) modelSystemSourceInfo.item2 != 0 && !dataSourceModelId.equals(modelSystemSourceInfo.item2)) {
                // A zero id on either side counts as unset and skips the comparison; for example,
                // module 5 against model source 7 gives this error, while 5 against 0 does not.
                addErrorMessage(dataEntity, ResManager.loadKDString("数据源和分析模型中的维度/度量的引入来源体系不一致，请重新选择。", "FAFSyncDataSchemaSaveValidator_11", "macc-faf-opplugin"));
            }
        }
    }


    /**
     * Requires at least one measure map row and, for each row that has a select type, the field
     * that type relies on; rows with no select type are only counted and fail only when every row
     * lacks one.
     */
    private void validateMeasureEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entityEntry = (DynamicObjectCollection) dataEntity.getValue("measuremapentry");
        if(entityEntry == null || entityEntry.isEmpty()){
            addErrorMessage(dataEntity, ResManager.loadKDString("度量映射内容为空，请录入", "FAFSyncDataSchemaSaveValidator_0", "macc-faf-opplugin"));
        }else {
            int index = 0;
            int emptyCount = 0;
            for (DynamicObject row : entityEntry){
                String selectType = row.getString("selecttype");
                // Incremented before the empty check, so index is 1-based for the messages and
                // equals the row count after the loop.
                index ++;
                if(StringUtils.isEmpty(selectType)){
                    emptyCount ++;
                    continue;
                }
                SelectTypeEnum selectTypeEnum = SelectTypeEnum.getEnum(selectType);
                String mappingStr = "";
                String mesage = "";
                // Each case picks the row field that holds that kind of mapping, together with the
                // matching message that names the row.
                switch (selectTypeEnum){
                    case MEASUREFIELD:
                        mappingStr = row.getString("measurefield");
                        mesage = String.format(ResManager.loadKDString("第%d行度量映射：数据源度量不能为空，请录入", "FAFSyncDataSchemaSaveValidator_1", "macc-faf-opplugin"), index);
                        break;
                    case CONSTANT:
                        mappingStr = row.getString("measuredefaultvalue");
                        mesage = String.format(ResManager.loadKDString("第%d行度量映射：常量不能为空，请录入", "FAFSyncDataSchemaSaveValidator_2", "macc-faf-opplugin"), index);
                        break;
                    case CONDITION:
                        mappingStr = row.getString("condition_tag");
                        mesage = String.format(ResManager.loadKDString("第%d行度量映射：条件取值不能为空，请录入", "FAFSyncDataSchemaSaveValidator_3", "macc-faf-opplugin"), index);
                        break;
                    case DIMMEASUREFIELD:
                        mappingStr = row.getString("dimmeasurefield");
                        mesage = String.format(ResManager.loadKDString("第%d行度量映射：数据源维度不能为空，请录入", "FAFSyncDataSchemaSaveValidator_13", "macc-faf-opplugin"), index);
                        break;
                }
                if(StringUtils.isEmpty(mappingStr)){
                    addErrorMessage(dataEntity, mesage);
                }
            }

            // Example: three rows with no select type give emptyCount 3 equal to index 3 and raise
            // this error; one typed row out of three avoids it.
            if(emptyCount == index){
                addErrorMessage(dataEntity, ResManager.loadKDString("度量映射分录：数据源度量、常量、条件取值不能全部为空，请录入", "FAFSyncDataSchemaSaveValidator_4", "macc-faf-opplugin"));
            }
        }
    }


    /**
     * Gathers every entity's analysis model id for one batched query, then for each dimension map
     * row whose dimension is in that model's returned map, checks that some mapping is filled in.
     */
    private void validateOrgAndPeriod() {
        Long[] modelIds = new Long[this.dataEntities.length];
        int i = 0;
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject analysisModel = (DynamicObject) dataEntity.getValue("analysismodel");
            // One slot per entity, in dataEntities order; repeated model ids are passed as they
            // are.
            modelIds[i++] = (Long) analysisModel.getPkValue();
        }
        Map<Long, Map<Long, String>> necessityDimMap = FAFAnalysisModelHelper.queryOrgAndPeriodDimension(modelIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject analysisModel = (DynamicObject) dataEntity.getValue("analysismodel");
            Long modelId = (Long) analysisModel.getPkValue();

            DynamicObject dataSource = (DynamicObject) dataEntity.getValue("datasource");
            DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getEnum(dataSource.getString("datasource_type"));
            DynamicObjectCollection entityEntry = (DynamicObjectCollection) dataEntity.getValue("dimensionmapentry");
            // Keyed by dimension primary key; the value is the necessity flag used only to choose
            // the message wording.
            Map<Long, String> necessityMap = necessityDimMap.get(modelId);
            for (DynamicObject row : entityEntry) {
                DynamicObject dimension = row.getDynamicObject("dimension");

                if (dimension != null && necessityMap.containsKey(dimension.getPkValue())) {
                    String necessity = necessityMap.get(dimension.getPkValue());
                    // BCM and EPM sources accept either a source dimension field or a mapping
                    // relationship, while other source types need the dimension field itself.
                    switch (dataSourceTypeEnum) {
                        case BCM:
                        case EPM:
                            // mappingrelationship is tested only for null, so any non-null string,
                            // even an empty one, counts as filled.
                            if (StringUtils.isEmpty(row.getString("dimensionfield")) && row.getString("mappingrelationship") == null) {
                                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：%s的数据源维度和映射关系不允许全为空", "FAFSyncDataSchemaSaveValidator_12", "macc-faf-opplugin"), dimension.getString("name")));
                            }
                            break;

                        default:
                            if (StringUtils.isEmpty(row.getString("dimensionfield"))) {
                                // The flag changes only the wording: "0" gives the must-enter
                                // message and any other value the plain one, and both are errors.
                                addErrorMessage(dataEntity, ("0".equals(necessity)) ? String.format(ResManager.loadKDString("维度映射分录：%s的数据源维度必录不允许为空", "FAFSyncDataSchemaSaveValidator_5", "macc-faf-opplugin"), dimension.getString("name")) : String.format(ResManager.loadKDString("维度映射分录：%s的数据源维度不允许为空", "FAFSyncDataSchemaSaveValidator_6", "macc-faf-opplugin"), dimension.getString("name")));
                            }
                            break;
                    }
                }
            }
        }
    }


    /**
     * Each dimension map row may set a source dimension field or a default value but not both, and
     * at least one row must set one of them.
     */
    private void validateEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection entityEntry = (DynamicObjectCollection) dataEntity.getValue("dimensionmapentry");
        if(entityEntry == null || entityEntry.isEmpty()){
            addErrorMessage(dataEntity, ResManager.loadKDString("维度映射内容为空，请录入", "FAFSyncDataSchemaSaveValidator_7", "macc-faf-opplugin"));
        }else{
            int emptyCount = 0;
            // Starts at 1 so the messages show 1-based row numbers.
            int rowIndex = 1;
            for (DynamicObject row : entityEntry) {
                String field = row.getString("dimensionfield");
                String defaultValue = row.getString("dimdefaultvalue");
                if(StringUtils.isNotEmpty(field) && StringUtils.isNotEmpty(defaultValue)){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%d行维度映射分录：数据源维度和默认值只录其一", "FAFSyncDataSchemaSaveValidator_8", "macc-faf-opplugin"), rowIndex));
                }
                if(StringUtils.isEmpty(field) && StringUtils.isEmpty(defaultValue)){
                    emptyCount ++;
                }
                rowIndex ++;
            }
            // Example: rows (field, empty) and (empty, empty) give emptyCount 1 of size 2, so no
            // error; two rows with both empty give 2 = 2 and raise it.
            if(emptyCount == entityEntry.size()){
                addErrorMessage(dataEntity, ResManager.loadKDString("维度映射分录：数据源维度、默认值不能全部为空，请录入", "FAFSyncDataSchemaSaveValidator_9", "macc-faf-opplugin"));
            }
        }

    }
}
