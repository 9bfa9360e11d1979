/*
 * Serves Qing light-analysis metadata and paged data for an index report. buildFsp packs a
 * Base64-serialized ReportQueryParam and an index key into the form's custom params. getMeta reads
 * that query back, runs the report calculation, and stores the calculation result and the built
 * QingMeta in the page cache as Base64. getData must run after getMeta in the same page: it only
 * reads those two cache entries and hands them to FAFQingData to slice one page of rows.
 */
package kd.macc.faf.fas.qing;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.FAFIndexTestRptListPlugin;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;

public class FAFIndexQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    private final static Log logger = LogFactory.getLog(FAFIndexQingDataProvider.class);

    private static final String PARAMS_QUERYPARAM = "queryParam";

    private static final String PARAMS_INDEXPKVALUE = "indexPkValue";

    private static final String QING_CAlC_RESULT = "fasIndexQingDataProvider_qingcalcresult";

    private static final String QING_META = "fasIndexQingDataProvider_qingMeta";

    /**
     * Matches one uppercase ASCII letter at a time; compatibilityFieldKey uses it to find
     * camel-case boundaries.
     */
    private static final Pattern humpPattern = Pattern.compile("[A-Z]");

    /**
     * Maps a report column type name to a Qing field type number; any type not listed falls back
     * to String, the same as text and basedata.
     */
    private int getQingType(String fieldType) {
        switch (fieldType) {
            case "text":
            case "basedata":
                return QingFieldType.String.toNumber();
            case "price":
            case "qty":
            case "amount":
            case "decimal":
                return QingFieldType.Number.toNumber();
            case "integer":
                return QingFieldType.Int.toNumber();
            case "date":
                return QingFieldType.Date.toNumber();
            default:
                return QingFieldType.String.toNumber();
        }
    }

    /**
     * The value passed through the form show parameter wins, and the page cache entry written by
     * setFilterParameter is only the fallback; either way it must be a Base64 string from
     * SerializationUtils.serializeToBase64.
     */
    private ReportQueryParam getReportQueryParam() {

        // 取FormShowParameter
        String parameter = this.getFilterParameter();
        if (parameter == null) {
            //取pageCache
            parameter = this.getPageCache().get(PARAMS_QUERYPARAM);
        }
        return (ReportQueryParam) SerializationUtils.deSerializeFromBase64(parameter);
    }

    /**
     * Each column is cast to ReportColumn, so the list may hold only ReportColumn instances; field
     * order follows column order, which FAFQingData turns into column positions.
     */
    private QingMeta createQingMeta(List<AbstractReportColumn> columns) {
        QingMeta qingMeta = new QingMeta();
        for (AbstractReportColumn reportColumn : columns) {
            ReportColumn column = (ReportColumn) reportColumn;
            qingMeta.addColumn(createField(column));
        }
        return qingMeta;
    }

    /**
     * 字段Key驼峰转下划线并转小写<br/>
     * 含大写字母时，结果前再加一个下划线。
     *
     */
    public static String compatibilityFieldKey(String fieldKey) {
        Matcher matcher = humpPattern.matcher(fieldKey);
        StringBuffer sb = new StringBuffer();
        boolean match = false;
        while (matcher.find()) {
            match = true;
            // Each uppercase letter becomes an underscore plus its lowercase form, so for "orgId"
            // the buffer holds "org_id" once appendTail runs.
            matcher.appendReplacement(sb, "_" + matcher.group(0).toLowerCase());
        }
        matcher.appendTail(sb);
        // The leading underscore is added only when an uppercase letter was found, so "orgId" ends
        // as "_org_id" while "amount" stays "amount".
        if (match) {
            sb.insert(0, "_");
        }
        return sb.toString().toLowerCase();

    }

    private Field createField(ReportColumn column) {
        Field field = new Field();

        field.setKey(compatibilityFieldKey(column.getFieldKey()));
        field.setName(column.getCaption());
        field.setFieldType(getQingType(column.getFieldType()));
        field.setEntity(column.getEntityId());
        // The column's entity id is used both as the field's entity and as its referenced entity.
        field.setRefEntity(column.getEntityId());

        return field;
    }

    public void setFilterParameter(String filterParameter) {
        this.getPageCache().put(PARAMS_QUERYPARAM, filterParameter);
        // saveChanges persists the entry so later requests for the same page can read it in
        // getReportQueryParam.
        this.getPageCache().saveChanges();
    }

    public String getFilterParameter() {
        return (String) this.getView().getFormShowParameter().getCustomParam(PARAMS_QUERYPARAM);
    }

    public QingMeta getMeta(String pageId) {

        try {

            LocalDateTime startTime = LocalDateTime.now();
            logger.info("getMeta : start: {}  pageId: {} ", startTime, pageId);

            ReportQueryParam queryParam = getReportQueryParam();
            // The "qing" request source flag travels inside queryParam into queryCalculteResult.
            queryParam.getCustomParam().put("requestSource", "qing");
            FAFIndexTestRptListPlugin rpt = new FAFIndexTestRptListPlugin();
            Map<String, Object> result = rpt.queryCalculteResult(queryParam);

            // If the data set named by cacheId can no longer be loaded, Algo throws AlgoException;
            // the entry under cacheKey is cleared and the calculation run once more, so the stored
            // result names a fresh data set, while a second failure reaches the outer catch.
            try {
                String cacheId = (String) result.get("cacheId");
                Algo.getCacheDataSet(cacheId);
            } catch (AlgoException ex) {
                FAFCalcCacheServiceHelper.clearCache((String) result.getOrDefault("cacheKey", ""));
                result = rpt.queryCalculteResult(queryParam);
            }
            // Storing the result lets getData page through it without recalculating.
            this.getPageCache().put(QING_CAlC_RESULT, SerializationUtils.serializeToBase64(result));

            // Columns come from the same rpt instance that ran the calculation.
            List<AbstractReportColumn> columns = rpt.getColumns(new ArrayList<>());
            QingMeta qingMeta = createQingMeta(columns);
            this.getPageCache().put(QING_META, SerializationUtils.serializeToBase64(qingMeta));

            // One saveChanges persists both the result and the meta entries.
            this.getPageCache().saveChanges();

            LocalDateTime endTime = LocalDateTime.now();
            logger.info("getMeta : end: {} pageId: {} 耗时(毫秒): {}", endTime, pageId, Duration.between(startTime, endTime).toMillis());
            return qingMeta;
        }catch (Throwable e) {
            logger.error("qing erro", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * startRow is passed on unchanged, and FAFQingData treats it as 1-based.
     */
    public QingData getData(String pageId, int startRow, int limit) {
        LocalDateTime startTime = LocalDateTime.now();
        logger.info("getData : start: {} pageId: {} {}-{}", startTime, pageId, startRow, limit);

        QingMeta qingMeta = (QingMeta) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(QING_META));
        Map<String, Object> result = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(QING_CAlC_RESULT));

        FAFQingData qingDataSet = new FAFQingData(result, qingMeta, startRow, limit);
        QingData qingData = qingDataSet.getQingData();

        LocalDateTime endTime = LocalDateTime.now();
        logger.info("getData : end: {} pageId: {} 耗时(毫秒): {}", endTime, pageId, Duration.between(startTime, endTime).toMillis());
        return qingData;
    }

    @Override
    public String getSchemaAdditionalTag(String pageId) {
        // The tag is built by string concatenation, e.g. index key 1001 gives "_tag_1001", and a
        // missing key gives "_tag_null".
        Object indexPkValue = this.getView().getFormShowParameter().getCustomParam(PARAMS_INDEXPKVALUE);
        String tag = "_tag_" + indexPkValue;
        logger.info("getSchemaAdditionalTag: return -> " + tag);
        return tag;
    }

    @Override
    public void dispose() {

    }


    public static FormShowParameter buildFsp(ReportQueryParam queryParam, Object indexPkValue) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("pa_fasindex_qing");
        fsp.setCaption(ResManager.loadKDString("指标轻分析","FAFIndexQingDataProvider_0",
                "macc-faf-formplugin", new Object[0]));
        // 将queryParam序列化为Base64编码，然后传到fsp。
        fsp.setCustomParam(PARAMS_QUERYPARAM, SerializationUtils.serializeToBase64(queryParam));
        // Concatenation turns the key into text, so a null indexPkValue is stored as "null".
        fsp.setCustomParam(PARAMS_INDEXPKVALUE, indexPkValue+"");
        return fsp;
    }

}
