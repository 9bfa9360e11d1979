/*
 * Collects string keys for several pages: mapping entries, field selection, model preview and
 * table creation, data sync task status and schemes, manual fetching, model entry, and dimension
 * import. The class declares only public static final String constants and has no state or
 * behaviour. These values are compile-time constants that the compiler inlines into callers, so a
 * changed value reaches a caller only after that caller is recompiled. Some values are dotted
 * paths rather than single keys, and several different names hold the same string, so read each
 * constant by its value and not by its name.
 */
package kd.macc.faf.constant;

public class FAFUIConstants {

    public static final String FIELD_MODEL = "model";
    /**
     * Same value as FAFShareRuleConstants.ANALYSIS_MODEL; FIELD_ANALYSIS_MODEL further down holds
     * the underscored "analysis_model", and the two cannot replace each other.
     */
    public static final String FIELD_ANALYSISMODEL = "analysismodel";
    public static final String FIELD_BIZAPP = "bizapp";
    /**
     * KEY_DATASOURCE in the sync scheme section holds the same "datasource" value.
     */
    public static final String FIELD_DATASOURCE = "datasource";


    public static final String ENTRY_DIMENSIONMAP = "dimensionmapentry";
    public static final String ENTRY_MEASUREMAP = "measuremapentry";

    /**
     * Same value as DIMENSION near the end of the class.
     */
    public static final String FIELD_DIMENSION = "dimension";
    public static final String FIELD_DIMENSIONFIELD = "dimensionfield";
    public static final String FIELD_DIMENSIONFIELD_NAME = "dimensionfieldname";
    public static final String FIELD_MAPPINGRELATIONSHIP = "mappingrelationship";
    public static final String FIELD_MEASUREFIELD = "measurefield";

    public static final String FIELD_DIMDEFAULTVALUE = "dimdefaultvalue";
    public static final String FIELD_DIMDEFAULTVALUENAME = "dimdefaultvaluename";
    public static final String FIELD_MEASUREDEFAULTVALUE = "measuredefaultvalue";
    public static final String FIELD_CONDITIONDESC = "conditiondesc";
    public static final String FIELD_CONDITION = "condition_tag";


    public static final String FIELD_SELECTTYPE = "selecttype";
    public static final String FIELD_DIMENSION_SELECTTYPE = "dimensionselecttype";

    public static final String FIELD_DIM_MEASUREFIELD = "dimmeasurefield";

    /**
     * These underscored values contain no dot, so each is a single key and not a path.
     */
    public static final String FIELD_DATASOURCE_TYPE = "datasource_type";
    public static final String FIELD_ENTITY_NUMBER = "entity_number";

    public static final String KEY_FILTERGRID = "filtergridap";
    public static final String FIELD_MODULERANGE = "modulerange";
    public static final String FIELD_DIM_ADVCONTOOL = "dim_advcontool";
    public static final String FIELD_MEASURE_ADVCONTOOL ="measure_advcontool";
    public static final String FIELD_FIELD_NAME = "field_name";
    public static final String FIELD_MEASURE_FIELDNAME = "measure_fieldname";
    public static final String FIELD_DIM_MULBASE = "dim_mulbase";
    public static final String FIELD_MEASURE_MULBASE = "measure_mulbase";
    public static final String BUTTON_ADD_DIM = "add_dim";
    public static final String BUTTON_ADD_MEASURE = "add_measure";
    public static final String FIELD_DIMENSION_ENTRY = "dimension_entry";
    public static final String FIELD_MEASURE_ENTRY = "measure_entry";
    public static final String FIELD_FIELD_NUMBER_TAG = "field_number_tag";
    public static final String FIELD_MEASURE_FIELDNUMBER = "measure_fieldnumber";
    public static final String CALLBACK_DIM_FIELDSELECT_POPUP = "dim_fieldselect_popup_callback";
    public static final String PARAM_HAD_SELECTFIELD = "had_selectField";
    public static final String PARAM_AVAILABLE_FIELD = "param_available_field";


    public static final String BUTTON_PREVIEW_MODEL = "preview_model";
    public static final String BUTTON_CREATE_TABLE = "create_table";
    public static final String BUTTON_DROP_TABLE = "drop_table";
    public static final String BUTTON_VIEWDATA = "viewdata";
    public static final String KEY_TABLENUMBER = "tablenumber";
    public static final String KEY_TABLENAME = "tablename";

