/*
 * Collects entity and form identifiers as string constants. Most carry the pa_ prefix, and the
 * others start with faf_, bos_, bcm_, epm_, gl_, ai_ or bd_. Two mapping identifiers are marked
 * deprecated. Some strings appear under more than one constant name, so a search for one name may
 * miss uses of the same identifier under another.
 */
package kd.macc.faf.constant;

/**
 * @description 实体标识
 */
public class FAFEntityConstants {

    /**
     * 系统承接设置标识
     */
    public static final String EN_ANASYSTEM_SETTING = "pa_anasystemsetting";

    /**
     * 系统承接设置实体
     */
    public static final String EN_ANASYSTEM_CONFIG = "pa_anasystemconfig";

    /**
     * 事实表配置实体
     */
    public static final String EN_DATASOURCE_CONFIG = "pa_datasourceconfig";

    /**
     * 数据模型实体
     */
    public static final String EN_ANALYSIS_MODEL = "pa_analysismodel";

    /**
     * 辅助资料项选择popup
     */
    public static final String EN_FIELDSELECT_POPUP = "pa_fieldselectpopup";

    /**
     * 模型预览,临时表配置实体
     */
    public static final String EN_PREVIEW_MODEL = "pa_preview_model";

    /**
     * 维度实体
     */
    public static final String EN_DIMENSION = "pa_dimension";

    /**
     * 度量实体
     */
    public static final String EN_MEASURE = "pa_measure";
    /**
     * 映射关系实体
     */
    public static final String EN_MAPPING_RELATIONSHIP = "pa_mappingrelationship";

    /**
     * 映射关系设置实体
     */
    public static final String EN_MAPPING_RELATIONSHIP_SETTING = "pa_anasystemmappingsett";

    /**
     * 聚合规则实体
     */
    public static final String EN_AGGREGATIONATTRIBUTE = "pa_aggregationattribute";

    /**
     * Holds the same string as EN_BOS_ASSISTANT_DATA_DETAIL below, so both names refer to one
     * identifier.
     */
    public static final String BOS_ASSISTANTDATA_DETAIL = "bos_assistantdata_detail";

    /**
     * Each of these pa_ identifiers is the prefix plus the lower-case constant suffix without
     * underscores, so EN_PA_BUSINESSPLAN holds "pa_businessplan" and EN_PA_REVERSALEEXECUTE holds
     * "pa_reversalexecute".
     */
    public static final String EN_PA_BUSINESS_RULE = "pa_businessrule";

    public static final String EN_PA_BUSINESSPLAN = "pa_businessplan";

    public static final String EN_PA_TABLECONFIG = "pa_tableconfig";

    public static final String EN_PA_BUSINESSEXECUTE = "pa_businessexecute";

    public static final String EN_PA_REVERSALEEXECUTE = "pa_reversalexecute";

    /**
     * Execution log identifiers come as log and detail pairs, as pa_ruleexeclog with
     * pa_ruleexecdetail here and pa_adexeclog with pa_adexecdetail further down.
     */
    public static final String EN_PA_EXECUTIONLOG = "pa_executionlog";

    public static final String EN_PA_RULEEXECLOG = "pa_ruleexeclog";

    public static final String EN_PA_RULEEXECDETAIL = "pa_ruleexecdetail";

    public static final String EN_PA_SYNCDATASCHEMA = "pa_syncdataschema";

    /**
     * Same string as BOS_ASSISTANTDATA_DETAIL above.
     */
    public static final String EN_BOS_ASSISTANT_DATA_DETAIL = "bos_assistantdata_detail";

    /**
     * Identifier from outside the pa_ set; the constant name is the upper-case identifier behind
     * an EN_ prefix.
     */
    public static final String EN_BOS_ORG = "bos_org";

    public static final String EN_PA_TASK_LOG = "pa_tasklog";

    public static final String EN_PA_TASK_PREVIEW = "pa_taskpreview";

    /**
     * These follow the same naming rule, so EN_GL_VOUCHER holds "gl_voucher" and EN_AI_BIZVOUCHER
     * holds "ai_bizvoucher".
     */
    public static final String EN_GL_VOUCHER = "gl_voucher";

    public static final String EN_AI_BIZVOUCHER = "ai_bizvoucher";

    /**
     * Shares its suffix with EN_BD_ASSTACTTYPE, but the two prefixes make them distinct
     * identifiers.
     */
    public static final String EN_AI_ASSTACTTYPE = "ai_asstacttype";

    public static final String EN_BD_ASSTACTTYPE = "bd_asstacttype";

