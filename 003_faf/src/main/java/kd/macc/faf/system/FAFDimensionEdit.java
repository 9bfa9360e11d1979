/*
 * Form plugin for editing an analysis dimension, which keeps the dimension type, the dimension
 * source, the grouping fields and the member-field entry consistent with one another. Changing the
 * type clears the source, the assistant source and both entries. For assistant-data and period
 * types it then refills the member-field entry from a fixed entity. Changing the source rebuilds
 * the entry and derives the group type again from the source entity's metadata. The newentry
 * toolbar item opens a field picker, whose result returns through closedCallBack under the action
 * id propertyEdit and replaces the entry. After binding, the mandatory flags and field locks are
 * recomputed from the preset flag, the references and the import source, and then the dirty flag
 * is cleared.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.designer.FAFEntityMetadata;
import kd.macc.faf.designer.FAFRefPropsEdit;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * The plugin registers itself as the F7 listener, so beforeF7Select can filter the
 * dimension-source picker.
 */
public class FAFDimensionEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Used only by resetEntryEntity, to record reference props that the source entity does not
     * resolve.
     */
    private static final Log logger = LogFactory.getLog(FAFDimensionEdit.class);
    // 分析体系
    private static final String FIELD_SYSTEM = "system";
    // 维度来源类型
    private static final String FIELD_DIMENSIONTYPE = "dimensiontype";
    // 所属模型
    private static final String FIELD_DIMENSIONSOURCE = "dimensionsource";
    // 是否预置
    private static final String IS_DEFAULT_PRESET = "isdefault";
    // 所属辅助资料
    private static final String FIELD_ASSISTANTSOURCE = "assistantsource";
    // 分组类型取值
    private static final String FIELD_TYPEFIELD = "typefield";
    // 分组类型
    private static final String FIELD_GROUP_TYPE = "grouptype";
    // 分组
    private static final String FIELD_GROUP = "group";
    /**
     * Entry key, enum entry key and the three member-field columns that resetEntryEntity fills in;
     * each row holds a display name, a field number and a data type.
     */
    private static final String ENTRY_ENTITY = "dimensionentryentity";
    private static final String ENTRY_ENTITYENUMS = "entryentityenums";
    private static final String E_FIELD_FIELDNAME = "fieldname";
    private static final String E_FIELD_FIELDNUMBER = "fieldnumber";
    private static final String E_FIELD_DATATYPE = "datatype";

    @Override
    public void registerListener(EventObject evt) {
        // Both base-data fields send their F7 selection through beforeF7Select, but only the
        // source field gets a filter there.
        BasedataEdit fieldDimensionsourceEdit = (BasedataEdit)this.getView().getControl(FIELD_DIMENSIONSOURCE);
        fieldDimensionsourceEdit.addBeforeF7SelectListener(this);
        BasedataEdit fieldgroupEdit = (BasedataEdit)this.getView().getControl(FIELD_GROUP);
        fieldgroupEdit.addBeforeF7SelectListener(this);
        // Clicks on this toolbar reach itemClick, which acts only on the newentry item.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The opening page passes the system id as a custom parameter; a null or 0 value means no
        // fixed system, so the field stays editable.
        Long systemId = (Long)this.getView().getFormShowParameter().getCustomParam(FIELD_SYSTEM);
        if(systemId != null && systemId != 0) {
            this.getModel().setValue(FIELD_SYSTEM, systemId);
            this.getView().setEnable(Boolean.FALSE, new String[]{FIELD_SYSTEM});
        }
        // New records default to the database type, so the dimension source starts mandatory and
        // the assistant source optional, as in the database branch of setCtrlMustInput.
        this.getModel().setValue(FIELD_DIMENSIONTYPE,FAFDimensionTypeEnum.DATABASE.getCode());
        FieldEdit edit = (FieldEdit)this.getControl(FIELD_DIMENSIONSOURCE);
        edit.setMustInput(true);
        FieldEdit edit2 = (FieldEdit)this.getControl(FIELD_ASSISTANTSOURCE);
        edit2.setMustInput(false);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Copying fills fields programmatically; clearing the dirty flag stops a fresh copy from
        // counting as edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String code = (String)this.getModel().getValue(FIELD_DIMENSIONTYPE);
        // Only types backed by a source entity have a group type to derive, so the caption and
        // typefield are refreshed from the stored source before binding.
        if(FAFDimensionTypeEnum.DATABASE.eqScene(code) || FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)){
            setTypefieldBySource((DynamicObject)this.getModel().getValue(FIELD_DIMENSIONSOURCE));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Flags and locks depend on values written in beforeBindData, so they run here; the dirty
        // flag is cleared last so those programmatic writes do not count as user edits.
        this.setCtrlMustInput();
        this.lockCtrls();
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        if (args.getSource() instanceof Save && operationResult.isSuccess()) {

            // A successful save refreshes the calling analysis-system page.
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(this.getView());
        }
        // 当“保存并新增”成功后，取消字段的锁定
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            // Save-and-new reuses the form for a blank record, so the locks applied to the saved
            // record are lifted.
            this.unlockCtrls();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName){
            case FIELD_DIMENSIONSOURCE:
                this.dimensionSourceChanged((DynamicObject) newValue);
                break;
            case FIELD_DIMENSIONTYPE:
                this.dimensionTypeChange(e.getChangeSet()[0]);
                break;
            case "number":
                // The number is stored in lower case, for example DimA becomes dima.
                String number = (String)this.getModel().getValue("number");
                number = StringUtils.lowerCase(number);
                this.getModel().setValue("number", number);
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operationKy = evt.getItemKey();
        // newentry opens the field picker over the current source entity, pre-checks the fields
        // already in the entry and locks the fields returned by getLockFieldNumbers.
        if (operationKy.equals("newentry")) {
            String entityNumber = getDimensionSourceNumber();
            // Period and other types give an empty source number, as does a database type with no
            // source chosen, so the picker is not opened.
            if(StringUtils.isEmpty(entityNumber)){
                this.getView().showTipNotification("请按要求填写“维度来源”。");
                return;
            }
            List<String> list = getSelectValue();
            List<String> lockFieldNumbers = getLockFieldNumbers();
            FAFRefPropsEdit.openF7(this, ResManager.loadKDString("分析模型显示字段","FAFDimensionEdit_0", "macc-faf-formplugin", new Object[0]), entityNumber, list, lockFieldNumbers, "propertyEdit");
        }
    }

    /**
     * Returns the stored member field numbers of this dimension only when the query finds rows and
     * the record is referenced elsewhere; otherwise the list is empty and no picker field is
     * locked.
     */
    private List<String> getLockFieldNumbers() {
        Long pkId = (Long) getModel().getValue("id");
        List<String> fieldNumbers = new ArrayList<>(4);
        DynamicObjectCollection fieldDys = QueryServiceHelper.query("pa_dimension", "dimensionentryentity.fieldnumber", new QFilter("id", "=", pkId).toArray());
        if (!CollectionUtils.isEmpty(fieldDys) && BaseDataRefrenceHelper.isRefrenced(getModel().getDataEntityType().getName(), pkId)) {
            fieldNumbers = fieldDys.stream().map(dy -> dy.getString("dimensionentryentity.fieldnumber")).collect(Collectors.toList());
        }
        return fieldNumbers;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if(key.equals(FIELD_DIMENSIONSOURCE)){
            // Limits the dimension-source choices to entities whose model type is BaseFormModel.
            evt.addCustomQFilter(new QFilter("modeltype","=", "BaseFormModel"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id matches the one passed to openF7 in itemClick; when the return data is
        // null the entry is left as it is.
        if ("propertyEdit".equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            Map<String,Object>returnData = (Map<String,Object>) e.getReturnData();
            List<String> refProps = (List<String>)returnData.get("RefProps");
            // RefProps holds the chosen field numbers, and the entry is rebuilt from them against
            // the current source entity.
            this.resetEntryEntity(this.getDimensionSourceNumber(), refProps);
            this.getModel().setDataChanged(false);
        }
    }

    private void dimensionTypeChange(ChangeData changeData){
        // Everything from the previous type is cleared first, so no member fields or source from
        // the old type remain.
        clearOldValue();
        switch (FAFDimensionTypeEnum.getEnum((String)changeData.getNewValue())){
            case ASSISTANTDATA:
                //辅助资料
                this.resetEntryEntity("bos_assistantdata_detail",getDefaultRefProps());
                break;
            case PERIOD:
                //期间
                this.resetEntryEntity("pa_analysisperiod",getPeriodRefProps());
                this.resetEntryEntityEnums();
                this.getModel().setValue(FIELD_DIMENSIONSOURCE,"pa_analysisperiod");
                break;
            default:
                break;
        }
        // Mandatory flags follow the new type; for example, switching to assistant data makes the
        // assistant source mandatory and the dimension source optional.
        setCtrlMustInput();
    }

    private void clearOldValue(){
        // 清空维度成员字段设置
        this.resetEntryEntity(null, getDefaultRefProps());
        // 清空数据枚举
        this.resetEntryEntityEnums();
        // 清空维度来源
        this.getModel().setValue(FIELD_DIMENSIONSOURCE, null);
        // 清空所属辅助资料
        this.getModel().setValue(FIELD_ASSISTANTSOURCE, null);
    }

    /**
     * Decides which entity the member fields come from: the chosen source for database dimensions,
     * the fixed assistant-data detail entity for assistant data, and otherwise an empty string
     * that itemClick treats as missing.
     */
    private String getDimensionSourceNumber(){
        String code = (String)this.getModel().getValue(FIELD_DIMENSIONTYPE);
        if(FAFDimensionTypeEnum.DATABASE.eqScene(code)){
            // The _id suffix reads the stored key of the base-data field, which is used here as
            // the entity number.
            return (String)this.getModel().getValue(FIELD_DIMENSIONSOURCE + "_id");
        } else if(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)){
            return "bos_assistantdata_detail";
        }else{
            return "";
        }
    }

    private void dimensionSourceChanged(DynamicObject newValue) {
        String code = (String)this.getModel().getValue(FIELD_DIMENSIONTYPE);
        // Only database dimensions take member fields from the chosen source; for other types the
        // entry is kept, but the group type is still derived again.
        if(FAFDimensionTypeEnum.DATABASE.eq(code)){
            // A null source leaves the entry empty; otherwise the entry is rebuilt with the number
            // and name of the new entity.
            this.resetEntryEntity(newValue == null ? null : (String) newValue.getPkValue(),getDefaultRefProps());
        }
        this.setTypefieldBySource(newValue);
        this.setCtrlMustInput();
    }

    /**
     * Finds the base-data property of the source entity that matches a group-type combo item. If
     * it is the property already saved in typefield, only the caption changes, so the chosen group
     * survives. A different match, no match or a null source goes through setNewTypefield, which
     * clears the group.
     */
    private void setTypefieldBySource(DynamicObject newValue){
        if(newValue != null) {
            ItemClassTypeEdit ctrlGroupTYpe = (ItemClassTypeEdit) this.getControl(FIELD_GROUP_TYPE);
            ItemClassTypeProp itemClassTypeProp = (ItemClassTypeProp) ctrlGroupTYpe.getProperty();
            List<ValueMapItem> comboItems = itemClassTypeProp.getComboItems();
            // The first matching property in metadata order wins.
            Optional<BasedataProp> op = this.getBasedataProps((String) newValue.getPkValue(), new HashSet<>(comboItems));
            if (op.isPresent()) {
                String saveFieldName = (String) this.getModel().getValue(FIELD_TYPEFIELD);
                String selectFieldName = op.get().getName();
                if (StringUtils.equals(saveFieldName, selectFieldName)) {
                    // 找到对应的字段,设置显示名称
                    ItemClassEdit edit = (ItemClassEdit) this.getControl(FIELD_GROUP);
                    edit.setCaption(op.get().getDisplayName());
                } else {
                    setNewTypefield(op.get());
                }
            } else {
                setNewTypefield(null);
            }
        }else {
            setNewTypefield(null);
        }
    }

    /**
     * Stores the matched property name as typefield and its base entity as group type, or clears
     * both for null; the group value is always cleared because it was chosen under the previous
     * group type.
     */
    private void setNewTypefield(BasedataProp match){
        if(match != null) {
            ItemClassEdit edit = (ItemClassEdit) this.getControl(FIELD_GROUP);
            edit.setCaption(match.getDisplayName());
            this.getModel().setValue(FIELD_TYPEFIELD, match.getName());
            this.getModel().setValue(FIELD_GROUP_TYPE, match.getBaseEntityId());
        }else{
            this.getModel().setValue(FIELD_TYPEFIELD, null);
            this.getModel().setValue(FIELD_GROUP_TYPE, null);
        }
        this.getModel().setValue(FIELD_GROUP, null);
    }

    private Optional<BasedataProp> getBasedataProps(String number,HashSet<ValueMapItem> set){
        // Reads the source entity's metadata from the cache; properties that are not base-data are
        // skipped.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(number);
        return dataEntityType.getProperties().stream().filter(property -> {
            if(property instanceof BasedataProp){
                return contains(set,(BasedataProp)property);
            }
            return false;
        }).map(property -> (BasedataProp)property).findFirst();
    }

    private boolean contains(HashSet<ValueMapItem> set,BasedataProp prop){
        for(ValueMapItem item:set){
            // Both checks must hold: an item with value X and name f matches only a base-data
            // property named f that points at entity X.
            if(item.getValue().equals(prop.getBaseEntityId()) && item.getName().toString().equals(prop.getName())){
                return true;
            }
        }
        return false;
    }

    private void setCtrlMustInput(){
        // 设置分组字段显示
        String value = (String)this.getModel().getValue(FIELD_GROUP_TYPE);
        boolean notEmptyType = StringUtils.isNotEmpty(value);
        setMustInput(FIELD_GROUP, notEmptyType);
        this.getView().setVisible(notEmptyType,new String[]{FIELD_GROUP});

        // 维度来源
        String code = (String)this.getModel().getValue(FIELD_DIMENSIONTYPE);
        if(FAFDimensionTypeEnum.DATABASE.eqScene(code)){
            setMustInput(FIELD_DIMENSIONSOURCE, true);
            setMustInput(FIELD_ASSISTANTSOURCE, false);
        }else if(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(code)){
            setMustInput(FIELD_DIMENSIONSOURCE, false);
            setMustInput(FIELD_ASSISTANTSOURCE, true);
        }else{
            setMustInput(FIELD_DIMENSIONSOURCE, false);
            setMustInput(FIELD_ASSISTANTSOURCE, false);
        }
    }

    private void setMustInput(String key,boolean mustInput) {
        FieldEdit edit = (FieldEdit)this.getControl(key);
        edit.setMustInput(mustInput);
    }


    /**
     * lockCtrls:(锁定字段).<br/>
     *
     */
    private void lockCtrls() {
        // Only saved records, with an id above 0, are locked; new records keep every field
        // editable.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue > 0) {
            Boolean isDefault = (Boolean) this.getModel().getValue(IS_DEFAULT_PRESET);
            // Preset dimensions lock number, name, system and type; other saved dimensions lock
            // only the system.
            if (Boolean.TRUE.equals(isDefault)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"number", "name", "system", "dimensiontype"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"system"});
            }
            // 已被引用则锁定基础字段
            if (BaseDataRefrenceHelper.isRefrenced("pa_dimension", pkValue)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"number", "name", "system", "dimensiontype", "dimensionsource", "assistantsource"});
                // For enum dimensions that have already been used to create a model, the enum
                // entry toolbar is locked too.
                if (FAFDimensionTypeEnum.DENUMS.eq(getModel().getValue("dimensiontype"))) {
                    if (FAFDimensionHelper.dimensionAlreadyCreateModeling(pkValue)) {
                        this.getView().setEnable(Boolean.FALSE, new String[]{"advconapenums"});
                    }
                }
            }
            String systemSource = (String) this.getModel().getValue("systemsource");
            // Dimensions whose system source is BCM or EPM keep their number, type and source
            // fixed.
            if (ImportSystemSourceTypeEnum.BCM.getCode().equals(systemSource) || ImportSystemSourceTypeEnum.EPM.getCode().equals(systemSource)) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"number", "dimensiontype", "dimensionsource"});
            }
        }
    }

    /**
     * Re-enables every control that lockCtrls can disable, so the new record after save-and-new
     * starts fully editable.
     */
    private void unlockCtrls() {
        this.getView().setEnable(Boolean.TRUE,
            new String[] { "number", "name", "system", "dimensiontype", "dimensionsource", "assistantsource","advconapenums"});
    }

    private void resetEntryEntity(String entityNumber,List<String> refProps){
        // Rows are always deleted first, so a null entity or a null property list leaves the entry
        // empty.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if(entityNumber == null || refProps == null){
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit wrap the batch row creation, and the view is refreshed once after
        // endInit.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(E_FIELD_FIELDNAME);
        vs.addField(E_FIELD_FIELDNUMBER);
        vs.addField(E_FIELD_DATATYPE);
        FAFEntityMetadata metadata = new FAFEntityMetadata(entityNumber);
        // Each prop that resolves on the entity adds one row, and an unknown prop is logged and
        // skipped, so three props with one unknown give two rows.
        for(String refProp:refProps){
            FAFEntityMetadata.RefFieldProp fprop = metadata.getRefFieldProp(refProp);
            if(fprop != null){
                vs.addRow(new Object[]{fprop.getDisplayName(),fprop.getName(),fprop.getType()});
            }else{
                logger.info(entityNumber+" not get RefFieldProp" + refProp);
            }
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY,vs);
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    private void resetEntryEntityEnums(){
        // Leaves exactly one blank enum row after clearing.
        this.getModel().deleteEntryData(ENTRY_ENTITYENUMS);
        this.getModel().createNewEntryRow(ENTRY_ENTITYENUMS);
    }

    private List<String> getDefaultRefProps(){
        return Arrays.asList("number","name");
    }

    private List<String> getPeriodRefProps(){
        return Arrays.asList("number","name","year","semiannual","quarter","month","yquarter","ymonth","isadjust","hierarchical");
    }

    private List<String> getSelectValue() {
        // Field numbers of the current rows, in entry order, used to pre-check them in the picker.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        return entryEntity.stream().map(field -> field.getString(E_FIELD_FIELDNUMBER)).collect(Collectors.toList());
    }
}
