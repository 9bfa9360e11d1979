/*
 * Checks each dimension record before it is saved. When a saved record (positive id) is already
 * referenced, the stored copy is loaded and compared with the edited one. The fixed header fields
 * must match, display-field rows may only be added for the base-data and assistant-data types, and
 * the enum rows must stay unchanged once modeling exists for the dimension. Every record then goes
 * through the general checks: source has a "name" property, number differs from the system's
 * measures, group is set with typefield, and the required entries are filled. Each failure adds an
 * error message; only the referenced-record checks return early.
 */
package kd.macc.faf.system.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.RequiredValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 *分析维度保存校验器
 */
public class FAFDimensionSaveValidator extends AbstractValidator {

    /**
     * Errors are collected on each entity through addErrorMessage rather than thrown, so one bad
     * record does not stop the others being checked.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            this.validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        // 编辑时，若分析维度已被引用，不允许修改
        DynamicObject newEntity = dataEntity.getDataEntity();
        Long pkvalue = (Long) dataEntity.getBillPkId();
        // Only a positive id can be looked up for references, so a record whose id is still 0
        // skips straight to the general checks below.
        if (pkvalue > 0 && BaseDataRefrenceHelper.isRefrenced(this.getEntityKey(), pkvalue)) {
            // The stored copy is loaded with the same entity type so both objects expose the same
            // properties for the comparisons that follow.
            DynamicObject oldEntity =
                BusinessDataServiceHelper.loadSingle(pkvalue, dataEntity.getDataEntity().getDynamicObjectType());
            // 固定的字段不能修改
            boolean valid = this.valid(oldEntity, newEntity);
            // Returning here gives at most one reference error per record and skips the general
            // checks, which only run once the fixed fields are intact.
            if (!valid) {
                this.addErrorMessage(dataEntity, "\u7ef4\u5ea6\u5df2\u88ab\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u57fa\u672c\u4fe1\u606f\u3002");
                return;
            }
            // The stored type decides which entry rule applies; since dimensiontype is one of the
            // fixed fields, reaching this point means old and new types are equal.
            String oldDimensionType = oldEntity.getString("dimensiontype");
            if (FAFDimensionTypeEnum.DATABASE.eqScene(oldDimensionType) ||
                FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(oldDimensionType)) {
                // 分析模型显示字段只能新增，不能删除
                DynamicObjectCollection oldentry = oldEntity.getDynamicObjectCollection("dimensionentryentity");
                DynamicObjectCollection entry = newEntity.getDynamicObjectCollection("dimensionentryentity");
                // Uses the collection overload of valid, which allows appended rows but rejects
                // removed ones.
                boolean validentry = this.valid(oldentry, entry);
                if (!validentry) {
                    this.addErrorMessage(dataEntity, "\u5f53\u524d\u7ef4\u5ea6\u5df2\u88ab\u5f15\u7528\uff0c\u5206\u6790\u6a21\u578b\u663e\u793a\u5b57\u6bb5\u5141\u8bb8\u65b0\u589e\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002");
                    return;
                }
            } else if (FAFDimensionTypeEnum.DENUMS.eqScene(oldDimensionType)) {
                // 是否已创建建模
                if (FAFDimensionHelper.dimensionAlreadyCreateModeling(pkvalue)) {
                    // 维度被分析模型引用，并创建了建模，枚举值列表不允许修改
                    DynamicObjectCollection oldentry = oldEntity.getDynamicObjectCollection("entryentityenums");
                    DynamicObjectCollection entry = newEntity.getDynamicObjectCollection("entryentityenums");
                    // Any difference at all counts here, including reordering, because isChange
                    // compares rows by position.
                    if (isChange(oldentry, entry)) {
                        this.addErrorMessage(dataEntity, "\u7ef4\u5ea6\u5df2\u88ab\u5206\u6790\u6a21\u578b\u5f15\u7528\u5e76\u521b\u5efa\u6570\u636e\u8868\uff0c\u201c\u679a\u4e3e\u503c\u9009\u9879\u8868\u201d\u4e0d\u5141\u8bb8\u4fee\u6539\u3002");
                        return;
                    }
                }
            }
        }
        // 基础资料维度需判断数据来源是否有name属性
        String dimensionType = (String)dataEntity.getValue("dimensiontype");
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)) {
            DynamicObject baseData = (DynamicObject)dataEntity.getValue("dimensionsource");
            // nameField is true when the check must fail: when no source is chosen, or when the
            // entity type named by the source's "id" has no property called "name".
            boolean nameField = baseData == null || EntityMetadataCache.getDataEntityType(baseData.getString("id"))
                .getProperties().stream().map(IMetadata::getName)
                .noneMatch(propName -> "name".equals(propName));
            if (nameField) {
                this.addErrorMessage(dataEntity, "\u56e0\u8be5\u57fa\u7840\u8d44\u6599\u6ca1\u6709name\u5c5e\u6027\uff0c\u6682\u4e0d\u652f\u6301\u914d\u7f6e\u5bf9\u5e94\u7684\u7ef4\u5ea6\u3002");
            }
        }
        // 编码与该体系下的度量编码重复，校验不通过
        Object dimensionNumber = dataEntity.getValue("number");
        DynamicObject system = (DynamicObject)dataEntity.getValue("system");
        // The lookup is limited to the dimension's own system, so the same number under another
        // system is not a clash.
        QFilter qFilter = new QFilter("number", "=", dimensionNumber);
        qFilter.and("system", "=", system.getPkValue());
        boolean numberExists = QueryServiceHelper.exists("pa_measure", new QFilter[] {qFilter});
        if (numberExists) {
            String message = "\u7f16\u7801\u4e0e\u8be5\u4f53\u7cfb\u4e0b\u7684\u5ea6\u91cf\u7f16\u7801\u91cd\u590d\uff0c\u8bf7\u91cd\u65b0\u586b\u5199\u3002";
            this.addErrorMessage(dataEntity, message);
        }

        // 填写了“typefield”时，“字段值”不能为空
        String value = (String)dataEntity.getValue("typefield");
        if (StringUtils.isNotEmpty(value)) {
            Long group = (Long)dataEntity.getValue("group_id");
            // A null or 0 group id both count as not filled.
            if (null == group || group.longValue() == 0L) {
                this.addErrorMessage(dataEntity, "\u201c\u5b57\u6bb5\u503c\u201d\u4e0d\u80fd\u7a7a\u3002");
            }
        }
        // 分析模型显示字段及枚举值分录必填校验
        if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType)
            || FAFDimensionTypeEnum.ASSISTANTDATA.eqScene(dimensionType)) {
            DynamicObjectCollection entryEntity =
                dataEntity.getDataEntity().getDynamicObjectCollection("dimensionentryentity");
            // An empty display-field entry fails for both types, whether or not the record is
            // referenced.
            if (entryEntity.isEmpty()) {
                this.addErrorMessage(dataEntity, "\u8bf7\u586b\u5199\u201c\u5206\u6790\u6a21\u578b\u663e\u793a\u5b57\u6bb5\u201d\u3002");
            }
        } else if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensionType)) {
            // For the enum type the platform RequiredValidator is run on just this entity. It gets
            // a fresh "save" context with empty validation metadata, so only the required-entry
            // rule of entryentityenums is applied.
            EntryProp property = (EntryProp)newEntity.getDynamicObjectType().getProperty("entryentityenums");
            RequiredValidator validator =
                new RequiredValidator(property, property.getName(), property.getDisplayName().toString(),
                    property.getValueComparator());
            List<Map<String, Object>> validationMeta = new ArrayList<>();
            ValidateContext validateContext =
                new ValidateContext(validationMeta, newEntity.getDataEntityType().getName(), "save", null);
            validator.setValidateContext(validateContext);
            validator.setDataEntities(new ExtendedDataEntity[] {dataEntity});
            validator.validate();
            ValidateResult validateResult = validator.getValidateResult();
            // Each error the inner validator found is copied onto this validator's result for the
            // same entity.
            for (OperateErrorInfo info : validateResult.getAllErrorInfo()) {
                this.addErrorMessage(dataEntity, info.getMessage());
            }
        }

    }

    /**
     * 维度被引用后不允许修改的字段
     */
    private static final Set<String> fields = new HashSet<>();
    static {
        // Filled once at class load; valid compares lower-cased property names against these
        // entries, so they must stay lower case.
        fields.add("number");
        fields.add("name");
        fields.add("system");
        fields.add("dimensiontype");
        fields.add("isdefault");
        fields.add("dimensionsource");
        fields.add("assistantsource");
        fields.add("typefield");
        fields.add("grouptype");
        fields.add("group");
    }

