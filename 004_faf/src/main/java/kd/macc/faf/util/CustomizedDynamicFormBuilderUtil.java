/*
 * Builds, saves and removes dynamically generated form and entity metadata, together with the
 * database tables and indexes behind them. A CustomizedFormBuilderInfo is the shared state:
 * initializedNewCustomizedFormMeta either loads existing metadata for the form number or fills in
 * new form and entity metadata. SaveEntityPage then writes it through the designer save in one
 * transaction and links it to an app and unit. checkDesignerDataSaveResult reads that result map
 * to create indexes for new pages or, on failure, clean up and throw. deleteForm drops an entity's
 * tables and then deletes its form metadata through the developer portal.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.dao.FormTemplateFactory;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.devportal.util.PageBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 创建动态标准基础资料支持的 表单元数据的工具类
 */
public class CustomizedDynamicFormBuilderUtil {

    private static final Log logger = LogFactory.getLog(CustomizedDynamicFormBuilderUtil.class);

    /**
     * Keys and values shared by the result maps built in SaveEntityPage and read in
     * checkDesignerDataSaveResult and deleteForm; renaming one breaks the other side.
     */
    private static final String ISVCHECKRESULT = "isvcheckresult";
    /**
     * Name given to the metadata save transaction in SaveEntityPage.
     */
    private static final String MDL_DEVPORTALUTIL_BUILDNEWPAGE = "mdl_DevportalUtil_buildNewPage";
    private static final String SUCCESS = "success";
    private static final String ERRORS = "errors";
    private static final String MESSAGE = "message";
    private static final String FI_PA_COMMON = "fi_pa_common";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    private static final String BIZAPP = "bizapp";
    private static final String BIZUNIT = "bizunit";
    private static final String FORMID = "formid";
    private static final String FORMNAME = "formname";
    /**
     * Text searched for in save errors so that a duplicate-key failure gets the message about
     * leftover runtime metadata.
     */
    private static final String DUPLICATEENTRY = "Duplicate entry";
    private static final String FORMNUMBER = "formNumber";
    private static final String IFNEWPAGE = "ifNewPage";

