/*
 * Form plugin for an entry grid of mapping rows whose columns are built at runtime from the source
 * and target dimensions read from the parent form's model. Each dimension becomes an entry
 * property in getEntityType, a field control in initialize and a client grid column in
 * afterCreateNewData, all keyed by the dimension's field number and ordered with source dimensions
 * first, then target. Rows are filled from per-row source and target JSON stored in the parent's
 * entry, or, when the custom parameter initializeWithPageCache is true, from history JSON lists in
 * the parent's page cache, re-mapped onto the current dimensions. A toolbar copy action duplicates
 * the selected rows, F7 selection on basedata columns is filtered by assistant-data group or by
 * the dimension's import source, and the grid is read-only while the parent form is in view
 * status.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.dto.FAFMappingRelationShipDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMappingRelationShipDataHelper;
import kd.macc.faf.util.M;

/**
 * The plugin is also the BeforeF7SelectListener that buildRunTimeFieldMeta attaches to every
 * basedata control it creates, so beforeF7Select below handles F7 selection for all DATABASE and
 * ASSISTANTDATA columns.
 */
public class FAFMappingRelationshipConfigSettingEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the entry in this form's model and grid, and also the key read from the parent
     * model's entry when rows are rebuilt from the parent's JSON.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only DATABASE dimensions whose import source is BCM get the hook; the control is looked
        // up by field number and cast to BasedataEdit, which matches the basedata control type
        // that buildRunTimeFieldMeta registers for DATABASE dimensions.
        IFormView view = this.getView();

        // 为BCM来源的基础资料维度添加F7拦截（禁止F7查看详情）
        getAllDimensionDTOs().stream()
                .filter(dimensionDto -> DimensionTypeEnum.DATABASE == DimensionTypeEnum.getEnum(dimensionDto.getType()))
                .filter(dimensionDto -> ImportSystemSourceTypeEnum.BCM == dimensionDto.getImportSystemSourceTypeEnum())
                .map(dimensionDto -> (BasedataEdit) view.getControl(dimensionDto.getFieldNumber()))
                .forEach(editControl -> {
                    // 添加F7查看详情拦截
                    editControl.addBeforeF7ViewDetailListener(beforeF7ViewDetailEvent -> {
                        // Cancelling the view-detail event stops the detail form from opening; the
                        // tip explains why nothing happened.
                        beforeF7ViewDetailEvent.setCancel(true);
                        // 提示不支持查看详情
                        view.showTipNotification("合并维度类型的基础资料不支持查看详情。");
                    });
                });
        // Toolbar clicks arrive in itemClick, where only the "copy" item has an action.
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("copy".equals(itemKey)){
            copyRelationMappingRows();
        }
    }

    /**
     * Appends one new row per selected row and copies every property value except seq from the
     * matching source row, then refreshes the grid.
     */
    private void copyRelationMappingRows() {
        EntryGrid control = this.getControl(ENTRY_ENTITY);
        // No selection shows a tip and leaves the entry unchanged.
        int[] selectedRows = control.getEntryState().getSelectedRows();
        if(selectedRows.length <= 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的行数据","FAFMappingRelationshipConfigSettingEdit_0", "macc-faf-formplugin",new Object[0]));
            return;
        }
        IDataModel model = this.getModel();
        // All copying happens between beginInit and endInit, and updateView afterwards pushes the
        // directly written values to the client.
        model.beginInit();
        // New rows are appended after the existing ones, so createRows[i] pairs with
        // selectedRows[i]; e.g. selecting rows 0 and 2 of a three-row entry creates rows 3 and 4,
        // which receive copies of 0 and 2 in that order.
        int[] createRows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, selectedRows.length);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // The property list comes from the first row's type, which every row of the entry shares;
        // the entry is never empty here because rows were just created.
        DataEntityPropertyCollection properties = ((DynamicObject) entryEntity.get(0)).getDynamicObjectType().getProperties();

        for (int i = 0; i < selectedRows.length; i++) {
            DynamicObject selectObj = (DynamicObject) entryEntity.get(selectedRows[i]);
            DynamicObject newObj = (DynamicObject) entryEntity.get(createRows[i]);
            for(IDataEntityProperty property : properties){
                // seq is skipped so each copy keeps the sequence number assigned to it when it was
                // created, rather than duplicating the source row's number.
                if ("seq".equals(property.getName())) {
                    continue;
                }
                property.setValueFast(newObj, property.getValue(selectObj));
            }
        }
        // updateView is needed because values were written directly on the data objects rather
        // than through model value-setting calls.
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void initialize() {
        super.initialize();
        initRunTimeColumnMeta();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildColumnUI();
        // True rebuilds rows from history lists cached by the parent page; false rebuilds them
        // from the JSON columns of the parent's entry rows. The columns are sent to the client
        // first so the filled rows have matching grid columns.
        boolean initializeWithPageCache = (boolean) getView().getFormShowParameter().getCustomParam("initializeWithPageCache");
        if (initializeWithPageCache) {
            fillingColumnDataByParentDimPropertyChange();
        } else {
            fillingColumnDataByParentInitialize();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setEmptyDimensionTips();
        // When the parent form is shown in view status, the entry is disabled and the toolbar
        // holding the copy button is hidden.
        if (OperationStatus.VIEW.equals(this.getView().getParentView().getFormShowParameter().getStatus())) {
            getView().setEnable(Boolean.FALSE, ENTRY_ENTITY);
            getView().setVisible(Boolean.FALSE,"advcontoolbarap");
        }
    }

    /**
     * With no source and no target dimensions there are no columns to show, so the grid is hidden
     * and the "emptyflex" placeholder is shown instead; otherwise the reverse.
     */
    private void setEmptyDimensionTips() {
        if (CollectionUtils.isEmpty(getSourceDimensions()) && CollectionUtils.isEmpty(getTargetDimensions())) {
            this.getView().setVisible(Boolean.FALSE, ENTRY_ENTITY);
            this.getView().setVisible(Boolean.TRUE, "emptyflex");
        } else {
            this.getView().setVisible(Boolean.TRUE, ENTRY_ENTITY);
            this.getView().setVisible(Boolean.FALSE, "emptyflex");
        }
    }


    /**
     * Rebuilds rows from the parent page cache, where "historySubPageSourceJsonList" and
     * "historySubPageTargetJsonList" each hold one JSON object string per row; nothing happens
     * without a parent view or when no rows result.
     */
    private void fillingColumnDataByParentDimPropertyChange() {
        // 1.根据history数据
        IFormView parentView = this.getParentView();
        if (parentView == null) {
            return;
        }
        IPageCache parentPageCache = parentView.getPageCache();
        List<String> historySubPageSourceJsonList = JSON.parseObject(parentPageCache.get("historySubPageSourceJsonList"), new TypeReference<ArrayList<String>>() {
        });
        List<String> historySubPageTargetJsonList = JSON.parseObject(parentPageCache.get("historySubPageTargetJsonList"), new TypeReference<ArrayList<String>>() {
        });
        // The history rows may have been saved under a different dimension set, so this conversion
        // re-keys each row onto the current dimensions.
        FAFMappingRelationShipDTO fAFMappingRelationShipDTO = transferJsonList2MappingDTO(historySubPageSourceJsonList, historySubPageTargetJsonList);

        // 2.为当前页赋值
        int rowCount = fAFMappingRelationShipDTO.getRowCount();
        // Returning on zero rows leaves the entry as it is instead of clearing it in
        // fillingColumnData.
        if (rowCount == 0) {
            return;
        }
        fillingColumnData(fAFMappingRelationShipDTO);
    }

    /**
     * Source dimensions come first and target second; the column order in buildColumnUI and the
     * order of the runtime controls follow this same order.
     */
    private List<FAFMappingDimensionDTO> getAllDimensionDTOs() {
        List<FAFMappingDimensionDTO> dimensions = new ArrayList<>();
        dimensions.addAll(getSourceDimensions());
        dimensions.addAll(getTargetDimensions());
        return dimensions;
    }

    /**
     * Rebuilds rows from the parent's entry, where each row stores one source and one target
     * dimension map as JSON in "sourcedimtext" and "targetdimtext".
     */
    private void fillingColumnDataByParentInitialize() {
        // 1.根据父页面单据体json反序列化
        IDataModel parentModel = this.getParentModel();
        if (parentModel == null) {
            return;
        }
        // The parent is read through the same ENTRY_ENTITY key, so the parent form is expected to
        // have an entry with that key.
        DynamicObjectCollection parentEntryEntity = parentModel.getEntryEntity(ENTRY_ENTITY);
        FAFMappingRelationShipDTO fAFMappingRelationShipDTO = transferEntryJson2MappingDTO(parentEntryEntity);

        // 2.为当前页赋值
        int rowCount = fAFMappingRelationShipDTO.getRowCount();
        if (rowCount == 0) {
            return;
        }
        fillingColumnData(fAFMappingRelationShipDTO);
    }

    /**
     * Clears the entry and recreates it in one batch from the DTO's per-row source and target
     * maps.
     */
    private void fillingColumnData(FAFMappingRelationShipDTO fAFMappingRelationShipDTO) {
        // 第一步：清除原有明细行
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Existing rows are deleted first, so the entry ends up holding exactly the DTO's rows.
        model.deleteEntryData(ENTRY_ENTITY);

        // 第二步：重新往单据体里面赋值
        model.beginInit();
        List<Map<String, Object>> sourceDimensionDataMapList = fAFMappingRelationShipDTO.getSourceDimensionDataMapList();
        List<Map<String, Object>> targetDimensionDataMapList = fAFMappingRelationShipDTO.getTargetDimensionDataMapList();
        // TableValueSetter receives the column names from the DTO and then positional value
        // arrays, so each row array must list values in the same order as those names.
        TableValueSetter tableValueSetter = new TableValueSetter(fAFMappingRelationShipDTO.getAllDimNumbers());

        for (int i = 0; i < fAFMappingRelationShipDTO.getRowCount(); i++) {
            // Values are taken in map insertion order and laid out source first, then target; e.g.
            // a row with two source values and one target value becomes a three-element array with
            // the target value at index 2.
            Object[] sourceDimArr = sourceDimensionDataMapList.get(i).values().toArray();
            Object[] targetDimArr = targetDimensionDataMapList.get(i).values().toArray();
            Object[] dimArr = new Object[sourceDimArr.length + targetDimArr.length];
            System.arraycopy(sourceDimArr, 0, dimArr, 0, sourceDimArr.length);
            System.arraycopy(targetDimArr, 0, dimArr, sourceDimArr.length, targetDimArr.length);
            tableValueSetter.addRow(dimArr);
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, tableValueSetter);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Parses each parent row's JSON columns into ordered maps and wraps them with the current
     * dimension lists into a DTO.
     */
    private FAFMappingRelationShipDTO transferEntryJson2MappingDTO(DynamicObjectCollection dynamicObjectCollection) {
        List<Map<String, Object>> sourceDimensionDataMapList = new ArrayList<>(dynamicObjectCollection.size());
        List<Map<String, Object>> targetDimensionDataMapList = new ArrayList<>(dynamicObjectCollection.size());

        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String sourceDimJson = dynamicObject.getString("sourcedimtext");
            String targetDimJson = dynamicObject.getString("targetdimtext");
            // A row missing either JSON text is skipped entirely, so the two map lists always stay
            // the same length and rowCount counts only rows that have both.
            if (StringUtils.isBlank(sourceDimJson) || StringUtils.isBlank(targetDimJson)) {
                continue;
            }
            Map<String, Object> sourceDimDataMap = JSON.parseObject(sourceDimJson, new TypeReference<LinkedHashMap<String, Object>>() {
            });
            Map<String, Object> targetDimDataMap = JSON.parseObject(targetDimJson, new TypeReference<LinkedHashMap<String, Object>>() {
            });
            sourceDimensionDataMapList.add(sourceDimDataMap);
            targetDimensionDataMapList.add(targetDimDataMap);
        }

        FAFMappingRelationShipDTO fAFMappingRelationShipDTO = new FAFMappingRelationShipDTO();
        // rowCount is the number of rows kept, not the size of the parent's entry.
        fAFMappingRelationShipDTO.setRowCount(sourceDimensionDataMapList.size());
        fAFMappingRelationShipDTO.setSourceDimensionDTOs(getSourceDimensions());
        fAFMappingRelationShipDTO.setTargetDimensionDTOs(getTargetDimensions());
        fAFMappingRelationShipDTO.setSourceDimensionDataMapList(sourceDimensionDataMapList);
        fAFMappingRelationShipDTO.setTargetDimensionDataMapList(targetDimensionDataMapList);
        return fAFMappingRelationShipDTO;
    }

    /**
     * Parses the cached history JSON row by row and rebuilds each map against the current source
     * and target dimensions.
     */
    private FAFMappingRelationShipDTO transferJsonList2MappingDTO(List<String> historySubPageSourceJsonList, List<String> historySubPageTargetJsonList) {
        FAFMappingRelationShipDTO fAFMappingRelationShipDTO = new FAFMappingRelationShipDTO();
        // Either list judged empty by CollectionUtils.isEmpty yields a DTO on which no row data is
        // set, and the caller stops when its row count is zero.
        if (CollectionUtils.isEmpty(historySubPageSourceJsonList) || CollectionUtils.isEmpty(historySubPageTargetJsonList)) {
            return fAFMappingRelationShipDTO;
        }
        List<FAFMappingDimensionDTO> sourceDimensions = getSourceDimensions();
        List<FAFMappingDimensionDTO> targetDimensions = getTargetDimensions();
        List<Map<String, Object>> sourceDimensionDataMapList = new ArrayList<>(historySubPageSourceJsonList.size());
        // Rows are indexed by the source list, so the target list must have at least as many
        // entries; the i-th strings of both lists describe the same row.
        List<Map<String, Object>> targetDimensionDataMapList = new ArrayList<>(historySubPageSourceJsonList.size());
        for (int i = 0; i < historySubPageSourceJsonList.size(); i++) {
            // 解析旧的维度数据
            Map<String, Object> oldSourceDimDataMap = JSON.parseObject(historySubPageSourceJsonList.get(i), new TypeReference<LinkedHashMap<String, Object>>() {
            });
            Map<String, Object> oldTargetDimDataMap = JSON.parseObject(historySubPageTargetJsonList.get(i), new TypeReference<LinkedHashMap<String, Object>>() {
            });

            // 转换数据结构
            Map<String, Object> newSourceDimDataMap = transferOldDimMapToNewDimMap(oldSourceDimDataMap, sourceDimensions);
            // Each old map is rebuilt to hold only current dimensions, in current order, with
            // defaults where the old row has no value.
            Map<String, Object> newTargetDimDataMap = transferOldDimMapToNewDimMap(oldTargetDimDataMap, targetDimensions);
            sourceDimensionDataMapList.add(newSourceDimDataMap);
            targetDimensionDataMapList.add(newTargetDimDataMap);
        }
        fAFMappingRelationShipDTO.setRowCount(sourceDimensionDataMapList.size());
        fAFMappingRelationShipDTO.setSourceDimensionDTOs(sourceDimensions);
        fAFMappingRelationShipDTO.setTargetDimensionDTOs(targetDimensions);
        fAFMappingRelationShipDTO.setSourceDimensionDataMapList(sourceDimensionDataMapList);
        fAFMappingRelationShipDTO.setTargetDimensionDataMapList(targetDimensionDataMapList);
        return fAFMappingRelationShipDTO;
    }

    /**
     * 按新的维度集合从旧的维度数据中取值，旧数据中没有的维度按维度类型填充默认值
     *
     * @param oldDimDataMap 旧的维度数据
     * @param newDimensions 新的维度DTO集合
     * @return 新的维度Map数据
     */
    private Map<String, Object> transferOldDimMapToNewDimMap(Map<String, Object> oldDimDataMap, List<FAFMappingDimensionDTO> newDimensions) {
        // LinkedHashMap keeps the newDimensions order, which fillingColumnData relies on when it
        // turns map values into positional row arrays.
        Map<String, Object> newDimDataMap = new LinkedHashMap<>();
        for (FAFMappingDimensionDTO newDimension : newDimensions) {
            // 取出新的字段的Key，到旧的Map中去取值
            String number = newDimension.getNumber();
            // The type is resolved per dimension because the default for a missing value depends
            // on it.
            DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(newDimension.getType());

            Object value = oldDimDataMap.get(number);
            // A key absent from the old map and a key present with a null value both take the
            // default path.
            if (value == null) {

                // A dimension whose type code maps to no enum is left out of the new map
                // altogether.
                if (typeEnum == null) {
                    continue;
                }
                switch (typeEnum) {
                    case DATABASE:
                        // The default follows the type of the referenced entity's primary key: an
                        // empty string for string keys, 0 otherwise; e.g. a missing value for a
                        // DATABASE dimension whose source entity has a long key becomes 0.
                        Class<?> propertyType = EntityMetadataCache.getDataEntityType(newDimension.getBaseDataSourceNumber()).getPrimaryKey().getPropertyType();
                        newDimDataMap.put(number, String.class.isAssignableFrom(propertyType) ? "" : 0);
                        break;
                    case OTHER:
                    case DENUMS:
                        // Text and combo dimensions default to an empty string.
                        newDimDataMap.put(number, "");
                        break;
                    case ASSISTANTDATA:
                        // ASSISTANTDATA defaults to 0 without looking up the primary key type.
                        newDimDataMap.put(number, 0);
                        break;
                    default:
                        // Any other type stops the conversion with a business exception.
                        throw new KDBizException("不支持的维度类型");
                }
            } else {
                newDimDataMap.put(number, value);
            }
        }
        return newDimDataMap;
    }

    /**
     * Sends the client a createGridColumns call for the entry grid that defines the seq column
     * followed by one column per dimension.
     */
    private void buildColumnUI() {
        // 1.获取所有当前维度
        List<FAFMappingDimensionDTO> dimensions = getAllDimensionDTOs();
        // 2.构建映射关系
        Map<String, Object> entryEntityMap = new HashMap<>();
        // The "rk" and "fseq" entries are passed to createGridColumns as given, alongside the
        // "columns" list.
        entryEntityMap.put("rk", "rk");
        entryEntityMap.put("fseq","fseq");
        List<Map<String, Object>> list = new ArrayList<>();
        // The first column is always the seq column, even when there are no dimensions.
        list.add(genRKColumn());

        if (!dimensions.isEmpty()) {
            for (FAFMappingDimensionDTO dimension : dimensions) {
                String fieldNumber = dimension.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getType());
                String name = dimension.getName();

                RelationShipMappingDimensionEnum dimensionType = dimension.getDimensionType();
                // Headers are suffixed with a localized source or target label, so a dimension
                // that appears on both sides gets two distinct column headers.
                if (dimensionType == RelationShipMappingDimensionEnum.SOURCE) {
                    name = String.format(ResManager.loadKDString("%s (源)","FAFMappingRelationshipConfigSettingEdit_1", "macc-faf-formplugin",new Object[0]), name);
                } else if(dimensionType == RelationShipMappingDimensionEnum.TARGET){
                    name = String.format(ResManager.loadKDString("%s (目标)","FAFMappingRelationshipConfigSettingEdit_2", "macc-faf-formplugin",new Object[0]), name);
                }

                // The editor is chosen by dimension type, so DATABASE and ASSISTANTDATA share the
                // basedata editor.
                Map<String, Object> cssMap = genColumn(fieldNumber, name, genEditorByDimensionType(type));
                list.add(cssMap);
            }
        }
        entryEntityMap.put("columns", list);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // preInvokeControlMethod queues the call on the client view proxy for the entry grid
        // control.
        clientViewProxy.preInvokeControlMethod(ENTRY_ENTITY, "createGridColumns", entryEntityMap);
    }

    /**
     * Builds one runtime field control per dimension, source first then target, and registers them
     * with the view; nothing is built when both lists are empty.
     */
    private void initRunTimeColumnMeta() {
        List<FAFMappingDimensionDTO> sourceDimensions = getSourceDimensions();
        List<FAFMappingDimensionDTO> targetDimensions = getTargetDimensions();
        if (CollectionUtils.isEmpty(sourceDimensions) && CollectionUtils.isEmpty(targetDimensions)) {
            return;
        }

        // 用于最后创建控件索引
        List<Control> controlList = new ArrayList<>(sourceDimensions.size() + targetDimensions.size());

        // Each build adds the control to the entry container and its field to the entity metadata
        // as a side effect.
        for (FAFMappingDimensionDTO sourceDimension : sourceDimensions) {
            controlList.add(buildRunTimeFieldMeta(sourceDimension));
        }
        for (FAFMappingDimensionDTO targetDimension : targetDimensions) {
            controlList.add(buildRunTimeFieldMeta(targetDimension));
        }
        if (!controlList.isEmpty()) {
            // Registering the control index lets later lookups by field key find these runtime
            // controls, as registerListener does when it adds its view-detail hook.
            getView().createControlIndex(controlList);
        }
    }

    /**
     * Builds one field definition and its entry control for a dimension and returns the control;
     * the matching data property is added separately in getEntityType.
     */
    private Control buildRunTimeFieldMeta(FAFMappingDimensionDTO dimensionDTO) {
        Container entryContainer = this.getControl(ENTRY_ENTITY);
        MainEntityType mainType = this.getModel().getDataEntityType();
        // Runtime form metadata is found by the main entity's name, and the entity metadata by the
        // form's entity id; both are read again on every call.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        // The field appearance takes the dimension's pkId as its id and field id, so pkId must be
        // non-null.
        EntryFieldAp entryFieldAp = new EntryFieldAp();

        DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
        // DATABASE and ASSISTANTDATA become basedata fields, OTHER a text field, DENUMS a combo
        // field; any other type throws.
        switch (type) {
            case DATABASE:
            case ASSISTANTDATA:
                BasedataField basedataField = new BasedataField();
                basedataField.setId(Uuid8.generateShortUuid());
                basedataField.setKey(dimensionDTO.getFieldNumber());
                basedataField.setName(new LocaleString(dimensionDTO.getName()));
                // The base entity is the dimension's data source number, the same id used for the
                // basedata property in getEntityType.
                basedataField.setBaseEntityId(dimensionDTO.getBaseDataSourceNumber());
                basedataField.setMustInput(false);
                basedataField.setDisplayProp("name");
                basedataField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(basedataField);
                // The key is the dimension's field number, which is the same name as the entry
                // property and grid column for this dimension.
                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(basedataField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                entryFieldAp.setQuickAddNew(false);
                // The built control is wired to this model and view and bound to the entry so it
                // edits rows of ENTRY_ENTITY.
                BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                bsEdit.setKey(dimensionDTO.getFieldNumber());
                bsEdit.setFieldKey(dimensionDTO.getFieldNumber());
                bsEdit.setModel(getModel());
                bsEdit.setView(getView());
                bsEdit.setEntryKey(ENTRY_ENTITY);
                // Registering this plugin routes F7 selection on this column to beforeF7Select.
                bsEdit.addBeforeF7SelectListener(this);
                entryContainer.getItems().add(bsEdit);
                return bsEdit;

            // OTHER dimensions get a free-text field with no listeners attached.
            case OTHER:
                TextField textField = new TextField();
                textField.setId(Uuid8.generateShortUuid());
                textField.setKey(dimensionDTO.getFieldNumber());
                textField.setName(new LocaleString(dimensionDTO.getName()));
                textField.setMustInput(false);
                textField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(textField);
                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(textField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                textEdit.setFieldKey(dimensionDTO.getFieldNumber());
                textEdit.setModel(getModel());
                textEdit.setView(getView());
                textEdit.setEntryKey(ENTRY_ENTITY);
                entryContainer.getItems().add(textEdit);
                return textEdit;
            // DENUMS dimensions get a combo whose items come from the dimension's enum map.
            case DENUMS:
                ComboField comboField = new ComboField();
                comboField.setId(Uuid8.generateShortUuid());
                comboField.setKey(dimensionDTO.getFieldNumber());
                comboField.setName(new LocaleString(dimensionDTO.getName()));
                comboField.setMustInput(false);
                comboField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(comboField);
                entryFieldAp.setId(dimensionDTO.getPkId().toString());
                entryFieldAp.setFieldId(dimensionDTO.getPkId().toString());
                entryFieldAp.setKey(dimensionDTO.getFieldNumber());
                entryFieldAp.setName(new LocaleString(dimensionDTO.getName()));
                entryFieldAp.setField(comboField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                comboEdit.setFieldKey(dimensionDTO.getFieldNumber());
                comboEdit.setModel(getModel());
                comboEdit.setView(getView());
                comboEdit.setEntryKey(ENTRY_ENTITY);
                // Each enum map entry becomes one combo item with the entry's value as caption and
                // its key as stored value, in the map's iteration order.
                List<ComboItem> comboItemsEdit = dimensionDTO.getEnumMap().entrySet().stream().map(dy -> new ComboItem(new LocaleString(dy.getValue()), dy.getKey())).collect(Collectors.toList());
                comboEdit.setComboItems(comboItemsEdit);
                entryContainer.getItems().add(comboEdit);
                return comboEdit;
            // Unsupported types throw here, so initialize fails for them.
            default:
                throw new KDBizException("不支持的维度类型");
        }
    }

    /**
     * Replaces the form's entity type with a clone whose entry item type has one extra property
     * per dimension, so rows can hold the dimension values.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        List<FAFMappingDimensionDTO> dimensions = getAllDimensionDTOs();
        // With no dimensions the original entity type is kept unchanged.
        if (CollectionUtils.isEmpty(dimensions)) {
            return;
        }
        try {
            MainEntityType originalEntityType = e.getOriginalEntityType();
            // The clone is changed and handed back, leaving the original entity type unmodified.
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();
            // Properties are added to the entry's row type, not the header.
            EntryProp entry = (EntryProp) newEntityType.getProperty(ENTRY_ENTITY);
            DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();


            for (FAFMappingDimensionDTO dimension : dimensions) {
                String fieldNumber = dimension.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getType());
                String entityId = dimension.getBaseDataSourceNumber();
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        BasedataProp newBaseDataProperty = new BasedataProp();
                        newBaseDataProperty.setName(fieldNumber);
                        newBaseDataProperty.setBaseEntityId(entityId);
                        newBaseDataProperty.setDisplayName(new LocaleString(dimension.getName()));
                        newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(entityId));

                        // The reference id property's type follows the base entity's primary key:
                        // varchar for string keys, long otherwise.
                        Class<?> propertyType = EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getPropertyType();
                        PKFieldProp refIdProperty;
                        if (String.class.isAssignableFrom(propertyType)) {
                            refIdProperty = new VarcharProp();
                        } else {
                            refIdProperty = new LongProp();
                        }
                        // The id property is named with an "_id" suffix; e.g. field number "d1"
                        // gets "d1_id" alongside the "d1" basedata property.
                        refIdProperty.setName(fieldNumber + "_id");
                        newBaseDataProperty.setRefIdProp(refIdProperty);
                        newBaseDataProperty.setRefIdPropName(refIdProperty.getName());
                        // Both the basedata property and its id property are added to the row
                        // type.
                        entryType.addProperty(newBaseDataProperty);
                        entryType.addProperty(refIdProperty);
                        break;
                    case OTHER:
                        TextProp newTextProperty = new TextProp();
                        newTextProperty.setName(fieldNumber);
                        newTextProperty.setDisplayName(new LocaleString(dimension.getName()));
                        entryType.addProperty(newTextProperty);
                        break;
                    case DENUMS:
                        ComboProp newComboProperty = new ComboProp();
                        newComboProperty.setName(fieldNumber);
                        newComboProperty.setDisplayName(new LocaleString(dimension.getName()));
                        List<ValueMapItem> comboItems = dimension.getEnumMap().entrySet().stream().map(dy -> new ValueMapItem(null, dy.getKey(), new LocaleString(dy.getValue()))).collect(Collectors.toList());
                        newComboProperty.setComboItems(comboItems);
                        entryType.addProperty(newComboProperty);
                        break;
                    default:
                        throw new KDBizException("不支持的维度类型");
                }
                // The property index is rebuilt and the new type is set after each dimension, so
                // the type in effect after the loop includes every added property.
                newEntityType.createPropIndexsNoCache();
                e.setNewEntityType(newEntityType);
            }
        } catch (Exception exception) {
            // Every failure, including the unsupported-type exception, is rethrown as a business
            // exception with the cause's message when there is a cause, otherwise the exception's
            // own message.
            throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
        }
    }

    /**
     * 为基础资料维度的F7选择添加过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The selected property's base entity id decides the filter: assistant data is filtered by
        // group, everything else by the dimension definition queried for the analysis system.
        BasedataProp prop = (BasedataProp) beforeF7SelectEvent.getProperty();
        String baseEntityId = prop.getBaseEntityId();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = source.getKey();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Selection is limited to one record.
        param.setMultiSelect(false);
        // For assistant data the group comes from the dimension whose field number equals the
        // control key.
        if ("bos_assistantdata_detail".equals(baseEntityId)) {
            //过滤辅助资料类型
            List<FAFMappingDimensionDTO> dimensions = getAllDimensionDTOs();
            // If no dimension matches, the group stays 0 and the filter is group = 0.
            Long groupId = 0L;
            for (FAFMappingDimensionDTO dimension : dimensions) {
                // The loop does not break, so when several dimensions share a field number the
                // last one wins.
                if (key.equals(dimension.getFieldNumber())) {
                    groupId = dimension.getAssistantDataTypeId();
                }
            }
            ListFilterParameter listFilter = param.getListFilterParameter();
            listFilter.setFilter(new QFilter("group", "=", groupId));
        } else {
            // Other basedata needs the parent model for the analysis system; without it the list
            // is shown unfiltered.
            IDataModel parentModel = this.getParentModel();
            if (parentModel == null) {
                return;
            }

            // The dimension number is the part of the property name after the first underscore;
            // e.g. "src_dept" gives "dept", and a name with no underscore is used whole, since
            // indexOf returns -1.
            String name = prop.getName();
            // 获取分析体系
            Long anaSystemId = (Long) parentModel.getValue("anasystem_id");
            // 查询维度类型
            QFilter systemFilter = new QFilter("system", "=", anaSystemId);
            QFilter numberFilter = new QFilter("number", "=", name.substring(name.indexOf("_") + 1));
            // The dimension is looked up by analysis system and number, and its "systemsource"
            // code picks the filtering branch below.
            DynamicObject dimension = QueryServiceHelper.queryOne("pa_dimension", "id,dimensionsource.number,typefield,group,systemsource", new QFilter[]{systemFilter, numberFilter});
            ImportSystemSourceTypeEnum systemSourceTypeEnum = ImportSystemSourceTypeEnum.getEnumByCode(dimension.getString("systemsource"));

            QFilter filter = null;
            switch (systemSourceTypeEnum) {
                case BCM:
                case EPM:
                    // 获取维度配置上维度表的内容
                    DynamicObjectCollection dimensionMappings = FAFDimensionHelper.queryDimensionMappingByDimensionIds(M.objectArraylist(dimension.getLong("id")), systemSourceTypeEnum);
                    // BCM and EPM sources filter by the model and dimension of the first mapping
                    // returned; with no mapping the filter stays null.
                    if (!CollectionUtils.isEmpty(dimensionMappings)) {
                        filter = new QFilter("model.id", "=", dimensionMappings.get(0).getLong("immodel")).and(new QFilter("dimension", "=", dimensionMappings.get(0).getLong("imdimension")));
                        if ("epm_audittrialmembertree".equals(dimension.getString("dimensionsource.number"))) {
                            // 强制过滤更新
                            param.setF7ClickByFilter(true);
                        }
                    }
                    break;
                case NEW:
                    // 获取维度的类型表的类型
                    String typeField = dimension.getString("typefield");
                    // For NEW sources a filter is built only when a type field is set and the
                    // group is positive.
                    long group = dimension.getLong("group");
                    if (StringUtils.isNotBlank(typeField) && group > 0) {
                        filter = new QFilter(typeField, "=", group);
                        String dimensionSourceNumber = dimension.getString("dimensionsource.number");
                        // When the type field is a group property on the dimension's source
                        // entity, the tree on the F7 list is also limited to that group.
                        if (EntityMetadataCache.getDataEntityType(dimensionSourceNumber).getProperty(typeField) instanceof GroupProp) {
                            TreeFilterParameter treeFilterParameter = new TreeFilterParameter(new QFilter("id", "=", group));
                            param.setTreeFilterParameter(treeFilterParameter);
                        }
                    }
                    // Sources other than BCM, EPM and NEW leave the filter null.
                    break;
                default:
                    break;
            }
            // 设置过滤条件
            ListFilterParameter listFilter = param.getListFilterParameter();
            // A null filter leaves the list filter parameter untouched.
            if (filter != null) {
                listFilter.setFilter(filter);
            }
        }
    }

    /**
     * Returns null when this form has no parent view, which callers treat as having no data to
     * work with.
     */
    private IDataModel getParentModel() {
        IFormView parentView = this.getParentView();
        if (parentView == null) {
            return null;
        } else {
            return parentView.getModel();
        }
    }

    private IFormView getParentView() {
        return this.getView().getParentView();
    }

    /**
     * Returns a new list on every call, empty when there is no parent model or reading the
     * parent's data entity throws; otherwise the helper reads the source dimensions from the
     * parent model.
     */
    private List<FAFMappingDimensionDTO> getSourceDimensions() {
        IDataModel parentModel = this.getParentModel();
        if (parentModel == null) {
            return new ArrayList<>();
        }
        // The data entity read serves only as a check: any exception means the parent model has no
        // data yet, and an empty list is returned instead.
        try {
            parentModel.getDataEntity();
        } catch (Exception ignoreException) {
            return new ArrayList<>();
        }

        return FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.SOURCE);
    }

    /**
     * Same as getSourceDimensions, but reads the target dimensions.
     */
    private List<FAFMappingDimensionDTO> getTargetDimensions() {
        IDataModel parentModel = this.getParentModel();
        if (parentModel == null) {
            return new ArrayList<>();
        }
        try {
            parentModel.getDataEntity();
        } catch (Exception ignoreException) {
            return new ArrayList<>();
        }
        return FAFMappingRelationShipDataHelper.getDimensionList(parentModel, RelationShipMappingDimensionEnum.TARGET);
    }

    /**
     * Column definition for the leading row-number column, bound to "seq", 50 wide, with filtering
     * and sorting off.
     */
    public Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", Boolean.TRUE);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);
        return map;
    }

    /**
     * Column definition for a dimension column bound to the field number, 150px wide, with
     * filtering on and sorting off; the editor map comes from genEditorByDimensionType.
     */
    public Map<String, Object> genColumn(String key, String name, Map<String, Object> editor) {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", key);
        map.put("filter", Boolean.TRUE);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", Boolean.FALSE);
        map.put("w", new LocaleString("150px"));
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        return map;
    }

    /**
     * Returns the client editor definition for a column: basedata for DATABASE and ASSISTANTDATA,
     * text for OTHER, combo for DENUMS; any other type throws.
     */
    private Map<String, Object> genEditorByDimensionType(DimensionTypeEnum type) {
        switch (type) {
            case DATABASE:
            case ASSISTANTDATA:
                Map<String, Object> editor = new HashMap<>();
                // The basedata editor displays "name", the same display property set on the
                // runtime basedata field.
                editor.put("dsp", "name");
                editor.put("dst", 0);
                editor.put("ep", 0);
                editor.put("mi", Boolean.FALSE);
                editor.put("type", "basedata");
                editor.put("qan", false);
                return editor;
            case OTHER:
                Map<String, Object> editor2 = new HashMap<>();
                editor2.put("mi", Boolean.FALSE);
                editor2.put("type", "text");
                editor2.put("eb", Boolean.TRUE);
                editor2.put("showEditButton", Boolean.FALSE);
                editor2.put("isshowtooltip", Boolean.TRUE);
                return editor2;
            case DENUMS:
                Map<String, Object> editor3 = new HashMap<>();
                editor3.put("mi", Boolean.FALSE);
                editor3.put("eb", Boolean.TRUE);
                // The combo editor is sent with an empty "st" list.
                editor3.put("st", new ArrayList<>(4));
                editor3.put("type", "combo");
                editor3.put("sd", Boolean.FALSE);
                editor3.put("vas", "underline");
                return editor3;
            default:
                throw new KDBizException("不支持的维度类型");
        }
    }
}