    /**
     * Walks the properties of the stored copy and compares only those named in fields that are not
     * entries, returning false at the first difference. For example, an old number "D01" and a new
     * number "D02" fail, while an old null and a new "" pass through myEquals.
     */
    private boolean valid(DynamicObject oldDyn, DynamicObject dyn) {
        DataEntityPropertyCollection properties = oldDyn.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (fields.contains(property.getName().toLowerCase()) && !(property instanceof EntryProp)) {
                boolean equals;
                // Multi-language text is compared through getString on the property rather than
                // through the raw stored value.
                if (property instanceof MuliLangTextProp) {
                    equals = Objects.equals(oldDyn.getString(property), dyn.getString(property));
                } else {
                    equals = this.myEquals(oldDyn.get(property), dyn.get(property));
                }
                if (!equals) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 比较值是否相等，空字符串与null视为相等
     */
    private boolean myEquals(Object oldValue, Object newValue) {
        // Example: old "" with new null gives true, old null with new "x" gives false, and old "x"
        // with new "" falls to Objects.equals and gives false.
        if ("".equals(oldValue) || oldValue == null) {
            return "".equals(newValue) || newValue == null;
        }
        return Objects.equals(oldValue, newValue);
    }

    /**
     * 新版本数量只能新增，不能删除，按属性编码比较
     */
    private boolean valid(DynamicObjectCollection oldcoll, DynamicObjectCollection ncoll) {
        // Rows may be added but not removed: fewer rows, any row the collection tracks as deleted,
        // or a missing fieldnumber all fail. Example: old {a,b} with new {a,c,b} passes, and new
        // {a,c} fails because b is missing.
        if (oldcoll.size() > ncoll.size()) {
            return false;
        }
        // Catches a delete that was balanced by an insert, where the row count alone would not
        // drop.
        if (ncoll.getDeleteRows().size() > 0) {
            return false;
        }
        Set<String> collect =
            ncoll.stream().map(dynamicObject -> dynamicObject.getString("fieldnumber")).collect(Collectors.toSet());
        for (DynamicObject o : oldcoll) {
            if (!collect.contains(o.getString("fieldnumber"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 分录是否有变化
     */
    private boolean isChange(DynamicObjectCollection oldcoll, DynamicObjectCollection ncoll) {
        // 数量不一致
        if (oldcoll.size() != ncoll.size()) {
            // Any change in row count is a change, whether rows were added or removed.
            return true;
        }
        // 操作中有删除行或者新增行
        if (ncoll.getInsertRows().size() > 0 || ncoll.getDeleteRows().size() > 0) {
            // Tracked inserted or deleted rows count as a change even if the final count is
            // unchanged.
            return true;
        }
        // Every property of the entry type is compared, taken from the stored collection's row
        // type.
        DataEntityPropertyCollection properties = oldcoll.getDynamicObjectType().getProperties();
        // 比较值是否相等
        for (int i = 0; i < oldcoll.size(); i++) {
            DynamicObject oldRow = oldcoll.get(i);
            DynamicObject newRow = ncoll.get(i);
            for (IDataEntityProperty property : properties) {
                // Rows are paired by index, so two rows swapped with equal values still differ and
                // report a change.
                if (!Objects.equals(oldRow.get(property), newRow.get(property))) {
                    return true;
                }
            }
        }
        return false;
    }
}