    /**
     * 初始化从 CustomizedFormBuilderInfo
     *
     * @param formBuilderInfo
     * @return
     */
    public static CustomizedFormBuilderInfo initializedNewCustomizedFormMeta(CustomizedFormBuilderInfo formBuilderInfo) {
        // Both checks come before any metadata work, so invalid input fails fast with no template
        // created.
        if (formBuilderInfo == null) {
            throw new IllegalArgumentException("CustomizedFormBuilderInfo Cannot be Null!");
        }
        if (formBuilderInfo.formNumber == null || formBuilderInfo.bizAppId == null) {
            throw new IllegalArgumentException("Form Number or BizAppID is Null!");
        }
        // -->逻辑子类实例化对象
        IFormTemplate formTemplate = formBuilderInfo.formTemplate = FormTemplateFactory.createTemplate(formBuilderInfo.formModelType);
        // Set true when the number is unknown, or when it is known but loadFormModelMeta fails for
        // any reason, so an unreadable existing form is rebuilt from the template.
        boolean needCreateNewForm = false;
        // 检查标准
        if (MetadataDao.checkNumber(formBuilderInfo.formNumber)) {
            // 已存在这种编码，优先加载
            needCreateNewForm = !loadFormModelMeta(formBuilderInfo);
        } else {
            // 编码不存在，要创建新元数据。
            needCreateNewForm = true;
        }

        // 新建对象，初始化
        FormMetadata formMeta;
        EntityMetadata entityMeta;
        // In the new-form path the form, entity, root entity and ISV data all take the same key;
        // the entity id copies the form id and the root entity id copies the entity id, so the
        // three stay linked.
        if (needCreateNewForm) {
            formMeta = formBuilderInfo.formMeta = formTemplate.getFormMetadata();
            formMeta.setBizappId(formBuilderInfo.bizAppId);
            formMeta.setKey(formBuilderInfo.formNumber);
            LocaleString formDisplayName = new LocaleString(formBuilderInfo.formName);
            formMeta.setName(formDisplayName);
            formMeta.setIsv(ISVService.getISVInfo().getId());
            formMeta.setIsvSign(ISVService.getIsvSign(formBuilderInfo.formNumber));
            formMeta.setDevType("0");
            // 实例化实体对象
            entityMeta = formBuilderInfo.entityMeta = formTemplate.getEntityMetadata();
            // Only a template whose first entity item is a BaseEntity gets its number and name
            // field ids set; other templates skip this step.
            if (!entityMeta.getItems().isEmpty() && (entityMeta.getItems().get(0) instanceof BaseEntity)) {
                BaseEntity baseEntity = (BaseEntity) entityMeta.getItems().get(0);
                baseEntity.setNumberFieldId(formBuilderInfo.formNumber);
                baseEntity.setNameFieldId(formBuilderInfo.formName);
                baseEntity.setName(new LocaleString(formBuilderInfo.formName));
            }
            entityMeta.setBizappId(formBuilderInfo.bizAppId);
            entityMeta.setEnabled(true);
            entityMeta.setId(formMeta.getId());
            entityMeta.setKey(formBuilderInfo.formNumber);
            entityMeta.setName(formDisplayName);
            entityMeta.setIsv(ISVService.getISVInfo().getId());
            entityMeta.setIsvSign(ISVService.getIsvSign(formBuilderInfo.formNumber));

            MainEntity mainEntity = entityMeta.getRootEntity();
            mainEntity.setId(entityMeta.getId());
            mainEntity.setKey(formBuilderInfo.formNumber);
            // The physical table name is "t_" plus the form number, for example "abc" gives
            // "t_abc"; createTableIndexs builds the same name, so both must change together.
            mainEntity.setTableName("t_" + formBuilderInfo.formNumber);
            mainEntity.setName(formDisplayName);
            // 主实体禁止导入
            mainEntity.getBusinessControl().setEnableImport(false);
            // The route found here is also stored on formBuilderInfo.dbRoute, which
            // createTableIndexs later uses to reach the table.
            if (StringUtils.isNotEmpty(formBuilderInfo.bizAppId)) {
                DynamicObject bizapp = BusinessDataServiceHelper.loadSingle(formBuilderInfo.bizAppId, "bos_devportal_bizapp");
                // 主实体使用应用的数据库路由
                mainEntity.setdbRoute(formBuilderInfo.dbRoute = bizapp.getString("dbroute"));
            }
            // Indexes are built after all ids and keys are set and before the form is pointed at
            // its entity id.
            formMeta.createIndex();
            entityMeta.createIndex();

            formMeta.setEntityId(formMeta.getId());

        } else {
            // In the loaded path, mainEntity was filled in by loadFormModelMeta, and the route is
            // taken from it rather than from the app.
            formBuilderInfo.dbRoute = formBuilderInfo.mainEntity.getdbRoute();

            formMeta = formBuilderInfo.formMeta;

            entityMeta = formBuilderInfo.entityMeta;
        }

        // Both paths end by binding the entity metadata to the form metadata, so callers always
        // get a bound pair.
        formMeta.bindEntityMetadata(entityMeta);

        return formBuilderInfo;
    }

    /**
     * 创建
     *
     * @param formNumber    编码
     * @param formName      名称
     * @param bizAppId      应用
     * @param formModelType 准据模型FormModel的实现类的全路径
     * @return
     */
    public static CustomizedFormBuilderInfo createCustomizedFormBuilderInfo(String formNumber, String formName, String bizAppId, String formModelType) {
        // Convenience entry point that builds the info object and runs the load-or-create step in
        // one call.
        return initializedNewCustomizedFormMeta(new CustomizedFormBuilderInfo(formNumber, formName, bizAppId, formModelType));
    }

