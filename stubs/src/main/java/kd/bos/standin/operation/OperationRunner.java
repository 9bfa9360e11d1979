// Stand-in for the Kingdee Cosmic platform: runs an entity operation (save, delete, ...) with the plug-ins its metadata registers.
package kd.bos.standin.operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.TreeSet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.meta.MetadataRegistry;

/**
 * The order: operation plug-ins of the metadata, onAddValidators, every validator (entities with a message drop out),
 * beforeExecuteOperationTransaction, then in one transaction beginOperationTransaction, the save or delete,
 * endOperationTransaction, and after it afterExecuteOperationTransaction. An exception of a plug-in rolls the
 * transaction back and reaches the caller.
 */
public final class OperationRunner {

    private OperationRunner() {
    }

    public static OperationResult run(String operationKey, String entityId, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        DynamicObject[] dataEntities = objects == null ? new DynamicObject[0] : objects;

        JSONObject meta = MetadataRegistry.json(entityId);
        JSONObject operation = meta == null || meta.getJSONObject("operations") == null ? null
                : meta.getJSONObject("operations").getJSONObject(operationKey);
        if (operation == null) {
            return failed(result, "实体“" + entityId + "”的元数据中没有操作“" + operationKey + "”。");
        }
        MainEntityType entityType = MetadataRegistry.entityType(entityId);
        // the operation's parameters in the metadata ("option"), unless the caller set them
        JSONObject variables = operation.getJSONObject("option");
        if (variables != null) {
            for (String name : variables.keySet()) {
                if (!operateOption.getVariables().containsKey(name)) {
                    operateOption.setVariableValue(name, variables.getString(name));
                }
            }
        }

        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        JSONArray classNames = operation.getJSONArray("plugins");
        for (int i = 0; classNames != null && i < classNames.size(); i++) {
            String className = classNames.getString(i);
            try {
                plugIns.add(instantiate(className));
            } catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
                return failed(result, "操作插件“" + className + "”无法加载：" + e);
            }
        }
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.initialize(entityType, operateOption, result);
        }

        if ("save".equals(operation.getString("type"))) {
            fillCreateDates(meta, dataEntities);
        }
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i, 0);
        }
        // Unlike the platform, which also adds its own validators from the metadata (such as
        // required fields) and first calls each plug-in's onPreparePropertys, this stub runs only
        // the validators the plug-ins add in onAddValidators.
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.onAddValidators(validatorArgs);
        }
        TreeSet<Integer> refused = new TreeSet<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setValidateContext(new ValidateContext(new ArrayList<>(), entityId, operationKey, operateOption));
            validator.setDataEntities(extended);
            try {
                validator.validate();
            } catch (KDBizException e) {
                // a validator that throws refuses the whole operation with its message
                return failed(result, e.getMessage());
            }
            for (OperateErrorInfo info : validator.getValidateResult().getAllErrorInfo()) {
                result.addErrorInfo(info);
                refused.add(info.getDataEntityIndex());
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : extended) {
            if (!refused.contains(dataEntity.getDataEntityIndex())) {
                valid.add(dataEntity);
            }
        }
        if (valid.isEmpty()) {
            return withMessage(result);
        }

        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(valid);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
            if (beforeArgs.isCancel()) {
                return failed(result, beforeArgs.getCancelMessage() != null ? beforeArgs.getCancelMessage() : "操作已取消。");
            }
        }

        DynamicObject[] toRun = beforeArgs.getDataEntities();
        String type = operation.getString("type");
        try (TXHandle tx = TX.required("operation " + entityId + "." + operationKey)) {
            try {
                BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(toRun);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.beginOperationTransaction(beginArgs);
                }
                if (beginArgs.isCancelOperation()) {
                    tx.markRollback();
                    return failed(result, "操作已取消。");
                }
                // Only the save, saveandnew and delete types write anything in this stub; any
                // other type, such as submit or audit, runs the plug-ins but changes no stored
                // data, unlike the platform's own operations, which also update the bill's status.
                if ("save".equals(type) || "saveandnew".equals(type)) {
                    SaveServiceHelper.save(toRun);
                } else if ("delete".equals(type)) {
                    Object[] pks = new Object[toRun.length];
                    for (int i = 0; i < toRun.length; i++) {
                        pks[i] = toRun[i].getPkValue();
                    }
                    DeleteServiceHelper.delete(entityType, pks);
                }
                EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(toRun);
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.endOperationTransaction(endArgs);
                }
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject dataEntity : toRun) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }

        AfterOperationArgs afterArgs = new AfterOperationArgs(toRun);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.afterExecuteOperationTransaction(afterArgs);
        }
        return withMessage(result);
    }

    /** A save fills the empty creation-date fields (a designer's CreateDateField: "createDate") with the time now. */
    private static void fillCreateDates(JSONObject meta, DynamicObject[] objects) {
        JSONObject fields = meta.getJSONObject("fields");
        if (fields == null) {
            return;
        }
        Date now = new Date();
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            if (spec instanceof JSONObject && ((JSONObject) spec).getBooleanValue("createDate")) {
                for (DynamicObject object : objects) {
                    if (object.get(key) == null) {
                        object.set(key, now);
                    }
                }
            }
        }
    }

    private static AbstractOperationServicePlugIn instantiate(String className) throws ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> type = Class.forName(className, true, loader != null ? loader : OperationRunner.class.getClassLoader());
        return (AbstractOperationServicePlugIn) type.getDeclaredConstructor().newInstance();
    }

    private static OperationResult failed(OperationResult result, String message) {
        result.addErrorInfo(new OperateErrorInfo(null, -1, message));
        return withMessage(result);
    }

    /** A failed operation's message lists all its messages. */
    private static OperationResult withMessage(OperationResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            StringJoiner joiner = new StringJoiner("\n");
            result.getAllErrorInfo().forEach(info -> joiner.add(info.getMessage()));
            result.setMessage(joiner.toString());
        }
        return result;
    }
}