    /**
     * Same value as FAFShareRuleConstants.RECEIVE_MEASURE.
     */
    public static final String FIELD_MEASURE = "measure";
    /**
     * Underscored, so it differs from FAFShareRuleConstants.ANALYSIS_SYSTEM, which is
     * "analysissystem".
     */
    public static final String FIELD_ANALYSIS_SYSTEM = "analysis_system";

    public static final String CALLBACK_CREATE_TABLE = "callback_create_table";


    /**
     * Mixed case "analysisModel_id", which differs from ANALYSIS_MODEL_ID's dotted
     * "analysis_model.id"; key comparison is case sensitive.
     */
    public static final String KEY_ANALYSISMODEL_ID = "analysisModel_id";
    public static final String KEY_NECESSITY_DIM = "necessity_dim";

    public static final String KEY_ACCOUNTTABLE = "accounttable";
    public static final String KEY_IMPORTDATA = "importdata";
    public static final String FIELD_SEARCHAP = "searchap";

    public static final String FIELD_FIELD_ENTRY = "field_entry";
    public static final String CACHE_SELECTFIELDS = "selectFields";

    /**
     * FIELD_TEXTFIELD and KEY_TEXTFIELD in the manual fetch section both hold "textfield".
     */
    public static final String FIELD_PREVIEW_ENTRY ="preview_entry";
    public static final String FIELD_TEXTFIELD = "textfield";

    public static final String FIELD_SUMMARYID = "summaryid";
    public static final String FIELD_DETAILID = "detailid";
    public static final String CACHE_SYNC_TASKID = "syncTaskId";
    public static final String FIELD_STATUSINFO = "statusinfo";
    /**
     * FIELD_EXECUTIONINFO is "executioninfo", while KEY_EXECUTIONINFO in the sync section is
     * "info"; the similar names point at different fields.
     */
    public static final String FIELD_EXECUTIONINFO = "executioninfo";
    public static final String KEY_CANCEL = "cancel";

    public static final String KEY_SUCCESSCOUT = "successcout";

    public static final String KEY_FAILCOUNT = "failcount";

    /**
     * FIELD_SYSTEM and SYSTEM near the end both hold "system", so code that tests either name sees
     * one key.
     */
    public static final String FIELD_SYSTEM = "system";

    /**
     * Same value as FAFShareRuleConstants.DIMENSION_TYPE.
     */
    public static final String FIELD_DIMENSIONTYPE = "dimensiontype";

    public static final String FIELD_DIMENSIONSOURCE = "dimensionsource";

    public static final String IS_DEFAULT_PRESET = "isdefault";
    public static final String FIELD_ASSISTANTSOURCE = "assistantsource";

    public static final String FIELD_SHOWNAME = "showname";
    public static final String FIELD_SHOWNUMBER = "shownumber";

    public static final String FIELD_SHOWDATATYPE = "showdatatype";

    /**
     * These differ from FIELD_FIELD_NAME ("field_name") and FIELD_FIELD_NUMBER_TAG; the
     * underscores are part of the value, so the keys are not interchangeable.
     */
    public static final String FIELD_FIELDNAME = "fieldname";
    public static final String FIELD_FIELDNUMBER = "fieldnumber";

    public static final String FIELD_DATATYPE = "datatype";
    public static final String FIELDSETPANELAP = "fieldsetpanelap";

    public static final String FIELD_MEASURETYPE = "measuretype";

    public static final String FIELD_SITUATIONTYPE = "situationtype";

    public static final String FIELD_AGGREGATIONTYPE = "aggregationtype";


    public static final String FIELD_DIMENSIONATTR = "dimensionattr";
    public static final String FIELD_DIMENSIONATTRNB = "dimensionattrnb";

    /**
     * Same value as FAFShareRuleConstants.SUB_VIEW_ENTRYENTITY, and the first segment of the
     * dotted paths KEY_VALUE, KEY_FLEXFIELD and KEY_ENTRYENTITYID below.
     */
    public static final String ENTRY_ENTITY = "entryentity";

    /**
     * A dotted path that extends FIELD_ANALYSISMODEL with ".name", so it addresses a property
     * below that field and not the field itself.
     */
    public static final String FIELD_ANALYSISMODELNAME = "analysismodel.name";
    public static final String FIELD_PERIODTYPE = "periodtype";

    public static final String CLOSE_CALLBACK_EXECUTE = "closeCallbackExecute";

    public static final String FIELD_TYPEFIELD = "typefield";

    public static final String CACHE_KEY_TIPS_SENDER = "tips_sender";