    /**
     * 如果 formNumber 对应的表单元数据已经在数据库中存在，直接加载出来，不用创建    <br>
     *
     * @param formBuilderInfo
     * @return true=>已加载到数据，False=>没有表单编码的数据
     */
    public static boolean loadFormModelMeta(CustomizedFormBuilderInfo formBuilderInfo) {
        boolean result = true;
        try {
            // The entity and the form are both read with the entity id found for the number.
            String metaid = MetadataDao.getIdByNumber(formBuilderInfo.formNumber, MetaCategory.Entity);
            formBuilderInfo.entityMeta = (EntityMetadata) (Object) MetadataDao.readMeta(metaid, MetaCategory.Entity);
            formBuilderInfo.formMeta = (FormMetadata) (Object) MetadataDao.readMeta(metaid, MetaCategory.Form);
            formBuilderInfo.mainEntity = formBuilderInfo.entityMeta.getRootEntity();
        } catch (Exception ex) {
            // Any failure in the reads gives false. Fields assigned before the failure keep their
            // values; the caller then overwrites them in the new-form path.
            result = false;
        }
        return result;
    }

    /**
     * 把字符串数组输出成字符串，可指定分割符
     *
     * @param srcArray
     * @param skipEmpty 是否忽略空对象，否则输出空字串
     * @param delimeter 分割符
     * @return
     */
    protected static String arrayToString(Object[] srcArray, boolean skipEmpty, char delimeter) {
        // Each element is written as a delimiter followed by its trimmed text, and the leading
        // delimiter is cut at the end. For example {"a", null, " b "} with skipEmpty true gives
        // ",a,b", then "a,b"; with skipEmpty false it gives "a,,b".
        var buf = new StringBuilder();
        for (Object obj : srcArray) {
            String strBuf;
            if (obj == null) {
                if (skipEmpty)
                    continue;
                else
                    strBuf = "";
            } else
                strBuf = obj.toString().trim();
            buf.append(delimeter).append(strBuf);
        }

        // If nothing was appended, because the array is empty or every element was skipped, the
        // buffer is empty and substring(1) throws; callers must supply at least one element that
        // is written.
        return buf.toString().substring(1);
    }

    /**
     * Joins with commas and skips nulls, the form used to build an index column list.
     */
    protected static String arrayToString(Object[] srcArray) {
        return arrayToString(srcArray, true, ',');
    }