    /**
     * Same string as KEY_BD_PERIOD in FAFCommonConstans.
     */
    public static final String EN_BD_PERIOD = "bd_period";

    public static final String EN_PA_ANALYSISPERIOD = "pa_analysisperiod";

    /**
     * Its execution log and detail identifiers follow below under the pa_ad prefix.
     */
    public static final String EN_PA_DATA_ADJUST = "pa_dataadjust";

    public static final String EN_PA_ADEXECLOG = "pa_adexeclog";

    public static final String EN_PA_ADEXECDETAIL = "pa_adexecdetail";

    /**
     * Uses the pa_off prefix, but no matching log identifier sits beside it in this class.
     */
    public static final String EN_PA_OFFEXECDETAIL = "pa_offexecdetail";

    /**
     * 业务映射实体
     * @deprecated
     */
    @Deprecated
    public static final String SOURCE_MODEL_TABLE_MAPPING = "pa_sourcemodelmapping";

    /**
     * 高级折叠条件过滤实体
     * @deprecated
     */
    @Deprecated
    public static final String DETAIL_SUMMARY_MAPPING = "pa_detailsummarymapping";

    /**
     * 维度成员实体
     */
    public static final String EN_PA_VALBYCONDITION = "pa_valbycondition";

    /**
     * 公式实体
     */
    public static final String EN_PA_FORMULA = "pa_formula";

    /**
     * 数据提取
     */
    public static final String PA_DATAEXTRACTING = "pa_dataextracting";

    /**
     *发布
     */
    public static final String PA_PUBLICATION = "pa_publication";

    /**
     *发布管理
     */
    public static final String PA_PUBLICATIONMANAGEMENT = "pa_publication_management";

    /**
     * 报表项
     */
    public static final String EN_PA_REPORTITEM = "pa_reportitem";

    /**
     * 报表项类型
     */
    public static final String EN_PA_REPORTITEMTYPE = "pa_reportitemtype";

    /**
     * 报表定义
     */
    public static final String EN_PA_REPORTDEFINITION = "pa_reportdefinition";

    /**
     * 参数模板
     */
    public static final String EN_PA_PARAMTEMPLATE = "pa_paramtemplate";


    /**
     * Uses a PA_ prefix without EN_, like PA_DATAEXTRACTING and the publication constants above
     * it.
     */
    public static final String PA_FASINDEX = "pa_fasindex";

    /**
     * 维度选择器标识
     */
    public static final String FAF_DIMENSION_SELECT = "faf_dimselectf7";
    /**
     * The selector identifiers here use the faf_ prefix and end in f7, except FAF_DIMMEMBER.
     */
    public static final String FAF_MEMBER_SELECT = "faf_memberselectf7";
    /**
     * Holds a different string from FAF_DIMENSION_SELECT, which is faf_dimselectf7, so the two
     * similar names point to separate identifiers.
     */
    public static final String FAF_DIMENSIONSELECTF7 = "faf_dimensionselectf7";
    public static final String FAF_DIMMEMBER = "faf_dimmember";

    /**
     * 业务建模实体
     */
    public static final String EN_BCM_MODEL = "bcm_model";
    /**
     * 电子表格模型
     */
    public static final String EN_EPM_MODEL = "epm_model";
    /**
     * 业务建模维度
     */
    public static final String EN_BCM_DIMENSION = "bcm_dimension";
    /**
     * 电子表格维度
     */
    public static final String EN_EPM_DIMENSION = "epm_dimension";

    /**
     * The only identifier in this class that has both the bos_ prefix and an f7 ending.
     */
    public static final String EN_BOS_LISTF7 = "bos_listf7";

    /**
     * 业务建模维度映射
     */
    public static final String EN_FAF_EPMDIMMAPPING = "faf_epmdimmapping";


    /**
     * 业务建模度量映射
     */
    public static final String EN_FAF_EPMMEASUREMAPPING = "faf_epmmeasuremapping";

    /**
     * 偿债模型维度映射
     */
    public static final String EN_FAF_CMDIMMAPPING = "faf_cmdimmapping";


    /**
     * 偿债模型度量映射
     */
    public static final String EN_FAF_CMMEASUREMAPPING = "faf_cmmeasuremapping";

    /**
     * 辅助资料开账表
     */
    public static final String GL_ASSIST_BD = "gl_assist_bd";
    /**
     * 模型升级记录
     */
    public static final String EN_FAF_MODELUPGRADE_RECORD = "faf_modelupgraderecord";
    /**
     * 模型升级选择界面
     */
    public static final String EN_FAF_MODELUPGRADE_SELECT = "faf_modelupgradeselect";
}