    public static final String FIELD_ANALYSIS_MODEL = "analysis_model";
    public static final String FIELD_ORG = "org_field";
    public static final String FIELD_BUSINESS_PLAN = "business_plan";
    public static final String FIELD_BUSINESS_RULE = "business_rule";
    public static final String FIELD_EXECUTION_LOG_ID = "execution_logpk";
    public static final String FIELD_RULE_ID = "rule_pk";
    public static final String FIELD_RULE_EXECUTION_LOG_ID = "rule_execution_logpk";
    public static final String FIELD_SOURCE_ID = "source_pk";
    public static final String FIELD_TARGET_ID = "target_pk";
    public static final String FIELD_AD_EXECUTION_LOG_ID = "ad_execution_logpk";

    /**
     * These paths start from the underscored FIELD_ANALYSIS_MODEL key, so they differ from
     * FIELD_ANALYSISMODELNAME, which starts from "analysismodel".
     */
    public static final String ANALYSIS_MODEL_NAME = "analysis_model.name";
    public static final String ANALYSIS_MODEL_ID = "analysis_model.id";
    /** 期间 */
    public static final String FIELD_PERIOD = "period";

    /**
     * ----数据同步中心的字段
     */
    /** 数据同步任务状态列表控件*/
    public static final String KEY_BILLLISTAP = "billlistap";
    /** 同步任务状态树控件*/
    public static final String KEY_DATASYNCTASK = "datasynctask";
    /** 同步任务执行进度条控件*/
    public static final String KEY_PROGRESSBARAP = "progressbarap";
    /**同步任务工具条*/
    public static final String KEY_TOOLBARAP = "toolbarap";
    /**同步任务执行程度字段*/
    public static final String KEY_STATICSTATUS_INFO_TAG = "staticstatus_info_tag";
    /**树节点已执行数字段*/
    public static final String KEY_SYNCTASKPROGRESS = "synctaskprogress";
    /**未获取字段*/
    public static final String KEY_UNFETCH = "unfetch";
    /**完成百分比字段*/
    public static final String KEY_COMPLETEPERCENT = "completepercent";
    /**完成百分比字符*/
    public static final String KEY_PERCENTCHAR = "percentchar";
    /**同步任务结果字段*/
    public static final String KEY_EXECUTIONINFO = "info";
    /**同步任务执行时长字段*/
    public static final String KEY_EXECUTIONTIME = "executiontime";
    /**终止同步任务按钮*/
    public static final String BUT_TERMINATE_TASK = "terminate_task";
    /**同步任务执行人*/
    public static final String KEY_CREATOR = "creator";
    /**同步任务执行时间字段*/
    public static final String KEY_CREATETIME = "createtime";
    /**同步任务状态字段*/
    public static final String KEY_SYNC_STATUS = "status";
    /**同步任务类型字段*/
    public static final String KEY_TASKTYPE = "tasktype";
    /**
     * The value "syncdatascheme" differs from KEY_SYNCSCHEME's "syncscheme" below, so the two
     * names point at different fields despite the overlap.
     */
    public static final String KEY_SYNCDATASCHEME ="syncdatascheme";
    /**
     * ----数据同步方案的字段
     */
    /** 数据同步方案名称字段*/
    public static final String KEY_SYNCSCHEMENAME = "syncschemename";
    /** 数据同步方案字段*/
    public static final String KEY_SYNCSCHEME = "syncscheme";
    /** 数据源字段*/
    public static final String KEY_DATASOURCE = "datasource";
    /** 逻辑表实例字段*/
    public static final String KEY_INSTANCE = "instance";
    /** msg对象*/
    public static final String KEY_MSG_TAG = "msg_tag";
    /** taskoperatetoken*/
    public static final String KEY_TASKOPERATETOKEN = "taskoperatetoken";
    /** updatetime*/
    public static final String KEY_UPDATETIME = "updatetime";

    /** adjustjson_tag*/
    public static final String KEY_ADJUSTJSON_TAG = "adjustjson_tag";


    /**
     * ----------手工取数中心---
     */
    /**
     * 组织字段
     */
    public static final String KEY_ORG = "org";
    /**
     * 期间字段
     */
    public static final String KEY_PERIOD = "period";
    /**
     * 取数按钮字段
     */
    public static final String KEY_FETCH_DATA = "fetch_data";
    /**
     * 取数文本字段
     */

    public static final String KEY_TEXTFIELD = "textfield";

    /**
     * ----------模型录入---
     */
    //表单模型的标准属性取值路径
    public static final String KEY_VALUE = "entryentity.subentryentity.value";