    /**
     * 创建指定的表索引 <br>
     *
     * @param indexName
     * @param tableName
     * @param fields
     * @return 1=创建表索引；0=表索引已存在；-1=输入参数为空
     */
    public static int createTableIndex(String dbRouterKey, String indexName, String tableName, String... fields) {
        // Every argument is required and at least one column must be given; otherwise -1 is
        // returned and nothing is run.
        if (dbRouterKey == null || indexName == null || tableName == null || fields == null || fields.length < 1) {
            return -1;
        }
        var dbrouter = DBRoute.of(dbRouterKey);
        // The existence check makes repeated calls harmless: a second call for the same index name
        // returns 0 without executing SQL.
        if (!DB.exitsIndex(dbrouter, tableName, indexName)) {
            // For example index "idx_a" on "t_abc" with columns "fa","fb" runs "create index idx_a
            // on t_abc (fa,fb);".
            DB.execute(dbrouter, String.format("create index %s on %s (%s);", indexName, tableName, arrayToString(fields)));
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 保存表单元数据，并保存表单和功能分组的关联关系。
     *
     * @param formBuilderInfo
     * @param ifNewPage
     * @return
     */
    public static Map<String, Object> SaveEntityPage(CustomizedFormBuilderInfo formBuilderInfo, Boolean ifNewPage) {
        Map<String, Object> message = new HashMap<>();
        String formId = null;
        // 校验元数据编码和名称
        if (Boolean.TRUE.equals(ifNewPage)) {
            StringBuilder errorMsg = PageBuilder.validateNameAndNumber(formBuilderInfo.formNumber, new LocaleString(formBuilderInfo.formName), false);
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(errorMsg.toString())) {
                message.put(ISVCHECKRESULT, Boolean.FALSE);
                message.put(MESSAGE, errorMsg.toString());
                return message;
            }
        }

        try (TXHandle tx = TX.required(MDL_DEVPORTALUTIL_BUILDNEWPAGE)) {
            try {
                // The designer data map is built with the zh_CN locale. The save runs inside the
                // transaction opened above, so a rollback mark below undoes it along with the link
                // record.
                Map<String, Object> save = new DesignerData().save(formBuilderInfo.buildFormDesignerDataMap("zh_CN"));
                // A failure is recognised only when success is present and not TRUE and an errors
                // list exists; only the first error's text is returned.
                if (save.get(SUCCESS) != null && !Boolean.TRUE.equals(save.get(SUCCESS)) && save.get(ERRORS) != null) {
                    message.put(SUCCESS, Boolean.FALSE);
                    ArrayList errInfos = (ArrayList) save.get(ERRORS);
                    message.put(MESSAGE, ((ErrorInfo) errInfos.get(0)).getError());
                    return message;
                }
                // formId is assigned only after a successful save, so error messages built in the
                // catch blocks for earlier failures show a null id.
                formId = formBuilderInfo.getFormMeta().getId();
                AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("保存", "CustomizedDynamicFormBuilderUtil_0", "macc-faf-common", new Object[0]), ResManager.loadKDString("保存动态创建元数据", "CustomizedDynamicFormBuilderUtil_1", "macc-faf-common", new Object[0]));
                // 添加关联关系
                DynamicObject dObject;
                // A new page gets a fresh link record, while an existing page reuses the record
                // found by form id; if none is found, the link step is skipped without error.
                if (Boolean.TRUE.equals(ifNewPage)) {
                    dObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
                } else {
                    QFilter filter = new QFilter("form", "=", formId);
                    dObject = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_UNITRELFORM, filter.toArray());
                }
                if (dObject != null) {
                    dObject.set(BIZAPP, formBuilderInfo.getBizAppId());
                    dObject.set(BIZUNIT, formBuilderInfo.getBizUnitId());
                    dObject.set("form", formId);
                    SaveServiceHelper.save(new DynamicObject[]{dObject});
                    AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("保存", "CustomizedDynamicFormBuilderUtil_0", "macc-faf-common", new Object[0]), ResManager.loadKDString("保存表单和功能分组的关联关系", "CustomizedDynamicFormBuilderUtil_2", "macc-faf-common", new Object[0]));
                }

                message.put(FORMID, formId);
                message.put(FORMNAME, formBuilderInfo.getFormName());
                message.put(SUCCESS, Boolean.TRUE);
                message.put(MESSAGE, ResManager.loadKDString("创建成功。", "CustomizedDynamicFormBuilderUtil_3", "macc-faf-common", new Object[0]));
            } catch (NullPointerException exception) {
                logger.error(exception);
                // Marking rollback before returning undoes the designer save and any link record
                // written in this transaction.
                tx.markRollback();
                message.put(SUCCESS, Boolean.FALSE);
                String msg = ExceptionUtils.getStackTrace(exception);
                if (msg.contains(DUPLICATEENTRY)) {
                    msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s", "CustomizedDynamicFormBuilderUtil_4", "macc-faf-common", new Object[0]), formId, msg);
                }
                message.put(MESSAGE, msg);
                return message;
            } catch (Exception ex) {
                logger.error(ex);
                tx.markRollback();
                message.put(SUCCESS, Boolean.FALSE);
                String msg = ExceptionUtils.getStackTrace(ex);
                if (ex.getMessage() != null && ex.getMessage().contains(DUPLICATEENTRY)) {
                    msg = String.format(ResManager.loadKDString("该表单编码【%1$s】在运行期表中存在垃圾元数据，请先手动清除。详情：%2$s", "CustomizedDynamicFormBuilderUtil_4", "macc-faf-common", new Object[0]), formId, msg);
                }
                message.put(MESSAGE, msg);
                return message;
            }
        }
        // Only the success path adds formNumber and ifNewPage; checkDesignerDataSaveResult needs
        // ifNewPage to decide whether to create indexes.
        message.put(FORMNUMBER, formBuilderInfo.getFormNumber());
        message.put(IFNEWPAGE, ifNewPage);
        return message;
    }

    /**
     * 根据表单设计器保存结果Map创建表索引。
     * @param formBuilderInfo
     * @return
     */
    public static ErrorInfo createTableIndexs(CustomizedFormBuilderInfo formBuilderInfo) {
        // A null or empty index map means there is nothing to create, and null is returned just as
        // it is on success.
        if (null == formBuilderInfo.getTableIndexMap() || formBuilderInfo.getTableIndexMap().isEmpty()) return null;

        try {
            String tableName = "t_" + formBuilderInfo.getFormNumber();
            String[] splits;
            // Each entry maps an index name to a comma-separated column list, for example "idx_a"
            // -> "fa,fb" gives columns fa and fb on table t_<formNumber>.
            for (var en : formBuilderInfo.getTableIndexMap().entrySet()) {
                String value = en.getValue();
                // The value is split before the emptiness check, so a null value throws here and
                // is reported through the catch as an ErrorInfo.
                splits = value.split(",");
                if (StringUtils.isEmpty(en.getValue())) continue;
                createTableIndex(formBuilderInfo.dbRoute, en.getKey(), tableName, splits);
            }
        } catch (Exception e) {
            // The first failure stops the loop; indexes already created remain, and the error
            // comes back as an ErrorInfo instead of being thrown.
            logger.error(e.getMessage(), e);
            return new ErrorInfo(String.format(ResManager.loadKDString("创建索引失败: %s", "CustomizedDynamicFormBuilderUtil_5", "macc-faf-common", new Object[0]), e.getMessage()));
        }
        return null;
    }

    /**
     * 检查 DesignerData.Save 返回结果的状态，为空返回false。
     * 保存失败且 throwException 为 true 时抛出异常。
     * @param builderInfo
     * @param saveResult
     * @param throwException
     *
     * @return
     */
    public static boolean checkDesignerDataSaveResult(CustomizedFormBuilderInfo builderInfo, Map<String, Object> saveResult, boolean throwException) {
        // Missing keys count as false, so a map without success is a failure and a map without
        // ifNewPage never triggers index creation.
        boolean saveStatus = (boolean)saveResult.getOrDefault(SUCCESS, false);
        boolean ifNewPage = (boolean)saveResult.getOrDefault(IFNEWPAGE, false);
        // Indexes are built only for a successful save of a new page, and only when builder info
        // is supplied; an index failure replaces the message but leaves the returned status true.
        if(saveStatus && ifNewPage && builderInfo != null) {
            // 创建索引
            var indexError = createTableIndexs(builderInfo);
            if (indexError != null) saveResult.put(MESSAGE, indexError.getError());
        } else if (!saveStatus) {
            // A failed result must carry a message, because its toString is taken without a null
            // check.
            String errInfos = saveResult.get(MESSAGE).toString();
            if (StringUtils.isNotEmpty(errInfos) && throwException) {
                // Cleanup runs only when throwing is requested and the map holds a non-empty
                // formNumber; the form id for that number is looked up in the metadata database
                // and the form is deleted.
                if (saveResult.get(FORMNUMBER) != null && StringUtils.isNotEmpty(saveResult.get(FORMNUMBER).toString())){
                    String sql = "SELECT FID FROM T_META_FORMDESIGN WHERE FNUMBER = ?";
                    SqlParameter[] params = new SqlParameter[1];
                    params[0] = new SqlParameter(":FNUMBER", 12, saveResult.get(FORMNUMBER));
                    try{
                        List<String> formPKs = DB.query(DBRoute.meta, sql, params, rs -> {
                            List<String> list = new ArrayList<>(1);
                            while (rs.next()) {
                                list.add(rs.getString(1));
                            }
                            return list;
                        });
                        // Only the first matching form id is deleted.
                        if (formPKs != null && !formPKs.isEmpty()) {
                            deleteForm(formPKs.get(0), builderInfo.getBizUnitId(), builderInfo.getBizAppId());
                        }
                    }catch (Exception e){

                    }

                }

                // The exception is thrown whether or not the cleanup above worked, because any
                // cleanup failure is caught and ignored.
                throw new KDException(new ErrorCode("checkDesignerDataSaveResult", errInfos), errInfos);
            }
        }

        return saveStatus;
    }

    /**
     * With no builder info and throwing disabled, this only reports the success flag: no indexes
     * are created and nothing is thrown.
     */
    public static boolean checkDesignerDataSaveResult(Map<String, Object> saveResult) {
        return checkDesignerDataSaveResult(null, saveResult, false);
    }

    /**
     * 设置FieldAp属性
     * @param fieldAp
     * @param field
     * @param panelid
     * @param index
     */
    public static void setFieldAp(FieldAp fieldAp, AbstractElement field, String panelid, int index) {
        // Applies the default lock settings first, then the display order.
        setFieldAp(fieldAp, field, panelid);
        fieldAp.setIndex(index);
    }

    /**
     * 设置FieldAp属性
     * @param fieldAp
     * @param field
     * @param panelid
     * @param lockConfigString
     */
    public static void setFieldAp(FieldAp fieldAp, AbstractElement field, String panelid, String lockConfigString) {
        // The layout item takes the field's id as both its own id and its field id, so each field
        // has exactly one layout item here; field must be a Field or the cast below fails.
        fieldAp.setId(field.getId());
        fieldAp.setFieldId(field.getId());
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
        fieldAp.setField((Field) field);
        fieldAp.setParentId(panelid);
        fieldAp.setLock(lockConfigString);
    }

    /**
     * 设置FieldAp属性
     * @param fieldAp
     * @param field
     * @param panelid
     */
    public static void setFieldAp(FieldAp fieldAp, AbstractElement field, String panelid) {
        // Default lock setting used when no lock string is passed.
        setFieldAp(fieldAp, field, panelid, "submit,audit,edit");
    }

    /**
     * 创建基础资料或辅助资料字段，并同步创建实体字段元数据和表单字段元数据
     *
     * @param fieldTypeClass 要创建的引用字段类型
     * @param fieldNumber    字段编码
     * @param fieldName      字段名称
     * @param basePropEntityName    引用字段的基础资料的实体编码
     * @param parentId       字段所属实体的ID
     * @param entityMeta     字段所属单据的元数据
     * @param basePanelId    字段所属单据的基础面板ID
     * @param fieldIndex     字段顺序号
     * @param assistTypeId   辅助资料类型ID，用于创建辅助资料字段
     * @param refProps       其它需要显示的字段，用于创建基础资料字段
     * @return
     */
    public static FieldAp createBasePropFields(Class<? extends Field> fieldTypeClass, String fieldNumber, String fieldName, String basePropEntityName, String parentId, EntityMetadata entityMeta, String basePanelId, int fieldIndex, String assistTypeId, List<RefProp> refProps) {
        Field field;
        try {
            // A class that cannot be instantiated by its no-argument constructor gives null and
            // not an exception, so callers must check the result.
            field = fieldTypeClass.newInstance();
        } catch (Exception ex) {
            return null;
        }
        // Null is allowed only when the class is DecimalField or a type DecimalField extends; for
        // those the precision is set to 38.
        field.setEnableNull(fieldTypeClass.isAssignableFrom(DecimalField.class));
        if (fieldTypeClass.isAssignableFrom(DecimalField.class)) {
            ((DecimalField) field).setPrecision(38);
        }
        field.setId(Uuid8.generateShortUuid());
        field.setKey(fieldNumber);
        // The column name is "f" plus the field number, for example "amt" gives column "famt".
        field.setFieldName("f" + fieldNumber);
        field.setName(new LocaleString(fieldName));
        field.setParentId(parentId);
        field.setEntityMetadata(entityMeta);
        //设置字段必录
        field.setMustInput(true);
        // Reference setup needs a referenced entity name and compares classes exactly, so
        // subclasses of BasedataField or AssistantField get no reference settings. An assistant
        // field also needs a non-empty type id.
        if (StringUtils.isNotEmpty(basePropEntityName)) {
            if (BasedataField.class.equals(fieldTypeClass)) {
                BasedataField basedataField = (BasedataField) field;
                basedataField.setDisplayProp(basePropEntityName);
                // The base entity id is looked up from the entity number given as
                // basePropEntityName, which also serves as the display property.
                basedataField.setBaseEntityId(MetadataDao.getIdByNumber(basePropEntityName, MetaCategory.Entity));
                if (refProps != null)
                    basedataField.getRefProps().addAll(refProps);
            } else if (AssistantField.class.equals(fieldTypeClass) && StringUtils.isNotEmpty(assistTypeId)) {
                ((AssistantField) field).setDisplayProp(basePropEntityName);
                ((AssistantField) field).setAsstTypeId(assistTypeId);
            }
        }
        // The field is added to the entity metadata, but the returned layout item is not placed on
        // any form here.
        entityMeta.getItems().add(field);
        FieldAp filedAp = new FieldAp();
        setFieldAp(filedAp, field, basePanelId, fieldIndex);
        return filedAp;
    }

    /**
     * 获取【表单编码】的资料属性集合，无调试日志
     * @param entityNumber
     * @param includePropNames 提取的字段编码集合，如果为空则不搜索属性编码
     * @param lowcase 如果为True，将属性编码都转化成小写
     * @param includePropDataTypes 提取的字段类型集合，如果为空则不搜索字段类型
     * @return 实体中符合筛选条件的属性编码
     */
    public static Set<String> getEntityProperties(String entityNumber, Set<String> includePropNames, boolean lowcase, Class... includePropDataTypes ) {
        Set<String> resultList = new LinkedHashSet<>();
        Set<Class> dataTypeFilter = new HashSet<>();
        // A null varargs array is treated like an empty one, meaning no type filter.
        if(includePropDataTypes != null) {
            dataTypeFilter.addAll(Arrays.asList(includePropDataTypes));
        }

        boolean needPropNameFilter = (includePropNames != null && !includePropNames.isEmpty());
        boolean needPropDataTypeFilter = !dataTypeFilter.isEmpty();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Properties are visited in entity order, and the LinkedHashSet keeps that order; names
        // that differ only in case collapse into one entry when lowercasing.
        for(IDataEntityProperty prop : entityType.getProperties()){
            var propNumber = prop.getName();
            boolean needAdd = false;
            // With no filters every property is returned. Otherwise a property must pass the type
            // filter (exact property type match) and then the name filter.
            if (!needPropNameFilter && !needPropDataTypeFilter) {
                needAdd = true;
            } else {
                needAdd = (!needPropDataTypeFilter) || dataTypeFilter.contains(prop.getPropertyType());
                if (needAdd) {
                    // Names are matched before lowercasing, so a filter entry "number" does not
                    // match a property named "Number".
                    needAdd = (!needPropNameFilter) || includePropNames.contains(propNumber);
                }
            }

            if (needAdd){
                resultList.add(lowcase ? propNumber.toLowerCase() : propNumber);
            }
        }

        return resultList;
    }

    /**
     * 获取【表单编码】的资料属性集合，无调试日志
     * @param entityNumber
     * @param includePropNames 提取的字段编码集合，如果为空则不搜索属性编码
     * @param includePropDataTypes 提取的字段类型集合，如果为空则不搜索字段类型
     * @return 实体中符合筛选条件的属性编码（小写）
     */
    public static Set<String> getEntityProperties(String entityNumber, Set<String> includePropNames, Class... includePropDataTypes ) {
        // Defaults to lowercased names.
        return getEntityProperties(entityNumber, includePropNames, true, includePropDataTypes);
    }

    /**
     * 根据表编码 targetEntityNumber 删除表，并删除表单元数据
     * @param targetEntityNumber
     */
    public static void deleteForm(String targetEntityNumber, boolean dropR3) {
        // A null entity type skips the table drops below, but the form metadata is still deleted.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(targetEntityNumber);

        // 先查出表单数据
        String sql = "SELECT FID FROM T_META_FORMDESIGN WHERE FNUMBER = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FNUMBER", 12, targetEntityNumber);
        List<String> formPKs	;
        try{
            // Form ids are read before any table is dropped; a query failure is logged and
            // rethrown, so nothing is dropped.
            formPKs = DB.query(DBRoute.meta, sql, params, rs -> {
                List<String> list = new ArrayList<>(1);
                while (rs.next()) {
                    list.add(rs.getString(1));
                }
                return list;
            });
        }catch (Exception e){
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            logger.error(msg + "\n" + e.getMessage());
            throw new KDException(e, BosErrorCode.sQL, msg);
        }

        if (entityType != null){
            try{
                // The "_r3" table is probed with a select first; only if the probe succeeds is it
                // dropped, so a missing table is skipped quietly.
                if (dropR3){
                    boolean dropResult = true;
                    try{
                        dropResult = DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("select 1 from %s_r3;", entityType.getAlias()));
                    }catch (Exception e){
                        dropResult = false;
                    }
                    if (dropResult) {
                        dropResult = !DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("drop table %s_r3;", entityType.getAlias()));
                        logger.info(String.format("drop table %s_r3; Result = %s",  entityType.getAlias(), dropResult));
                    }
                }

                // The main table is dropped on every call for a known entity; any failure is
                // logged and rethrown, so the form metadata is not deleted when a drop fails.
                boolean dropResult = !DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("drop table %s;", entityType.getAlias()));
                logger.info(String.format("drop table %s; Result = %s",  entityType.getAlias(), dropResult));
            }catch(Throwable ex){
                logger.error(ex.getMessage(), ex);
                throw  ex;
            }
        }

        if (formPKs != null && !formPKs.isEmpty()) {
            // The unit and app ids given to the page deletion are fixed values chosen by whether
            // the entity belongs to the "faf" app; only the first form id found is deleted.
            if(entityType != null && "faf".equals(entityType.getAppId())){
                deleteForm(formPKs.get(0), "2XF5B1YXIBCY", "2UK0B8T0A=WJ");
            }else{
                deleteForm(formPKs.get(0), "2A=FHWYEOC9I", "RPHRHCNZ0Z2");
            }
        }
    }

    //根据formid删除表单数据
    public static void deleteForm(String formId, String unitId, String appId ) {
        // Deletes the page through the developer portal with fixed page type and form metadata
        // entity arguments.
        Map<String, Object> result = DevportalUtil.deletePage(
                            formId,
                            unitId,
                            Boolean.FALSE,
                            appId,
                            "0",
                "PAGE_TYPE",
                            "bos_formmeta");
        // An error needs a message plus a missing or false success flag; a null result or a result
        // without a message is treated as success.
        if (result != null
                && result.get(MESSAGE) != null
                && (result.get(SUCCESS) == null || !(boolean) result.get(SUCCESS))) {
            // Any rebuildruntimemeta value is appended to both the log line and the thrown
            // message.
            logger.error("deleteForm：" + result.get(MESSAGE) + (result.get("rebuildruntimemeta") != null ? ",rebuildruntimemeta:" + result.get("rebuildruntimemeta").toString() : ""));
            throw new KDBizException(result.get(MESSAGE).toString() + (result.get("rebuildruntimemeta") != null ? ",rebuildruntimemeta:" + result.get("rebuildruntimemeta").toString() : ""));
        }
    }
}
