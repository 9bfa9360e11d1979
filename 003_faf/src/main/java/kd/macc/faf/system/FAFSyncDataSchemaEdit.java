/*
 * Drives the edit form of a data synchronisation schema. After an analysis system is chosen, the
 * user picks an analysis model and a data source, and the form builds one mapping row per model
 * dimension and measure. It then fills in or auto-matches the source field that each row reads.
 * Dialog results for fields, value conditions and defaults come back through closedCallBack,
 * routed by the action id each dialog was opened with. Most automatic row writes sit inside
 * beginInit/endInit and end with setDataChanged(false), so they do not count as edits. The page
 * cache keeps the condition dialog's field tree until the rows are rebuilt.
 */
package kd.macc.faf.system;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.designer.FAFNonBaseDataSelectFormPlugin;
import kd.macc.faf.designer.FAFSelectFieldDialogPlugin;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultDate;
import kd.macc.faf.designer.field.DefaultField;
import kd.macc.faf.designer.field.DefaultText;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.dto.SchemaDimensionEntryDTO;
import kd.macc.faf.dto.SchemaDimensionEntryUnitDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.enums.SchemaDimensionTypeEnum;
import kd.macc.faf.helper.BizVoucherHelper;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFAnasystemSettingHelper;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMappingRelationShipDataHelper;
import kd.macc.faf.helper.FAFMeasureHelper;
import kd.macc.faf.helper.GLVoucherHelper;
import kd.macc.faf.olap.OlapServerBaseMetaInfo;
import kd.macc.faf.verification.GetValByConditionFormPlugin;

/**
 * @description: 同步数据方案
 */
public class FAFSyncDataSchemaEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Action id passed to the field selection dialog for a dimension row. closedCallBack uses it
     * to write the chosen code into dimensionfield and its name into dimensionfieldname of the
     * current dimension row.
     */
    private static final String ACTION_SET_SOURCE_DIMENSIONFIELD = "setsourcedimensionfield";
    /**
     * Counterpart action id for a measure row. The chosen pair goes into dimmeasurefield and
     * dimmeasurefieldname of the current measure row.
     */
    private static final String ACTION_SET_SOURCE_MEASUREFIELD = "setsourcemeasurefield";
    /**
     * Action id of the condition dialog. Its return value is a JSON string that closedCallBack
     * parses as CRValByConditions.
     */
    private static final String ACTION_SET_MEASURECONDITION = "measurecondition";
    /**
     * Page cache key of the field tree JSON handed to the condition dialog. It is built on first
     * use and removed whenever the mapping rows are rebuilt, so a new data source never reuses the
     * tree of the previous one.
     */
    private static final String PAGE_FIELDNODE = "fieldnode";

    /**
     * Key of the clickable field on a measure row. It is shared by registerListener, the click
     * routing and the propertyChanged branch that clears the code when this name is emptied.
     */
    private static final String DIMMEASURE_FIELDNAME = "dimmeasurefieldname";

    @Override
    public void registerListener(EventObject e) {
        // Each of these four keys is dispatched in click() to its own dialog. The three basedata
        // fields below send their lookups through beforeF7Select of this class, which filters or
        // cancels them.
        addClickListeners("dimensionfieldname", "conditiondesc", "dimdefaultvaluename", DIMMEASURE_FIELDNAME);
        // Only the automatch item of these toolbars is handled in itemClick; every other item
        // reaches just the base class.
        addItemClickListeners("tbmain", "advcontoolbarap");
        BasedataEdit analysisModel = this.getControl("analysismodel");
        analysisModel.addBeforeF7SelectListener(this);
        BasedataEdit dataSource = this.getControl("datasource");
        dataSource.addBeforeF7SelectListener(this);
        BasedataEdit mappingRelation = this.getControl("mappingrelationship");
        mappingRelation.addBeforeF7SelectListener(this);
    }

    /**
     * Presets the analysis system when the form is opened with one; otherwise the new schema
     * starts blank.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新建界面添加默认值
        Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
        // The id arrives as custom parameter anaSystemId and is used only when it is a positive
        // Long. The field is then locked so the schema cannot be moved to another system, and
        // bizapp is copied from the system's modulerange.
        if (anaSystemId != null && anaSystemId > 0) {
            getModel().setValue("model", anaSystemId);
            this.getView().setEnable(false, "model");
            DynamicObject allPropertyModel = FAFAnasystemSettingHelper.getAnasystemSettingById(anaSystemId);
            this.getModel().setValue("bizapp", allPropertyModel.getDynamicObject("modulerange"));
        }
    }

    /**
     * Rebuilds display state after a saved schema is opened. The order matters: missing model
     * dimensions and measures are appended first, so that the name filling, default-value enable
     * state and measure options that follow also cover those new rows. The dirty flag is cleared
     * last, since appending rows and filling names would otherwise make an unchanged record look
     * edited.
     */
    @Override
    public void afterLoadData(EventObject e) {
        // 软刷新增量设置维度度量
        this.updateModelDimensionAndMeasure();
        // 维度名称
        this.initDataSourceDimensionField();
        // 设置维度默认值是否可以编辑
        this.settingDimensionEntryDefaultValueEnable();
        // 度量名称
        this.initDataSourceMeasureField();
        this.getModel().setDataChanged(false);
    }

    /**
     * Runs the same sequence as afterLoadData for a copied schema, but leaves the dirty flag as
     * the copy set it.
     */
    @Override
    public void afterCopyData(EventObject e) {
        updateModelDimensionAndMeasure();
        this.initDataSourceDimensionField();
        this.settingDimensionEntryDefaultValueEnable();
        this.initDataSourceMeasureField();
    }
    /**
     * Routes clicks on entry fields to their dialogs. Each dialog works on the current row of its
     * entry and reports back through closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("dimensionfieldname".equals(key)) {
            this.showSelectSourceDimensionDialog();
        } else if ("conditiondesc".equals(key)) {
            this.showCondition();
        } else if ("dimdefaultvaluename".equals(key)) {
            this.showDefaultValueSelectPage();
        } else if (DIMMEASURE_FIELDNAME.equals(key)) {
            this.showSelectSourceMeasureDialog();
        }
    }

    /**
     * The automatch item passes false, so every dimension row is matched, including those of NEW
     * system source. It then reapplies which rows may take a default value. The grid is refreshed
     * explicitly because the matching writes happen inside beginInit/endInit.
     */
    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("automatch".equals(itemKey)) {
            // 维度字段自动匹配
            autoMatchDimensionEntry(false);
            // 设置维度默认值是否可以编辑
            settingDimensionEntryDefaultValueEnable();
            this.getView().updateView("dimensionmapentry");
        }
    }

    // 维度字段自动匹配
    private void autoMatchDimensionEntry(boolean onlyDimensionByImport) {
        // Picks a matching strategy by data source type. BIZVOUCHER, VOUCHER, TEMPPORARY and
        // GLBALANCE rows are matched against the fields of the source entity, while BCM and EPM
        // use the stored import dimension mappings. The data source is reloaded by primary key
        // before its type and entity are read. Without a data source nothing is matched, and
        // onlyDimensionByImport only affects the entity-backed path.
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
        if (dataSource == null) {
            return;
        }
        dataSource = FAFDataSourceConfigHelper.loadData(dataSource.getPkValue());
        String entityName = FAFDataSourceConfigHelper.queryEntity(dataSource);
        DataSourceTypeEnum sourceType = DataSourceTypeEnum.getEnum(dataSource.getString("datasource_type"));
        switch (sourceType) {
            case BIZVOUCHER:
            case VOUCHER:
            case TEMPPORARY:
            case GLBALANCE:
                matchDimensionEntryByEntityDataSource(entityName, sourceType, onlyDimensionByImport);
                break;
            case BCM:
            case EPM:
                matchDimensionEntryByNonEntityDataSource(sourceType);
                break;
            default:
                break;
        }
    }

    /**
     * Used for BCM and EPM sources. Every dimension row is switched to select type "1". Rows whose
     * dimension comes from the same import system as the data source also get the import dimension
     * name and number from their mapping, while other rows get no field. If two mappings share one
     * dimension id, Collectors.toMap throws IllegalStateException.
     */
    private void matchDimensionEntryByNonEntityDataSource(DataSourceTypeEnum sourceType) {
        DynamicObjectCollection dimensionMapEntry = this.getModel().getEntryEntity("dimensionmapentry");
        if (CollectionUtils.isEmpty(dimensionMapEntry)) {
            return;
        }
        ImportSystemSourceTypeEnum importSystemSourceTypeEnum = FAFDataSourceConfigHelper.transformDataSourceEnumToImportSystemSourceEnum(sourceType);
        // 当前数据源维度ID
        List<Object> dimensionIdsOfImport = getModel().getEntryEntity("dimensionmapentry").stream()
                .map(entry -> entry.getDynamicObject("dimension"))
                .filter(dimension -> importSystemSourceTypeEnum == ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource")))
                .map(dimension -> dimension.getLong("id")).collect(Collectors.toList());
        // 维度ID和维度映射的关系
        Map<Long, DynamicObject> importDimensionMappingMap = new HashMap<>(16);
        // The mapping query runs only when some row belongs to the import system. Otherwise the
        // map stays empty and the loop below only resets the select type.
        if (!CollectionUtils.isEmpty(dimensionIdsOfImport)) {
            // 查询导入维度映射
            DynamicObjectCollection dimensionMapping = FAFDimensionHelper.queryDimensionMappingByDimensionIds(dimensionIdsOfImport, importSystemSourceTypeEnum);
            if (!CollectionUtils.isEmpty(dimensionMapping)) {
                importDimensionMappingMap = dimensionMapping.stream().collect(Collectors.toMap(mapping -> mapping.getLong("dimension"), mapping -> mapping));
            }
        }
        IDataModel model = this.getModel();
        // The writes below are initialisation; setDataChanged(false) before endInit keeps
        // automatic matching from marking the form as changed.
        model.beginInit();
        int dimensionEntryRowCount = model.getEntryRowCount("dimensionmapentry");
        // 维度字段名称
        for (int i = 0; i < dimensionEntryRowCount; i++) {
            DynamicObject dimension = (DynamicObject) model.getValue("dimension", i);
            long dimensionId = dimension.getLong("id");
            DynamicObject importMapping = importDimensionMappingMap.get(dimensionId);
            // 设置为维度取值
            model.setValue("dimensionselecttype", "1", i);
            if (importMapping != null) {
                //导入系统映射字段的名称和编码
                model.setValue("dimensionfieldname", importMapping.getString("imdimname"), i);
                model.setValue("dimensionfield", importMapping.getString("imdimnumber"), i);
            }
        }
        model.setDataChanged(false);
        model.endInit();
    }

    // 维度字段自动匹配
    private void matchDimensionEntryByEntityDataSource(String entityName, DataSourceTypeEnum sourceType, boolean onlyDimensionByImport) {
        // Used for entity-backed sources. It reads the entity's candidate fields grouped by kind
        // (basedata by source id, assistant data by source id plus a shared non-flex list, text,
        // and date) and tries to pick exactly one candidate per dimension row whose name equals
        // the dimension's name. Rows with no candidate, or with several equally good ones, are
        // left untouched, so an earlier value is kept rather than cleared.
        DynamicObjectCollection dimensionMapEntry = this.getModel().getEntryEntity("dimensionmapentry");
        if (CollectionUtils.isEmpty(dimensionMapEntry)) {
            return;
        }
        // 同步方案维度集合
        SchemaDimensionEntryDTO schemaDimensionEntryDTO = EntityMetaHelper.querySchemaDimensionEntryDTO(entityName, sourceType);
        // 基础资料字段
        Map<String, List<SchemaDimensionEntryUnitDTO>> baseDataFieldMap = schemaDimensionEntryDTO.getBaseDataFieldMap();
        // 辅助资料字段
        Map<String, List<SchemaDimensionEntryUnitDTO>> assistantFieldMap = schemaDimensionEntryDTO.getAssistantFieldMap();
        // 文本字段
        List<SchemaDimensionEntryUnitDTO> textFieldList = schemaDimensionEntryDTO.getTextFieldList();
        // 日期字段
        List<SchemaDimensionEntryUnitDTO> dateFieldList = schemaDimensionEntryDTO.getDateFieldList();
        IDataModel model = this.getModel();
        // 缓存维度
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(dimensionMapEntry.stream()
                .map(dy -> dy.getLong("dimension_id")).toArray(), "pa_dimension");
        model.beginInit();
        int rowCount = model.getEntryRowCount("dimensionmapentry");
        // 维度字段名称
        for (int i = 0; i < rowCount; i++) {
            DynamicObject dimension = dimensionMap.get(model.getValue("dimension_id", i));
            long asstacttypeId = dimension.getLong("asstacttype_id");
            ImportSystemSourceTypeEnum importSystemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));
            // EPM and BCM dimensions are never matched to entity fields. NEW dimensions are
            // skipped only when onlyDimensionByImport is true; otherwise the case falls through to
            // default and is matched like any other dimension.
            switch (importSystemSourceTypeEnum) {
                case EPM:
                case BCM:
                    continue;
                case NEW:
                    if(onlyDimensionByImport){
                        continue;
                    }
                default:
                    //根据维度匹配
                    List<SchemaDimensionEntryUnitDTO> schemaDimensionEntryUnitDTOS = new ArrayList<SchemaDimensionEntryUnitDTO>();
                    DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
                    // The candidate list depends on the dimension type. Basedata dimensions use
                    // the fields whose basedata source equals the dimension's source. Assistant
                    // data dimensions use the non-flex assistant fields plus the flex fields of
                    // the same assistant source. Text and enum dimensions share the text list, and
                    // date dimensions use the date list. Any other type leaves the list empty, so
                    // the row is skipped.
                    switch (dimensionTypeEnum) {
                        case DATABASE:
                            schemaDimensionEntryUnitDTOS = baseDataFieldMap.get(dimension.getString("dimensionsource_id"));
                            break;
                        case ASSISTANTDATA:
                            // 单据头和分录
                            List<SchemaDimensionEntryUnitDTO> headAndEntry = assistantFieldMap.get("_non_flex_assistant_");
                            // 按辅助资料来源匹配的弹性域字段
                            List<SchemaDimensionEntryUnitDTO> flexAssistantSourceListById = assistantFieldMap.get(dimension.getLong("assistantsource_id") + "");
                            if (!CollectionUtils.isEmpty(headAndEntry)) {
                                schemaDimensionEntryUnitDTOS.addAll(headAndEntry);
                            }
                            if (!CollectionUtils.isEmpty(flexAssistantSourceListById)) {
                                schemaDimensionEntryUnitDTOS.addAll(flexAssistantSourceListById);
                            }
                            break;
                        case OTHER:
                        case DENUMS:
                            // 文本和枚举
                            schemaDimensionEntryUnitDTOS = textFieldList;
                            break;
                        case DATE:
                            schemaDimensionEntryUnitDTOS = dateFieldList;
                            break;
                        default:
                            break;
                    }
                    if (!CollectionUtils.isEmpty(schemaDimensionEntryUnitDTOS)) {
                        // 匹配到的dto分类 维度名称相同的DTO
                        final List<SchemaDimensionEntryUnitDTO> schemaDimensionEntryUnitDTOS1 = schemaDimensionEntryUnitDTOS;
                        // Only candidates whose name equals the dimension name exactly survive,
                        // grouped by schema type. A type with no candidates is absent from the
                        // map, hence the null-tolerant size checks below.
                        Map<SchemaDimensionTypeEnum, List<SchemaDimensionEntryUnitDTO>> matchDTOsGroupBySchemaType =
                                schemaDimensionEntryUnitDTOS1.stream()
                                        .filter(dto -> StringUtils.equals(dto.getName(), dimension.getString("name")))
                                        //分组
                                        .collect(Collectors.groupingBy(SchemaDimensionEntryUnitDTO::getDimensionType));

                        List<SchemaDimensionEntryUnitDTO> commonTypeList = matchDTOsGroupBySchemaType.get(SchemaDimensionTypeEnum.COMMON);
                        List<SchemaDimensionEntryUnitDTO> aiAsstactTypeList = matchDTOsGroupBySchemaType.get(SchemaDimensionTypeEnum.AI_ASSTACTTYPE);
                        List<SchemaDimensionEntryUnitDTO> bdAsstactTypeList = matchDTOsGroupBySchemaType.get(SchemaDimensionTypeEnum.BD_ASSTACTTYPE);
                        // 匹配成功后的DTO,索引到维度名称字段上
                        SchemaDimensionEntryUnitDTO schemaDimensionEntryUnitDTO = null;
                        int commonTypeListSize = CollectionUtils.isEmpty(commonTypeList) ? 0 : commonTypeList.size();
                        int aiAsstactTypeListSize = CollectionUtils.isEmpty(aiAsstactTypeList) ? 0 : aiAsstactTypeList.size();
                        // 有资料容器
                        if (asstacttypeId > 0 && aiAsstactTypeListSize == 1) {
                            schemaDimensionEntryUnitDTO = aiAsstactTypeList.get(0);
                            // 无资料容器
                        } else if (CollectionUtils.isEmpty(bdAsstactTypeList) && commonTypeListSize + aiAsstactTypeListSize == 1) {
                            schemaDimensionEntryUnitDTO = CollectionUtils.isEmpty(commonTypeList) ? aiAsstactTypeList.get(0) : commonTypeList.get(0);
                        }

                        // The display name goes to the visible name field and the display number
                        // to the stored code field, the same pairing the selection dialog returns.
                        if (schemaDimensionEntryUnitDTO != null) {
                            // 名称
                            model.setValue("dimensionfieldname", schemaDimensionEntryUnitDTO.getDisplayName(), i);
                            // 编码
                            model.setValue("dimensionfield", schemaDimensionEntryUnitDTO.getDisplayNumber(), i);
                        }
                    }
            }
        }

        model.setDataChanged(false);
        model.endInit();
    }


    // 选择维度名称
    private void showSelectSourceDimensionDialog() {
        // Opens the field selection dialog for the current dimension row, offering only source
        // fields that fit the dimension's type and source. Nothing opens when the dimension entry
        // is empty or no data source is chosen.
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("dimensionmapentry");
        int rowCount = this.getModel().getEntryRowCount("dimensionmapentry");
        if (rowCount > 0) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension", currentRowIndex);
            // 维度
            DynamicObject dyDimension = FAFDimensionHelper.loadDimension(dimension.getPkValue());
            DimensionTypeEnum dataTypeEnum = DimensionTypeEnum.getEnum(dyDimension.getString("dimensiontype"));
            // 基础资料来源
            String baseEntityId = FAFDimensionHelper.getDimensionSource(dyDimension, dataTypeEnum);
            // 辅助资来源
            Long assistantTypeId = dyDimension.getLong("assistantsource_id");
            DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
            if (dataSource == null) {
                return;
            }
            dataSource = FAFDataSourceConfigHelper.loadData(dataSource.getPkValue());
            DataSourceTypeEnum sourceType = DataSourceTypeEnum.getEnum(dataSource.getString("datasource_type"));
            String entityName = FAFDataSourceConfigHelper.queryEntity(dataSource);
            Map<String, String> availableField = new HashMap<String, String>(16);
            // flex
            Map<String, String> flexField = new HashMap<String, String>(16);
            String selectField = null;
            // The candidate map runs from code to display name. For BIZVOUCHER, the entity's
            // matching head and entry fields are merged with business voucher assistant fields and
            // then business voucher dimension fields; later putAll calls replace earlier entries
            // with the same code. VOUCHER, TEMPPORARY and GLBALANCE merge entity fields with
            // GLVoucherHelper's dimension fields. Other source types open the dialog with an empty
            // map and no preselection.
            switch (sourceType) {
                case BIZVOUCHER:
                    //根据所选维度分别匹配表单中的可用字段
                    availableField = EntityMetaHelper.matchDimensionPropertyInHeadAndEntry(entityName, dataTypeEnum, baseEntityId);
                    // flex 拆解
                    flexField = EntityMetaHelper.matchFlexPropertyAndName(entityName);
                    //根据所选维度分别匹配业务凭证中的可用字段
                    Map<String, String> bizDimensionField = BizVoucherHelper.matchDimension(dataTypeEnum, baseEntityId, assistantTypeId);
                    //根据所选维度分别匹配业务凭证中辅助资料的可用字段
                    Map<String, String> bizAsstactTypeField = BizVoucherHelper.matchAsstactType(dataTypeEnum, baseEntityId, assistantTypeId);
                    // 辅助资料 flex
                    bizAsstactTypeField = BizVoucherHelper.flexAsstactTypeDimension(flexField, bizAsstactTypeField);
                    availableField.putAll(bizAsstactTypeField);
                    availableField.putAll(bizDimensionField);
                    // The row's current code is passed as the dialog's preselected field.
                    selectField = (String) this.getModel().getValue("dimensionfield");
                    break;
                case VOUCHER:
                case TEMPPORARY:
                case GLBALANCE:
                    //根据所选维度分别匹配表单中的可用字段
                    availableField = EntityMetaHelper.matchDimensionPropertyInHeadAndEntry(entityName, dataTypeEnum, baseEntityId);
                    // 表单字段
                    flexField = EntityMetaHelper.matchFlexPropertyAndName(entityName);
                    //根据所选维度分别匹配凭证的可用字段
                    Map<String, String> asstactTypeField = GLVoucherHelper.matchDimension(dataTypeEnum, baseEntityId, assistantTypeId);
                    // flex
                    asstactTypeField = GLVoucherHelper.flexDimension(flexField, asstactTypeField);
                    availableField.putAll(asstactTypeField);
                    selectField = (String) this.getModel().getValue("dimensionfield");
                    break;
                default:
                    break;
            }
            FAFSelectFieldDialogPlugin.openBy(this, availableField, selectField, ACTION_SET_SOURCE_DIMENSIONFIELD);
        }
    }
    /**
     * Opens the field selection dialog for the current measure row. Only BIZVOUCHER sources offer
     * fields (the business voucher assistant measures) and preselect the row's current
     * dimmeasurefield; other types open an empty dialog. The choice comes back under
     * ACTION_SET_SOURCE_MEASUREFIELD.
     */
    private void showSelectSourceMeasureDialog() {
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("measuremapentry");
        int rowCount = this.getModel().getEntryRowCount("measuremapentry");
        if (rowCount > 0) {
            DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
            if (dataSource == null) {
                return;
            }
            dataSource = FAFDataSourceConfigHelper.loadData(dataSource.getPkValue());
            DataSourceTypeEnum sourceType = DataSourceTypeEnum.getEnum(dataSource.getString("datasource_type"));
            Map<String, String> availableField = new HashMap<String, String>(16);
            String selectField = null;
            switch (sourceType) {
                case BIZVOUCHER:
                    // 业务凭证中可用的度量字段
                    Map<String, String> bizDimensionField = BizVoucherHelper.getAiAsstactTypeMeasure();
                    availableField.putAll(bizDimensionField);
                    selectField = (String) this.getModel().getValue("dimmeasurefield",currentRowIndex);
                    break;
                default:
                    break;
            }
            FAFSelectFieldDialogPlugin.openBy(this, availableField, selectField, ACTION_SET_SOURCE_MEASUREFIELD);
        }
    }

    /**
     * Reacts to user edits. Only the first entry of the change set is examined.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (propertyName) {
            case "model":
                // 分析系统
                DynamicObject model = (DynamicObject) changeData.getNewValue();
                // Changing the analysis system invalidates everything chosen below it. changeModel
                // clears the analysis model, both entries and the data source, and refreshes
                // bizapp.
                changeModel(model);
                break;
            case "analysismodel":
            case "datasource":
                // A new analysis model or data source is first checked for compatibility; only a
                // compatible pair rebuilds the mapping rows.
                boolean isValid = this.validateAnaModelAndDataSource();
                if (isValid) {
                    initDimensionAndMeasureEntryField();
                } else {
                    // 还原过去
                    this.getModel().beginInit();
                    this.getModel().setValue(propertyName, changeData.getOldValue());
                    this.getModel().endInit();
                    this.getView().updateView(propertyName);
                }
                break;
            case "dimensionfieldname":
                // 被手动清空
                if (StringUtils.isEmpty(String.valueOf(changeData.getNewValue()))) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("dimensionmapentry");
                    this.getModel().setValue("dimensionfield", null, rowIndex);
                }
                break;
            case "selecttype":
                // 取值方式变化，清空条件和度量字段
                this.getModel().setValue("condition_tag", null);
                this.getModel().setValue("dimmeasurefield", null);
                this.getModel().setValue("dimmeasurefieldname", null);
                break;
            case "dimdefaultvaluename":
                //选择后
                this.getModel().setValue("dimdefaultvalue", changeData.getNewValue(),
                        this.getModel().getEntryCurrentRowIndex("dimensionmapentry"));
                break;
            case "dimensionselecttype":
                // 属性值发生变化，字段置空
                this.getModel().setValue("dimensionfield", null);
                this.getModel().setValue("dimensionfieldname", null);
                this.getModel().setValue("mappingrelationship", null);
                this.getModel().setValue("dimdefaultvalue", null);
                this.getModel().setValue("dimdefaultvaluename", null);
                break;
            case "dimmeasurefieldname":
                // Follows the same rule as for dimension names: emptying the measure field name
                // clears the stored code of the current measure row.
                if (StringUtils.isEmpty(String.valueOf(changeData.getNewValue()))) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("measuremapentry");
                    this.getModel().setValue("dimmeasurefield", null, rowIndex);
                }
                break;
            default:
                break;
        }
    }

    // 校验分析模型和数据源的关系
    private boolean validateAnaModelAndDataSource() {
        // 选择数据源后，判断分析模型与数据源是否兼容
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
        // Checks that the analysis model fits the data source. The result is true unless both are
        // chosen and the source is EPM. For EPM, every EPM dimension id mapped from the model's
        // dimensions and measures must exist in the data source; otherwise a tip lists the missing
        // names and the result is false.
        DynamicObject analysisModel = (DynamicObject) this.getModel().getValue("analysismodel");
        if (dataSource != null && analysisModel != null) {
            DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getEnum(dataSource.getString("datasource_type"));
            // 校验分析模型和数据源是否兼容
            if (DataSourceTypeEnum.EPM == dataSourceTypeEnum) {
                // 分析模型维度ID
                List<Object> dimensionIds = analysisModel.getDynamicObjectCollection("dimension_entry")
                        .stream().map(dimensionEntry -> dimensionEntry.get("dimension_id")).collect(Collectors.toList());
                // 分析模型度量ID
                List<Object> measureIds = analysisModel.getDynamicObjectCollection("measure_entry")
                        .stream().map(measureEntry -> measureEntry.get("measure_id")).collect(Collectors.toList());
                // 预算维度映射
                DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(dimensionIds, ImportSystemSourceTypeEnum.EPM);
                // 预算度量映射
                DynamicObjectCollection measureMappings = FAFMeasureHelper.queryMeasureMappingByMeasureIds(measureIds, ImportSystemSourceTypeEnum.EPM);
                // 预算维度ID对应的预算维度名称
                Map<Long, String> dimensionIdNameMap = new HashMap<>();
                // Dimension mappings add imdimension to imdimname, and measure mappings add
                // entryimdimension to entryimdimname. computeIfAbsent keeps the first name seen
                // for an id, so a dimension mapping wins over a measure mapping for the same EPM
                // id.
                if (!CollectionUtils.isEmpty(dimensionMappings)) {
                    for (DynamicObject dimensionMapping : dimensionMappings) {
                        dimensionIdNameMap.computeIfAbsent(dimensionMapping.getLong("imdimension"), k -> dimensionMapping.getString("imdimname"));
                    }
                }

                if (!CollectionUtils.isEmpty(measureMappings)) {
                    for (DynamicObject measureMapping : measureMappings) {
                        dimensionIdNameMap.computeIfAbsent(measureMapping.getLong("entryimdimension"), k -> measureMapping.getString("entryimdimname"));
                    }
                }
                // 数据源里的预算维度ID
                Set<Long> EPMDimensionIdsOfDataSource = FAFDataSourceConfigHelper.getDimensionFromId(dataSource.getLong("id"))
                        .stream().map(OlapServerBaseMetaInfo::getId).collect(Collectors.toSet());
                // 分析模型包含的预算维度ID
                Set<Long> EPMDimensionIdsOfModel = dimensionIdNameMap.keySet();
                // removeAll on the key set removes those entries from dimensionIdNameMap itself.
                // The ids left are exactly the missing ones, and they still map to their names for
                // the message. Example: model ids {10,11,12} against data source ids {10,11} leave
                // {12}, so the tip names only that dimension and false is returned.
                EPMDimensionIdsOfModel.removeAll(EPMDimensionIdsOfDataSource);
                if (!CollectionUtils.isEmpty(EPMDimensionIdsOfModel)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("分析模型包含的预算维度(%s)在数据源中不存在，请修改分析模型。",
                            "FAFSyncDataSchemaEdit_4", "macc-faf-formplugin"),
                            StringUtils.join(EPMDimensionIdsOfModel.stream().map(dimensionIdNameMap::get).toArray(), "，")));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds both mapping entries from scratch. Existing rows are deleted first, even when one
     * of the two references was just cleared, so no row from an old model or source survives. With
     * both references set, rows are created, existing codes are turned into names, default editing
     * is set, measure options are filled, and then dimensions are matched. Matching comes last
     * because fresh rows have no codes and the matcher writes names itself; true skips NEW
     * dimensions here. The cached field tree is dropped because it was built for the previous
     * source entity.
     */
    private void initDimensionAndMeasureEntryField() {
        this.getModel().deleteEntryData("dimensionmapentry");
        this.getModel().deleteEntryData("measuremapentry");
        DynamicObject analysisModel = (DynamicObject) this.getModel().getValue("analysismodel");
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
        if (analysisModel != null && dataSource != null) {
            this.createDimensionAndMeasureEntryData();
            // 维度名称
            this.initDataSourceDimensionField();
            // 设置维度默认值是否可以编辑
            this.settingDimensionEntryDefaultValueEnable();
            // 度量名称
            this.initDataSourceMeasureField();
            // 维度字段自动匹配
            this.autoMatchDimensionEntry(true);
            getPageCache().remove(PAGE_FIELDNODE);
            // An explicit refresh is needed because the rows were written inside
            // beginInit/endInit.
            this.getView().updateView("dimensionmapentry");
            this.getView().updateView("measuremapentry");
        }
    }

    /**
     * 更新度量字段和取值方式
     */
    private void initDataSourceMeasureField() {
        // Fills the option lists of the measure rows' value method and measure field. BIZVOUCHER
        // offers methods "1" to "4" and the entity's measure fields. VOUCHER, TEMPPORARY and
        // GLBALANCE offer "1" to "3" with the entity's measure fields. BCM and EPM offer "1" to
        // "3" with options built from the import measure mappings, which also presets matching
        // rows. The data source type is read directly, so a data source must be set. For any other
        // type, both lists are set to null.
        List<ComboItem> selectTypeComboItems = null;
        List<ComboItem> measureFieldComboItems = null;
        IDataModel model = this.getModel();
        DynamicObject dataSource = (DynamicObject) model.getValue("datasource");
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getEnum(dataSource.getString("datasource_type"));
        switch (dataSourceTypeEnum) {
            case BIZVOUCHER:
                //001-取值方式集合
                selectTypeComboItems = this.getSelectTypeComboItems(new String[]{"1", "2", "3", "4"});
                //002-获取数据源度量字段集合
                String entityNumber = FAFDataSourceConfigHelper.queryEntity(dataSource);
                measureFieldComboItems = EntityMetaHelper.matchMeasurePropertyInHeadAndEntry(entityNumber);
                break;
            case VOUCHER:
            case TEMPPORARY:
            case GLBALANCE:
                //001-取值方式集合
                selectTypeComboItems = this.getSelectTypeComboItems(new String[]{"1", "2", "3"});
                //002-获取数据源度量字段集合
                entityNumber = FAFDataSourceConfigHelper.queryEntity(dataSource);
                measureFieldComboItems = EntityMetaHelper.matchMeasurePropertyInHeadAndEntry(entityNumber);
                break;
            case BCM:
            case EPM:
                //001-取值方式集合
                selectTypeComboItems = this.getSelectTypeComboItems(new String[]{"1", "2", "3"});
                //002-预算导入系统使用成员，需要维护和初始化成员
                measureFieldComboItems = this.getAndSetMeasureFieldComboItemsOfImportSystem(dataSourceTypeEnum);
            default:
                break;
        }
        // The lists are applied to the controls rather than stored in the model, which is why
        // load, copy and data source changes all call this method.
        ComboEdit selectTypeCombo = (ComboEdit) this.getControl("selecttype");
        selectTypeCombo.setComboItems(selectTypeComboItems);
        ComboEdit measureFieldCombo = (ComboEdit) this.getControl("measurefield");
        measureFieldCombo.setComboItems(measureFieldComboItems);
    }

    /**
     * Used for BCM or EPM sources. It takes the measure rows whose measure belongs to the data
     * source's import system, loads their import member mappings, and groups member (number, name)
     * pairs by measure id, since one measure may map to several members. Each matching row is set
     * to value method "3" with its member numbers joined by commas. One option is returned per
     * mapped measure, so each preset row value equals exactly one option value. Example: members
     * (A1, Sales) and (A2, Cost) give value "A1,A2" and caption "Sales,Cost".
     */
    private List<ComboItem> getAndSetMeasureFieldComboItemsOfImportSystem(DataSourceTypeEnum dataSourceTypeEnum) {
        IDataModel model = this.getModel();
        DynamicObjectCollection measureEntryEntity = model.getEntryEntity("measuremapentry");
        ImportSystemSourceTypeEnum importSystemSourceTypeEnum = FAFDataSourceConfigHelper.transformDataSourceEnumToImportSystemSourceEnum(dataSourceTypeEnum);
        // 当前数据源度量ID
        List<Object> measureIds = measureEntryEntity.stream()
                .map(entry -> entry.getDynamicObject("measure"))
                .filter(measure -> importSystemSourceTypeEnum == ImportSystemSourceTypeEnum.getEnumByCode(measure.getString("systemsource")))
                .map(measure -> measure.getLong("id")).collect(Collectors.toList());
        // 查询导入度量成员映射
        DynamicObjectCollection measureMappings = FAFMeasureHelper.queryMeasureMappingByMeasureIds(measureIds, importSystemSourceTypeEnum);
        // With no mappings, the rows are left unchanged and an empty option list is returned.
        if (CollectionUtils.isEmpty(measureMappings)) {
            return new ArrayList<ComboItem>();
        }
        // 同一个度量可能对应多个导入成员
        Map<Long, List<Tuple<String, String>>> measureMemberItemMap = new HashMap<>(measureMappings.size());
        // 度量ID和度量成员编码的Map 添加默认值使用
        for (DynamicObject measureMapping : measureMappings) {
            long measureId = measureMapping.getLong("measure");
            if (!measureMemberItemMap.containsKey(measureId)) {
                measureMemberItemMap.put(measureId, new ArrayList<Tuple<String, String>>());
            }
            List<Tuple<String, String>> measureMemberItem = measureMemberItemMap.get(measureId);
            measureMemberItem.add(new Tuple<String, String>(measureMapping.getString("entrymembernumber"),
                    measureMapping.getString("entrymembername")));
        }
        model.beginInit();
        int measureEntryRowCount = model.getEntryRowCount("measuremapentry");
        // 设置度量默认值和取值方式
        for (int i = 0; i < measureEntryRowCount; i++) {
            DynamicObject measure = (DynamicObject) model.getValue("measure", i);
            long measureId = measure.getLong("id");
            List<Tuple<String, String>> measureMemberItem = measureMemberItemMap.get(measureId);
            if (!CollectionUtils.isEmpty(measureMemberItem)) {
                model.setValue("selecttype", "3", i);
                model.setValue("measurefield", measureMemberItem.stream().map(tuple -> tuple.item1).collect(Collectors.joining(",")), i);
            }
        }
        model.setDataChanged(false);
        model.endInit();
        // 下拉框选项使用
        List<ComboItem> measureFieldComboItems = new ArrayList<>(measureMemberItemMap.size());
        for (List<Tuple<String, String>> memberItems : measureMemberItemMap.values()) {
            ComboItem item = new ComboItem();
            item.setValue(memberItems.stream().map(tuple -> tuple.item1).collect(Collectors.joining(",")));
            item.setCaption(new LocaleString(memberItems.stream()
                    .map(tuple -> tuple.item2).collect(Collectors.joining(","))));
            measureFieldComboItems.add(item);
        }
        return measureFieldComboItems;
    }


    /**
     * 获取取值方式枚举集合
     */
    private List<ComboItem> getSelectTypeComboItems(String[] itemValues) {
        // Turns value method codes into options, keeping the order of the given array and dropping
        // codes other than "1" to "4". An empty array gives an empty list. Captions are fixed
        // LocaleString texts, not resource lookups.
        if (ArrayUtils.isEmpty(itemValues)) {
            return new ArrayList<ComboItem>();
        }
        Map<String, LocaleString> comboItemMap = new HashMap<>();
        comboItemMap.put("1", new LocaleString("条件取值"));
        comboItemMap.put("2", new LocaleString("常量"));
        comboItemMap.put("3", new LocaleString("数据源度量"));
        comboItemMap.put("4", new LocaleString("数据源维度"));
        return Arrays.stream(itemValues).filter(value -> comboItemMap.get(value) != null)
                .map(value -> {
                    ComboItem item = new ComboItem();
                    item.setValue(value);
                    item.setCaption(comboItemMap.get(value));
                    return item;
                }).collect(Collectors.toList());
    }

    /**
     * Creates one dimension row per dimension and one measure row per measure of the chosen
     * analysis model, in the order the helper returns them. batchCreateNewEntryRow returns the new
     * row indexes, and the i-th object fills the i-th index inside beginInit/endInit. An analysis
     * model must be set, and the caller empties both entries beforehand.
     */
    private void createDimensionAndMeasureEntryData() {
        DynamicObject analysisModel = (DynamicObject) this.getModel().getValue("analysismodel");
        IDataModel dataModel = this.getModel();
        Map<String, DynamicObject[]> entryMap = FAFAnalysisModelHelper.queryDimensionAndMeasureById(analysisModel.getPkValue());
        dataModel.beginInit();
        DynamicObject[] dimensions = entryMap.get("dimensionmapentry");
        int[] dimensionRows = dataModel.batchCreateNewEntryRow("dimensionmapentry", dimensions.length);
        for (int i = 0; i < dimensionRows.length; i++) {
            dataModel.setValue("dimension", dimensions[i], dimensionRows[i]);
        }
        DynamicObject[] measures = entryMap.get("measuremapentry");
        int[] measureRows = dataModel.batchCreateNewEntryRow("measuremapentry", measures.length);
        for (int i = 0; i < measureRows.length; i++) {
            dataModel.setValue("measure", measures[i], measureRows[i]);
        }
        dataModel.endInit();
    }


    /**
     * Clears everything that depends on the analysis system, in this order: analysis model, both
     * entries, then data source. It then sets bizapp from the new system's modulerange, or to null
     * when the system was cleared.
     */
    private void changeModel(DynamicObject model) {
        IDataModel dataModel = this.getModel();
        dataModel.setValue("analysismodel", null);
        dataModel.deleteEntryData("dimensionmapentry");
        dataModel.deleteEntryData("measuremapentry");
        dataModel.setValue("datasource", null);
        if (model == null) {
            dataModel.setValue("bizapp", null);
        } else {
            DynamicObject allPropertyModel = FAFAnasystemSettingHelper.getAnasystemSettingById(model.getPkValue());
            dataModel.setValue("bizapp", allPropertyModel.getDynamicObject("modulerange"));
        }
    }


    /**
     * 维度取值设置
     */
    private void initDataSourceDimensionField() {
        // Turns the stored codes of existing rows back into display names, field names first and
        // then default value names. Without a data source nothing is filled, since codes cannot be
        // resolved.
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("datasource");
        if (dataSource == null) {
            return;
        }
        this.initDimensionNameField(dataSource);
        this.initDefaultValueNameField();
    }

    /**
     * Builds one code-to-name map for the data source type and writes each dimension row's name
     * from its stored dimensionfield; a code missing from the map gives a null name. BIZVOUCHER
     * merges entity fields, business voucher dimensions and flex assistant fields, with later
     * entries replacing earlier ones for the same code, and also names the measure rows'
     * dimmeasurefield. VOUCHER, TEMPPORARY and GLBALANCE merge entity fields with
     * GLVoucherHelper's dimensions. BCM and EPM map import dimension number to name, for
     * dimensions of that import system only.
     */
    private void initDimensionNameField(DynamicObject dataSource) {
        DataSourceTypeEnum sourceType = DataSourceTypeEnum.getEnum(dataSource.getString("datasource_type"));
        String entityNumber = FAFDataSourceConfigHelper.queryEntity(dataSource);
        Map<String, String> propertyMap = new HashMap<String, String>(16);
        Map<String,String> meapropertyMap = null;
        switch (sourceType) {
            case BIZVOUCHER:
                //表单字段编码和名称集合（为给维度字段赋值）
                propertyMap = EntityMetaHelper.queryPropertyInHeadAndEntry(entityNumber);
                //获取数据源维度字段集合
                Map<String, String> bizDimensionField = BizVoucherHelper.queryDimension();
                propertyMap.putAll(bizDimensionField);
                // 表单字段
                Map<String, String> flexField = EntityMetaHelper.matchFlexPropertyAndName(entityNumber);
                // 辅助资料 flex
                Map<String, String> bizAsstactTypeField = BizVoucherHelper.queryAsstactType();
                bizAsstactTypeField = BizVoucherHelper.flexAsstactTypeDimension(flexField, bizAsstactTypeField);
                propertyMap.putAll(bizAsstactTypeField);
                meapropertyMap = BizVoucherHelper.getAiAsstactTypeMeasure();
                break;
            case VOUCHER:
            case TEMPPORARY:
            case GLBALANCE:
                propertyMap = EntityMetaHelper.queryPropertyInHeadAndEntry(entityNumber);
                // 表单字段
                flexField = EntityMetaHelper.matchFlexPropertyAndName(entityNumber);
                Map<String, String> asstactTypeField = GLVoucherHelper.queryDimension();
                // flex
                asstactTypeField = GLVoucherHelper.flexDimension(flexField, asstactTypeField);
                propertyMap.putAll(asstactTypeField);
                break;
            case BCM:
            case EPM:
                ImportSystemSourceTypeEnum importSystemSourceTypeEnum = FAFDataSourceConfigHelper.transformDataSourceEnumToImportSystemSourceEnum(sourceType);
                // 当前数据源维度ID
                List<Object> dimensionIds = getModel().getEntryEntity("dimensionmapentry").stream()
                        .map(entry -> entry.getDynamicObject("dimension"))
                        .filter(dimension -> importSystemSourceTypeEnum == ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource")))
                        .map(dimension -> dimension.getLong("id")).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(dimensionIds)) {
                    // 查询导入维度映射
                    DynamicObjectCollection dimensionMapping = FAFDimensionHelper.queryDimensionMappingByDimensionIds(dimensionIds, importSystemSourceTypeEnum);
                    if (!CollectionUtils.isEmpty(dimensionMapping)) {
                        // Collectors.toMap throws IllegalStateException if two mappings share an
                        // import dimension number.
                        propertyMap = dimensionMapping.stream().collect(Collectors.toMap(mapping -> mapping.getString("imdimnumber"), mapping -> mapping.getString("imdimname")));
                    }
                }
                break;
            default:
                break;
        }
        IDataModel model = this.getModel();
        int dimensionEntryRowCount = model.getEntryRowCount("dimensionmapentry");
        model.beginInit();
        for (int i = 0; i < dimensionEntryRowCount; i++) {
            model.setValue("dimensionfieldname", propertyMap.get((String) model.getValue("dimensionfield", i)), i);
        }
        //度量取值,格式层面需要的
        int measureEntryRowCount = model.getEntryRowCount("measuremapentry");
        // Measure names are filled only for business voucher sources, the one type that supplies
        // this map; other types leave the measure rows as they are.
        if(meapropertyMap!=null&&!meapropertyMap.isEmpty()){
            for (int i = 0; i < measureEntryRowCount; i++) {
                model.setValue("dimmeasurefieldname", meapropertyMap.get((String) model.getValue("dimmeasurefield", i)), i);
            }
        }

        model.setDataChanged(false);
        model.endInit();
    }

    /**
     * Resolves the name shown for each row's stored default. The default holds a record id for
     * basedata and assistant data dimensions, plain text for text and date dimensions, and an enum
     * value for enum dimensions. Ids are loaded in one cached batch per basedata source entity
     * plus one batch for assistant data details. Each row then looks up its name by type.
     */
    private void initDefaultValueNameField() {
        // 维度类型为基础资料的维度映射
        Map<String, List<DynamicObject>> dataBaseDimensionEntryWithDefaultValueByDimensionSource = getModel().getEntryEntity("dimensionmapentry")
                .stream().filter(entry -> StringUtils.isNotBlank(entry.getString("dimdefaultvalue")))
                .filter(entry -> DimensionTypeEnum.DATABASE == DimensionTypeEnum.getEnum(entry.getDynamicObject("dimension").getString("dimensiontype")))
                .collect(Collectors.groupingBy(entry -> entry.getDynamicObject("dimension").getDynamicObject("dimensionsource").getString("number")));


        // 维度来源对应的基础资料ID和名称
        Map<String, Map<String, String>> dimensionIdNameMapGroupBySource = new HashMap<>(dataBaseDimensionEntryWithDefaultValueByDimensionSource.size());
        for (Map.Entry<String, List<DynamicObject>> dataBaseDimensionEntry : dataBaseDimensionEntryWithDefaultValueByDimensionSource.entrySet()) {
            String metaDataNumber = dataBaseDimensionEntry.getKey();
            // Defaults that do not parse as a long are left out of the query; such a row later
            // finds no name and shows null.
            Object[] defaultValueDimensionIds = dataBaseDimensionEntry.getValue().stream().filter(entry -> {
                try {
                    Long.parseLong(entry.getString("dimdefaultvalue"));
                    return true;
                } catch (NumberFormatException numberFormatException) {
                    return false;
                }
            }).map(entry -> entry.getLong("dimdefaultvalue")).toArray();
            // 基础资料ID和名称
            Map<String, String> dimensionIdNameMap = BusinessDataServiceHelper
                    .loadFromCache(defaultValueDimensionIds, metaDataNumber).values().stream()
                    .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("name")));
            dimensionIdNameMapGroupBySource.put(metaDataNumber, dimensionIdNameMap);
        }
        // 辅助资料
        Object[] assistantDimensionIds = getModel().getEntryEntity("dimensionmapentry")
                .stream().filter(entry -> StringUtils.isNotBlank(entry.getString("dimdefaultvalue")))
                .filter(entry -> DimensionTypeEnum.ASSISTANTDATA == DimensionTypeEnum.getEnum(entry.getDynamicObject("dimension").getString("dimensiontype")))
                .filter(entry -> {
                    try {
                        Long.parseLong(entry.getString("dimdefaultvalue"));
                        return true;
                    } catch (NumberFormatException numberFormatException) {
                        return false;
                    }
                }).map(entry -> entry.getLong("dimdefaultvalue")).toArray();
        Map<String, String> assistantDimensionIdNameMap = BusinessDataServiceHelper
                .loadFromCache(assistantDimensionIds, "bos_assistantdata_detail").values().stream()
                .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("name")));
        // Assistant data defaults are stored under the fixed entity number, so the row loop treats
        // them as one more source group.
        dimensionIdNameMapGroupBySource.put("bos_assistantdata_detail", assistantDimensionIdNameMap);

        IDataModel model = this.getModel();
        int dimensionEntryRowCount = model.getEntryRowCount("dimensionmapentry");
        model.beginInit();
        for (int i = 0; i < dimensionEntryRowCount; i++) {
            DynamicObject dimension = (DynamicObject) this.getModel().getValue("dimension", i);
            String defaultValue = (String) this.getModel().getValue("dimdefaultvalue", i);
            if (StringUtils.isNotBlank(defaultValue)) {
                switch (DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"))) {
                    case DATABASE:
                        String dimensionSource = dimension.getDynamicObject("dimensionsource").getString("number");
                        String defaultValueName = dimensionIdNameMapGroupBySource.get(dimensionSource).get(defaultValue);
                        this.getModel().setValue("dimdefaultvaluename", defaultValueName, i);
                        break;
                    case ASSISTANTDATA:
                        defaultValueName = dimensionIdNameMapGroupBySource.get("bos_assistantdata_detail").get(defaultValue);
                        this.getModel().setValue("dimdefaultvaluename", defaultValueName, i);
                        break;
                    case OTHER:
                    case DATE:
                        this.getModel().setValue("dimdefaultvaluename", defaultValue, i);
                        break;
                    case DENUMS:
                        // An enum default shows the title of the first enum entry whose value
                        // equals it, or null when that value is no longer listed.
                        defaultValueName = dimension.getDynamicObjectCollection("entryentityenums")
                                .stream().filter(entry -> defaultValue.equals(entry.getString("value")))
                                .map(dy -> dy.getString("title")).findFirst().orElse(null);
                        this.getModel().setValue("dimdefaultvaluename", defaultValueName, i);
                        break;
                    default:
                        break;
                }
            }
        }

        model.setDataChanged(false);
        model.endInit();
    }

    /**
     * Applies dialog results to the current row of the relevant entry, routed by action id; an
     * empty or missing result leaves the row unchanged. For the two field selection actions, only
     * the first entry of the returned map is used, with the key as code and the value as name.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (ACTION_SET_SOURCE_DIMENSIONFIELD.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, String> selectFields = (Map<String, String>) returnData;
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = this.getModel();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex("dimensionmapentry");
                    model.setValue("dimensionfieldname", next.getValue(), dimensionEntryIndex);
                    model.setValue("dimensionfield", next.getKey(), dimensionEntryIndex);
                }
            }
        } else if (ACTION_SET_MEASURECONDITION.equals(actionId)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                // The raw JSON is kept in condition_tag, which showCondition passes back to the
                // dialog; the parsed object only supplies the readable description.
                CRValByConditions valByConditions = (CRValByConditions) SerializationUtils.fromJsonString(returnData, CRValByConditions.class);
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("measuremapentry");
                this.getModel().setValue("condition_tag", returnData, currentRowIndex);
                this.getModel().setValue("conditiondesc", valByConditions.getDescription(), currentRowIndex);
            }
        } else if ("DatabaseOrAssistantDimension".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            int dimensionEntryIndex = this.getModel().getEntryCurrentRowIndex("dimensionmapentry");
            // Only the first selected row counts. Its id is stored as text, and its name is read
            // from the dimension's source entity, or from the assistant data detail entity for
            // other dimension types.
            Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
            // 维度
            DynamicObject currentSelectRowDimension = (DynamicObject) this.getModel().getValue("dimension", dimensionEntryIndex);
            String entityNumber = DimensionTypeEnum.getEnum(currentSelectRowDimension.getString("dimensiontype")) == DimensionTypeEnum.DATABASE ?
                    currentSelectRowDimension.getDynamicObject("dimensionsource").getString("number") : "bos_assistantdata_detail";
            DynamicObject dimensionSource = QueryServiceHelper.queryOne(entityNumber, "name", new QFilter("id", "=", primaryKeyValue).toArray());
            // The id and name are written together as initialisation, then row enable state and
            // the grid are refreshed.
            this.getModel().beginInit();
            this.getModel().setValue("dimdefaultvalue", primaryKeyValue.toString(), dimensionEntryIndex);
            this.getModel().setValue("dimdefaultvaluename", dimensionSource.getString("name"), dimensionEntryIndex);
            this.getModel().endInit();
            settingDimensionEntryDefaultValueEnable();
            this.getView().updateView("dimensionmapentry");
        } else if ("NonBaseDataDimension".equals(actionId)) {
            DefaultField returnData = (DefaultField) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            String value = null;
            String name = null;
            // A text default stores the text as both value and name. A date is stored in
            // yyyy-MM-dd form as both, and a missing date leaves both null, which clears the
            // default. A combo stores its value and shows the caption whose key equals it. Any
            // other type throws KDBizException.
            switch (returnData.getType()) {
                case TEXT:
                    value = ((DefaultText) returnData).getValue();
                    name = value;
                    break;
                case DATE:
                    Date date = ((DefaultDate) returnData).getDate();
                    if (date != null) {
                        value = new SimpleDateFormat("yyyy-MM-dd").format(date);
                        name = value;
                    }
                    break;
                case COMBO:
                    DefaultCombo combo = (DefaultCombo) returnData;
                    Map<String, String> comboEnumMap = combo.getComboEnumMap();
                    value = combo.getValue();
                    name = comboEnumMap.entrySet().stream().filter(entry -> entry.getKey().equals(combo.getValue()))
                            .map(Map.Entry::getValue).findFirst().orElse(null);
                    break;
                default:
                    throw new KDBizException("不支持的字段类型");
            }
            int dimensionEntryIndex = this.getModel().getEntryCurrentRowIndex("dimensionmapentry");
            this.getModel().beginInit();
            this.getModel().setValue("dimdefaultvalue", value, dimensionEntryIndex);
            this.getModel().setValue("dimdefaultvaluename", name, dimensionEntryIndex);
            this.getModel().endInit();
            settingDimensionEntryDefaultValueEnable();
            this.getView().updateView("dimensionmapentry");
        } else if (ACTION_SET_SOURCE_MEASUREFIELD.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof Map) {
                Map<String, String> selectFields = (Map<String, String>) returnData;
                Set<Map.Entry<String, String>> entrySet = selectFields.entrySet();
                Iterator<Map.Entry<String, String>> iterator = entrySet.iterator();
                if (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    IDataModel model = this.getModel();
                    int dimensionEntryIndex = model.getEntryCurrentRowIndex("measuremapentry");
                    model.setValue("dimmeasurefieldname", next.getValue(), dimensionEntryIndex);
                    model.setValue("dimmeasurefield", next.getKey(), dimensionEntryIndex);
                }
            }
        }
    }


    /**
     * 【保存】操作成功后刷新父界面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only after a successful save is the parent page refreshed; failed saves and other
        // operations do nothing extra.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if("save".equals(operateKey) && operationResult.isSuccess()){
            // 刷新父界面
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(getView());
        }

    }

    //--------------------------------------------------BeforeF7SelectListener--------------------------------------------------------

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters or cancels the three lookups, each of which needs the level above it. The
        // analysis model lookup needs an analysis system and offers only that system's models. The
        // data source lookup needs an analysis model and hides sources already taken by other
        // schemas of that model. A missing parent shows a tip and cancels the lookup.
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();

        if ("analysismodel".equals(key)) {
            //分析模型参照，根据分析系统过滤
            Object analysisSystem = this.getModel().getValue("model");
            if (analysisSystem == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。","FAFSyncDataSchemaEdit_1",
                        "macc-faf-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            long modelId = ((DynamicObject) analysisSystem).getLong("id");
            // 过滤条件
            QFilter filter = new QFilter("id", "in", FAFAnalysisModelHelper.queryAnalysisModelIdsBySysTemId(modelId));
            // 将过滤条件放到ListShowParameter中
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        } else if ("datasource".equals(key)) {
            DynamicObject analysisModel = (DynamicObject) this.getModel().getValue("analysismodel");
            if (analysisModel == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。","FAFSyncDataSchemaEdit_2",
                        "macc-faf-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 数据源实体不能相同
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(this.getCurrentSchemaAvailableDataSourceFilter(analysisModel.getLong("id")));
        } else if ("mappingrelationship".equals(key)) {
            // The mapping relation lookup works on one dimension row. A relation of the current
            // analysis system is offered only if every source dimension number appears among the
            // analysis model's dimensions and its target dimensions include this row's dimension.
            // Example: with model dimensions ORG, PERIOD and ACCT, a relation from ACCT to
            // COSTCENTER is offered on a COSTCENTER row but not on an ACCT row. A relation whose
            // sources include PRODUCT is never offered.
            Long anaSystemId = (Long) getModel().getValue("model_id");
            Long anaModelId = (Long) getModel().getValue("analysismodel_id");
            List<String> allDimensionNumberOfCurrentAnaSystemModel =
                    Arrays.stream(FAFAnalysisModelHelper.queryDimensionAndMeasureById(anaModelId).get("dimensionmapentry"))
                            .map(anaModel -> anaModel.getString("number")).collect(Collectors.toList());
            List<Object> validatedMappingIds = new ArrayList<>(8);
            Map<Object, DynamicObject> dynamicObjectMap = FAFMappingRelationShipDataHelper.loadMappingByAnaSystem(anaSystemId);
            int row = beforeF7SelectEvent.getRow();
            String currentTargetModelDimensionNumber =
                    ((DynamicObject) getModel().getValue("dimension", row)).getString("number");
            for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
                Object mappingRelationShipId = entry.getKey();
                DynamicObject mappingRelationShipSchema = entry.getValue();
                List<FAFMappingDimensionDTO> sourceMappingDimensionDTOs = FAFMappingRelationShipDataHelper
                        .getMappingDimensionDTOsBySchema(mappingRelationShipSchema, RelationShipMappingDimensionEnum.SOURCE.getCode());
                List<FAFMappingDimensionDTO> targetMappingDimensionDTOs = FAFMappingRelationShipDataHelper
                        .getMappingDimensionDTOsBySchema(mappingRelationShipSchema, RelationShipMappingDimensionEnum.TARGET.getCode());
                List<String> sourceDimensionNumberOfCurrentMappingRelationShip =
                        sourceMappingDimensionDTOs.stream().map(FAFMappingDimensionDTO::getNumber).collect(Collectors.toList());
                List<String> targetDimensionNumberOfCurrentMappingRelationShip =
                        targetMappingDimensionDTOs.stream().map(FAFMappingDimensionDTO::getNumber).collect(Collectors.toList());
                // 来源维度都在分析模型中，且目标维度包含当前行维度
                if (allDimensionNumberOfCurrentAnaSystemModel.containsAll(sourceDimensionNumberOfCurrentMappingRelationShip) &&
                        targetDimensionNumberOfCurrentMappingRelationShip.contains(currentTargetModelDimensionNumber)) {
                    validatedMappingIds.add(mappingRelationShipId);
                }
            }
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Single selection only, since a row holds one mapping relation.
            param.getListFilterParameter().setFilter(new QFilter("id", "in", validatedMappingIds));
            param.setMultiSelect(false);
        }
    }

    /**
     * Builds the data source lookup filter so that each source entity serves only one schema per
     * analysis model. It reads every schema of the model except the one being edited. BCM and EPM
     * data sources are excluded by their own id, since several of them may refer to one entity;
     * all other types exclude every data source on the same entity number.
     */
    private QFilter getCurrentSchemaAvailableDataSourceFilter(long anaModelId) {
        Map<Object, DynamicObject> syncSchemaMap =
                BusinessDataServiceHelper.loadFromCache
                        ("pa_syncdataschema", "datasource",
                                new QFilter("analysismodel", "=", Long.valueOf(anaModelId)).toArray());
        List<String> dataSourceEntities = new ArrayList<>(syncSchemaMap.size());
        // BCM EPM 多个参照一个实体  需要特殊处理
        List<Long> NonEntityDataSourceIds = new ArrayList<>(syncSchemaMap.size());
        for (Map.Entry<Object, DynamicObject> syncSchemaEntry : syncSchemaMap.entrySet()) {
            Long schemeId = Long.parseLong(syncSchemaEntry.getKey().toString());
            // Skipping the schema itself keeps its own current data source selectable while it is
            // edited.
            if (getModel().getValue("id").equals(schemeId)) {
                continue;
            }
            DynamicObject syncSchema = syncSchemaEntry.getValue();
            DataSourceTypeEnum dataSourceTypeEnum =
                    DataSourceTypeEnum.getEnum(syncSchema.getDynamicObject("datasource")
                            .getString("datasource_type"));
            switch (dataSourceTypeEnum) {
                case BCM:
                case EPM:
                    NonEntityDataSourceIds.add(syncSchema.getDynamicObject("datasource").getLong("id"));
                    break;
                default:
                    DynamicObject dataSourceEntity = syncSchema.getDynamicObject("datasource")
                            .getDynamicObject("entity_number");
                    // A data source without an entity adds nothing to the exclusion list.
                    if (dataSourceEntity != null) {
                        dataSourceEntities.add(dataSourceEntity.getString("number"));
                    }
            }
        }
        return new QFilter("entity_number", "not in", dataSourceEntities)
                .and(new QFilter("id", "not in", NonEntityDataSourceIds));
    }

    /**
     * Appends rows for dimensions and measures that the analysis model has but the entries lack,
     * matching by number. Rows whose dimension or measure the model no longer contains are kept.
     * Example: model dimensions D1, D2 and D3 against rows D1 and D2 append one row for D3 at the
     * end, with no field, default or value method yet. These writes are not inside
     * beginInit/endInit; afterLoadData resets the dirty flag afterwards.
     */
    private void updateModelDimensionAndMeasure() {
        DynamicObject analysisModel = (DynamicObject) this.getModel().getValue("analysismodel");
        if (analysisModel != null) {
            Map<String, DynamicObject[]> entryMap = FAFAnalysisModelHelper.queryDimensionAndMeasureById(analysisModel.getPkValue());
            DynamicObject[] dimensions = entryMap.get("dimensionmapentry");
            DynamicObject[] measures = entryMap.get("measuremapentry");
            List<String> currentDimensionNumbers = this.getModel().getEntryEntity("dimensionmapentry").stream()
                    .map(dy -> dy.getDynamicObject("dimension").getString("number")).collect(Collectors.toList());
            List<String> currentMeasureNumbers = this.getModel().getEntryEntity("measuremapentry").stream()
                    .map(dy -> dy.getDynamicObject("measure").getString("number")).collect(Collectors.toList());
            List<DynamicObject> updateDimensions = new ArrayList<>();
            List<DynamicObject> updateMeasures = new ArrayList<>();
            for (DynamicObject dimension : dimensions) {
                if (!currentDimensionNumbers.contains(dimension.getString("number"))) {
                    updateDimensions.add(dimension);
                }
            }
            for (DynamicObject measure : measures) {
                if (!currentMeasureNumbers.contains(measure.getString("number"))) {
                    updateMeasures.add(measure);
                }
            }
            if (!CollectionUtils.isEmpty(updateDimensions)) {
                IDataModel dataModel = this.getModel();
                int[] rows = dataModel.batchCreateNewEntryRow("dimensionmapentry", updateDimensions.size());
                for (int i = 0; i < rows.length; i++) {
                    dataModel.setValue("dimension", updateDimensions.get(i), rows[i]);
                }
            }
            if (!CollectionUtils.isEmpty(updateMeasures)) {
                IDataModel dataModel = this.getModel();
                int[] rows = dataModel.batchCreateNewEntryRow("measuremapentry", updateMeasures.size());
                for (int i = 0; i < rows.length; i++) {
                    dataModel.setValue("measure", updateMeasures.get(i), rows[i]);
                }
            }
        }
    }

    /**
     * 设置维度默认值是否可以编辑
     * 必录维度不可添加默认值
     * 基础资料维度、辅助资料维度、文本维度、枚举类型维度、日期维度可以手动填写默认值
     */
    private void settingDimensionEntryDefaultValueEnable() {
        // Enables or locks the default value name on every dimension row. An id of 0 means no
        // analysis model, and nothing changes. The model's organisation and period dimensions are
        // always locked. Other rows are editable for basedata, assistant data, text, enum and date
        // dimensions and locked for any other type. Enable state belongs to the view, so it is
        // reapplied whenever rows or defaults change.
        Long modelId = (Long) this.getModel().getValue("analysismodel_id");
        if (modelId == 0) {
            return;
        }
        //缓存维度
        DynamicObjectCollection dimensionEntry = this.getModel().getEntryEntity("dimensionmapentry");
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(
                dimensionEntry.stream().map(dy -> dy.getLong("dimension_id")).toArray(),
                "pa_dimension");
        // 必录维度（组织、期间）
        Map<Long, String> necessityDimMap = FAFAnalysisModelHelper.queryOrgAndPeriodDimension(new Long[]{modelId}).get(modelId);
        // 维度字段名称
        int entryRowCount = this.getModel().getEntryRowCount("dimensionmapentry");
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            Long dimensionId = (Long) this.getModel().getValue("dimension_id", rowIndex);
            DynamicObject dimension = dimensionMap.get(dimensionId);
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
            if (necessityDimMap.containsKey(dimensionId)) {
                // 必录维度不可以添加默认值
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"dimdefaultvaluename"});
            } else {
                switch (dimensionTypeEnum) {
                    case DATABASE:
                    case ASSISTANTDATA:
                    case OTHER:
                    case DENUMS:
                    case DATE:
                        this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"dimdefaultvaluename"});
                        break;
                    default:
                        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"dimdefaultvaluename"});
                        break;
                }
            }
        }
    }

    /**
     * 手动设置条件取值
     */
    private void showCondition() {
        //“条件取值”设置时，需要判断数据源是否已填写
        DynamicObject dataSource = (DynamicObject) getModel().getValue("datasource");
        // Opens the condition dialog for the current measure row; it needs a data source and a
        // valid current row. It passes the row's saved condition JSON, the source entity number
        // and the entity's field tree, which is built on first use and then taken from the page
        // cache. The result comes back under ACTION_SET_MEASURECONDITION.
        if (dataSource == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择数据源",
                    "FAFSyncDataSchemaEdit_3",
                    "macc-faf-formplugin"));
            return;
        }
        int rowCount = this.getModel().getEntryRowCount("measuremapentry");
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("measuremapentry");
        if (rowCount > 0 && currentRowIndex > -1) {
            String conditionJson = (String) this.getModel().getValue("condition_tag", currentRowIndex);
            String entityNumber = FAFDataSourceConfigHelper.queryEntityById(dataSource.getPkValue());
            String fieldNodeJson = this.getPageCache().get(PAGE_FIELDNODE);
            if (StringUtils.isBlank(fieldNodeJson)) {
                fieldNodeJson = GetValByConditionFormPlugin.fieldNode(entityNumber, true);
                this.getPageCache().put(PAGE_FIELDNODE, fieldNodeJson);
            }
            GetValByConditionFormPlugin.openForm(conditionJson, entityNumber, fieldNodeJson, this,
                    ACTION_SET_MEASURECONDITION);
        }
    }

    /**
     * 展示默认值选择页面
     */
    private void showDefaultValueSelectPage() {
        // 点击默认值 找到维度 根据维度类型打开对应页面
        DynamicObject dimension = FAFDimensionHelper.loadDimension(getModel().getValue("dimension_id",
                getModel().getEntryCurrentRowIndex("dimensionmapentry")));
        // Opens the default value picker that fits the current row's dimension type. Basedata
        // dimensions open a single-select list of the source entity, narrowed to the dimension's
        // group when both typefield and group are set. Assistant data opens the assistant data
        // details of the dimension's assistant source group. Text, enum and date dimensions open a
        // filling page prefilled with the stored default. A basedata or assistant data dimension
        // without a source, or any other type, throws KDBizException.
        DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
        switch (dimensionTypeEnum) {
            case DATABASE:
                DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
                if (dimensionSource == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度（%s）未设置维度来源。",
                            "FAFSyncDataSchemaEdit_0",
                            "macc-faf-formplugin"), dimension.getString("name")));
                }
                QFilter[] qFilters = null;
                // 基础资料所在元数据编码
                String dimensionSourceNumber = dimensionSource.getString("number");
                // 基础资料分组字段
                String typefield = dimension.getString("typefield");
                // 基础资料分组ID
                Object group = dimension.get("group_id");
                if (StringUtils.isNotBlank(typefield) && group != null) {
                    qFilters = new QFilter[]{new QFilter(typefield, "=", group)};
                }
                openDefaultValueF7SelectPage(dimensionSourceNumber, qFilters);
                break;
            case ASSISTANTDATA:
                DynamicObject assistantSourceGroup = dimension.getDynamicObject("assistantsource");
                if (assistantSourceGroup == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("维度（%s）未设置维度来源。",
                            "FAFSyncDataSchemaEdit_0",
                            "macc-faf-formplugin"), dimension.getString("name")));
                }
                qFilters = new QFilter[]{new QFilter("group", "=", assistantSourceGroup.getLong("id"))};
                openDefaultValueF7SelectPage("bos_assistantdata_detail", qFilters);
                break;
            case OTHER:
                String txtDefaultValue =
                        (String) this.getModel().getValue("dimdefaultvalue",
                                this.getModel().getEntryCurrentRowIndex("dimensionmapentry"));
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultText(txtDefaultValue));
                break;
            case DENUMS:
                String comboValue =
                        (String) this.getModel().getValue("dimdefaultvalue",
                                this.getModel().getEntryCurrentRowIndex("dimensionmapentry"));
                DynamicObject comboDimension = (DynamicObject) this.getModel().getValue("dimension",
                        this.getModel().getEntryCurrentRowIndex("dimensionmapentry"));
                // The LinkedHashMap keeps enum values in entry order; a repeated value keeps its
                // first title.
                LinkedHashMap<String, String> comboEnumMap = comboDimension.getDynamicObjectCollection("entryentityenums")
                        .stream().collect(Collectors.toMap(dy -> dy.getString("value"),
                                dy -> dy.getString("title"),
                                (o1, o2) -> o1, LinkedHashMap::new));
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultCombo(comboValue, comboEnumMap));
                break;
            case DATE:
                Date date = null;
                try {
                    String dateStr =
                            (String) this.getModel().getValue("dimdefaultvalue",
                                    this.getModel().getEntryCurrentRowIndex("dimensionmapentry"));
                    if (StringUtils.isNotBlank(dateStr)) {
                        // Dates are stored as yyyy-MM-dd text, the same format closedCallBack
                        // writes; a stored value in any other form throws.
                        date = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
                    }
                } catch (ParseException e) {
                    throw new KDBizException("时间格式解析错误");
                }
                FAFNonBaseDataSelectFormPlugin.openDefaultValueFillingPage(this, new DefaultDate(date));
                break;
            default:
                throw new KDBizException("不支持的维度类型");
        }
    }


    /**
     * 打开默认值选择页面
     */
    private void openDefaultValueF7SelectPage(String pageNumber, QFilter[] filters) {
        // 创建列表界面参数对象
        ListShowParameter bsp = new ListShowParameter();

        // 页面大小
        StyleCss css = new StyleCss();
        // Builds a modal single-select lookup list for the given entity, 960 by 580 pixels, with
        // any extra filters applied. closedCallBack recognises its result by the id
        // DatabaseOrAssistantDimension.
        css.setHeight("580px");
        css.setWidth("960px");
        bsp.getOpenStyle().setInlineStyleCss(css);
        // 设置回调监听
        bsp.setCloseCallBack(new CloseCallBack(this, "DatabaseOrAssistantDimension"));
        // 设置查找的元数据编号
        bsp.setBillFormId(pageNumber);
        bsp.setFormId("bos_listf7");
        // 可以选取的数据
        bsp.setLookUp(true);
        // 设置弹出类型 模态窗口
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        // false 则不展示列表条的头部
        bsp.setShowTitle(false);

        bsp.setMultiSelect(false);
        bsp.setMustInput(false);

        List<QFilter> qFilters = bsp.getListFilterParameter().getQFilters();
        if (filters != null) {
            qFilters.addAll(Arrays.asList(filters));
        }
        // 默认选中
        String memberIdStr = (String) this.getModel().getValue("dimdefaultvalue",
                this.getModel().getEntryCurrentRowIndex("dimensionmapentry"));
        boolean isValidated;
        // The stored default is preselected only if it parses as a long, so text defaults and an
        // empty value open the list with nothing selected. Long.parseLong throws on null, and that
        // case lands in the catch. Example: "1024" is preselected, but "abc" is not.
        try {
            Long.parseLong(memberIdStr);
            isValidated = StringUtils.isNotBlank(memberIdStr);
        } catch (Exception e) {
            isValidated = false;
        }
        if (isValidated) {
            bsp.setSelectedRow(memberIdStr);
        }
        this.getView().showForm(bsp);
    }
}