    /**
     * Shares the entryentity.subentryentity prefix with KEY_VALUE above; only the last segment
     * changes which sub-entry property is addressed.
     */
    public static final String KEY_FLEXFIELD = "entryentity.subentryentity.flexfield";

    //表格模型的扩展属性取值路径
    public static final String ENTRYENTITY_FLEXFIELD = "entryentity_flexfield";

    /**
     * ENTRYENTITY_VALUE and ENTRYENTITY_FLEXFIELD join the same words with underscores instead of
     * dots, so they are flat keys and not paths, and they cannot stand in for KEY_VALUE or
     * KEY_FLEXFIELD.
     */
    public static final String ENTRYENTITY_VALUE = "entryentity_value";

    /**
     * KEY_ENTRYENTITYID starts at entryentity and KEY_ENTRYID at entries, so they are two
     * different paths; use the one that matches the entry being read.
     */
    public static final String KEY_ENTRYENTITYID = "entryentity.id";

    public static final String KEY_ENTRYID = "entries.id";

    public static final String KEY_ROWENTRY = "rowentry";

    public static final String KEY_REPORTITEM = "reportitem";

    public static final String KEY_ADDROW = "addrow";

    public static final String KEY_COLUMNENTRY = "columnentry";

    public static final String KEY_MEMBERNAME = "membername";

    public static final String KEY_MEMBERNAMEENCODE = "membernameencode";

    public static final String KEY_MEMBERNUMBER = "membernumber";

    public static final String KEY_MEMBERID = "memberid";

    public static final String KEY_CONFIGBTN = "configbtn";

    /**
     * KEY_ADDROW1 is a separate key from KEY_ADDROW, because the trailing digit is part of the
     * value.
     */
    public static final String KEY_ADDROW1 = "addrow1";

    //层级录入 属性数据展示
    public static final String KEY_MEASUREENTRY = "measureentry";

    /**
     * Apart from PARAMSRC_TAG, the values from COMBOITEM_MODEL to PARAMSETTING_BCM are camel case,
     * and lookups compare text exactly.
     */
    public static final String COMBOITEM_MODEL = "modelComboItem";
    public static final String PAGETYPE = "pageType";
    public static final String PARAMNUMBER = "paramNumber";
    public static final String CUSTOM_DEPEND_ON = "customDependOn";
    public static final String CUSTOM_ECHO = "customEcho";
    public static final String PARAMSRC_TAG = "paramsrc_tag";
    public static final String PARAMSETTING_BCM = "bcmParamSource";

    public static final String IMPORT_FROM_ASSTACT = "importdatafromasstact";// 来自辅助资料
    public static final String IMPORT_FROM_BCM = "bcm";// 来自bcm

    public static final String IMPORT_FROM_EPM = "epm";// 来自epm

    public static final String SYSTEM_IMPORT = "systemimport";// 系统导入
    public static final String SYSTEM = "system";///系统类型
    public static final String SYSTEM_ID = "systemid";///系统Id
    public static final String SYSTEM_NUMBER = "systemnumber";///系统编号
    public static final String DIM_NUMBER = "dimnumber";///维度编号
    public static final String DIM_NAME = "dimname";///维度名称
    public static final String DIM_ID = "dimid";///维度ID
    public static final String DIMENSION = "dimension";///维度
    public static final String DIM_MEMBER = "dimmember";///成员
    public static final String MEMBERJSON = "memberjson";///成员JSON
    public static final String BTN_OK = "btnok";///确定按钮
    public static final String DIMENSION_SYSTEM = "dimension_system";
    public static final String MEMBER_SYSTEM = "member_system";
    public static final String SYSTEMSOURCE = "systemsource";
    public static final String ADVCONAP = "advconap";

    /**
     * The EPM and CM constants form parallel sets (model, dimension, dimension number, dimension
     * name) whose values differ only by prefix, so a wrong prefix points at the other set without
     * any error.
     */
    public static final String EPMMODEL = "epmmodel";
    public static final String EPMDIMENSION = "epmdimension";
    public static final String EPMDIMNUMBER = "epmdimnumber";
    public static final String EPMDIMNAME = "epmdimname";
    public static final String MEMBERMODEL = "membermodel";
    public static final String CMMODEL = "cmmodel";
    public static final String CMDIMENSION = "cmdimension";
    public static final String CMDIMNUMBER = "cmdimnumber";
    public static final String CMDIMNAME = "cmdimname";
    /**
     * A key separate from both ENTRY_ENTITY and ENTRY_DIMENSIONMAP.
     */
    public static final String DIMENSION_ENTRYENTITY = "dimensionentryentity";
}
