/*
 * Runs as a scheduled task that reads every stored filter from t_qing_bill and queues index
 * calculations from it. Each ffilter blob is parsed as JSON into an (AppId, queryParam) row. Rows
 * are kept only when AppId is "pa" or "faf" and queryParam is non-empty, and duplicates are then
 * removed. Each remaining queryParam is Base64-deserialized into a ReportQueryParam, tagged with
 * requestSource "qing", turned into an FAFIndex and committed to the calculation service. Parse
 * and per-row failures are logged and skipped, so one bad record does not stop the run.
 */
package kd.macc.faf.fas.schedule;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;

/**
 * @description 定时轻分析缓存任务
 */
@SuppressWarnings("deprecation")
public class FASQingCacheScheduleTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(FASQingCacheScheduleTask.class);
    /**
     * Passed as the algo key to DB.queryDataSet.
     */
    private static final String ALGO_KEY = FASQingCacheScheduleTask.class.getName();
    /**
     * Two nulls, matching the two-field result row meta; the filter always drops such rows because
     * appId is empty.
     */
    private static final Object[] DEFAULT_VALUE_OBJ = new Object[2];
    /**
     * The only AppId values the filter lets through.
     */
    private static final String APP_ID = "pa";
    private static final String APP_ID2 = "faf";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The map is only logged; the task takes no parameters from it.
        logger.info(String.format("[MACC-FAF] QingCache ScheduleTask execute success! map:%s", map));
        processQingPlan();
    }

    public void processQingPlan() {
        // Nested try-with-resources closes the distinct, mapped and source datasets in reverse
        // order of creation.
        try (DataSet sourceDataSet = DB.queryDataSet(ALGO_KEY, DBRoute.of("sys"), "select ffilter from t_qing_bill")) {
            try (DataSet parseDataSet = sourceDataSet.map(new MapFunction() {
                private static final long serialVersionUID = 5719531984418856508L;

                @Override
                public Object[] map(Row row) {
                    try {
                        Object filterObj = row.get(0);
                        if (filterObj == null) {
                            return DEFAULT_VALUE_OBJ;
                        }
                        // The column holds raw bytes, decoded with the platform default charset
                        // before JSON parsing.
                        String filterJson = new String((byte[]) filterObj);
                        // Malformed JSON throws, lands in the catch below, and yields the default
                        // row.
                        Map<String, Object> filterMap = SerializationUtils.fromJsonString(filterJson, Map.class);
                        if (filterMap == null || filterMap.isEmpty()) {
                            return DEFAULT_VALUE_OBJ;
                        }
                        // If CustomParams is not a map, the ClassCastException is also caught and
                        // the default row returned.
                        Map<String, String> customParams = (Map<String, String>) filterMap.get("CustomParams");
                        if (customParams == null || customParams.isEmpty()) {
                            return DEFAULT_VALUE_OBJ;
                        }
                        String appId = (String) filterMap.get("AppId");
                        String queryParam = customParams.get("queryParam");
                        // Element order must match getResultRowMeta, because the filter reads
                        // these by position 0 and 1.
                        return new Object[]{appId, queryParam};
                    } catch (Exception e) {
                        logger.error("[MACC-FAF] QingCache ScheduleTask parse error!", e);
                        return DEFAULT_VALUE_OBJ;
                    }
                }

                @Override
                public RowMeta getResultRowMeta() {
                    Field appIdField = new Field("appId", DataType.StringType);
                    Field queryParamField = new Field("queryParam", DataType.StringType);
                    return new RowMeta(new Field[]{appIdField, queryParamField});
                }
            }).filter(new FilterFunction() {
                private static final long serialVersionUID = 7554547707989614767L;

                @Override
                public boolean test(Row row) {
                    String appId = row.getString(0);
                    String queryParam = row.getString(1);
                    if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(queryParam)) {
                        return false;
                    }

                    // For example, {AppId:"faf", queryParam:"abc"} is kept, while AppId "xyz" or
                    // an empty queryParam is dropped.
                    return StringUtils.equals(APP_ID, appId) || StringUtils.equals(APP_ID2, appId);
                }
            })) {
                // Distinct over both columns means an identical query saved in several filters is
                // committed only once per run.
                try (DataSet resultDataSet = parseDataSet.distinct()) {
                    logger.info(String.format("[MACC-FAF] QingCache ScheduleTask indexExecute begin! time:%s",
                            System.currentTimeMillis()));
                    for (Row row : resultDataSet) {
                        try {
                            String queryParam = row.getString("queryParam");
                            // 反序列化
                            ReportQueryParam reportQueryParam = (ReportQueryParam) SerializationUtils.deSerializeFromBase64(queryParam);
                            // "qing" is the same string the calculation services compare
                            // getRequestSource() against before converting ids to names.
                            reportQueryParam.getCustomParam().put("requestSource", "qing");
                            // 根据reportQueryParam构造FAFIndex并提交计算
                            FAFIndex fasIndex = FAFIndexBusinessHelper.buildFasIndex(reportQueryParam);
                            FAFIndexServiceFactory.getCalculateService().commit(fasIndex, 20);
                            logger.info(String.format("[MACC-FAF] QingCache ScheduleTask indexExecute success! fasIndex:%s", fasIndex));
                        } catch (Exception rowFailure) {
                            logger.info("[MACC-FAF] QingCache ScheduleTask indexExecute error!", rowFailure);
                        }
                    }

                    // Together with the begin log, these timestamps give the elapsed time of the
                    // commit loop.
                    logger.info(String.format("[MACC-FAF] QingCache ScheduleTask indexExecute end! time:%s",
                            System.currentTimeMillis()));
                }
            }
        }
    }
}
