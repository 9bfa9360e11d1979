/*
 * Adds missing period-lock records to analysis models during an upgrade, for models that have no
 * rows yet in t_pa_accperiodlock. afterExecuteSqlWithResult calls upgradePeriod, which finds those
 * model ids, loads them and passes each one to handleRecords. handleRecords finds the model's
 * detail table and reads its org and period dimensions. It then collects the distinct org/period
 * pairs that have data and gives them to batchCreateCtrlRecord, which batch-inserts one lock row
 * per pair. Problems with a single model are written to a shared StringBuilder that becomes the
 * upgrade log; only an exception that escapes upgradePeriod marks the upgrade as failed.
 */
package kd.macc.faf.mservice;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.util.AnalysisModelUtil;

public class CheckPeriodUpgradeService implements IUpgradeService {
    private static Log log = LogFactory.getLog(CheckPeriodUpgradeService.class);

    /**
     * Reports success with the collected log whenever upgradePeriod returns normally, even if
     * models were skipped or failed to load; ver, iteration and sqlFileName are not read.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("CheckPeriodUpgradePlugin - info:").append(dbKey);
            // ret1 is empty when no model lacks lock records, so a rerun with nothing left to do
            // still succeeds.
            String ret1 = this.upgradePeriod(dbKey);
            sb.append(ret1).append(System.lineSeparator());
            result.setSuccess(true);
            sb.append("The CheckPeriodUpgradePlugin execution was completed and the upgrade was successful!");
            result.setLog(sb.toString());
        } catch (Exception e) {
            // Any exception replaces the whole log with the error message, so the partial progress
            // in sb is dropped.
            result.setSuccess(false);
            // error内容
            result.setEl("error");
            String msg = "CheckPeriodUpgradePlugin upgrade failed! error:" + e.getMessage();
            result.setErrorInfo(msg);
            result.setLog(msg);
        }
        return result;
    }

    /**
     * 为尚无结账记录的分析模型补建期间结账记录
     */
    private String upgradePeriod(String dbKey) {
        StringBuilder resultSb = new StringBuilder();
        MainEntityType meta = null;
        // If the metadata lookup throws, the reason is logged and meta stays null, so no query or
        // insert runs for this database.
        try {
            meta = EntityMetadataCache.getDataEntityType("pa_analysismodel");
        } catch (Exception ex) {
            resultSb.append("pa_analysismodel is not existed :").append(ex.getMessage())
                .append(System.lineSeparator());
        }
        if (meta != null) {
            // The subquery keeps only models with no lock rows at all. A model that already has
            // even one lock row is skipped as a whole, so once a model has been given rows, later
            // runs do not add them again.
            String sql = " select fid from t_pa_analysismodel where fid not in (select fanalysismodelid from t_pa_accperiodlock)";
            List<Object> list = (List<Object>)DB.query(DBRoute.of(meta.getDBRouteKey()), sql, new ResultSetHandler<List<Object>>() {
                @Override
                public List<Object> handle(ResultSet rs) throws Exception {
                    List<Object> ids = new ArrayList<>(10);
                    while (rs.next()) {
                        // Ids are stored as Long because they are turned into a Long[] for the
                        // bulk load below.
                        Long id = rs.getLong(1);
                        ids.add(id);
                    }
                    return ids;
                }
            });

            DynamicObject[] modelObjs = null;
            // A failed bulk load is logged and leaves modelObjs null, so no model is processed in
            // this run.
            try {
                modelObjs = BusinessDataServiceHelper.load(list.toArray(new Long[] {}), meta);
            } catch (Exception ex) {
                resultSb.append("fail to load analysismodel :").append(ex.getMessage()).append(System.lineSeparator());
            }
            if (modelObjs != null) {
                for (DynamicObject modelObj : modelObjs) {
                    this.handleRecords(resultSb, meta, modelObj);
                }
            }
        }
        return resultSb.toString();
    }

    /**
     * Writes a "ModeId:<id>--" prefix and then either a reason for skipping or the insert outcome,
     * so each model gets its own log line.
     */
    private void handleRecords(StringBuilder resultSb, MainEntityType meta, DynamicObject modelObj) {
        Object modeId = modelObj.getPkValue();
        Long sysId = modelObj.getLong("analysis_system_id");
        String tableNumber = modelObj.getString("tablenumber");
        resultSb.append("ModeId:").append(modeId).append("--");
        if (StringUtils.isBlank(tableNumber)) {
            resultSb.append("table number is empty").append(System.lineSeparator());
            return;
        }
        // The detail table name is "t_" followed by the detail entity number built from
        // tablenumber. The existence check stops the grouping query from running against a table
        // that was never created.
        String tableName = "t_" + AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        if (!DB.exitsTable(DBRoute.of(meta.getDBRouteKey()), tableName)) {
            resultSb.append(tableName).append(" is not existed").append(System.lineSeparator());
            return;
        }
        FAFAnalysisModelModel modelModel = new FAFAnalysisModelModel();
        try {
            modelModel.loadFromDynamicObject(modelObj, true);
        } catch (Exception ex) {
            resultSb.append("failed to load dim").append(System.lineSeparator());
            return;
        }
        // The dimension numbers become column names with an "f" prefix; for example, an org
        // dimension numbered "org" is read from column forg.
        String org = modelModel.getOrgDim().getNumber();
        String period = modelModel.getPeriodDim().getNumber();
        // PERIOD-type period dimensions use pa_analysisperiod and DATABASE-type use bd_period. Any
        // other type skips the model, because its period ids could not be resolved to dates later.
        String periodFormId = "";
        if (modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.PERIOD) {
            periodFormId = "pa_analysisperiod";
        } else if (modelModel.getPeriodDim().getDataType() == DimensionTypeEnum.DATABASE) {
            periodFormId = "bd_period";
        } else {
            resultSb.append("period type is not alowed : ").append(modelModel.getPeriodDim().getDataType())
                .append(System.lineSeparator());
            return;
        }

        // Grouping on the org and period columns gives one row per distinct pair that has detail
        // data, so one lock record is made for each such pair.
        SqlBuilder sb = new SqlBuilder();
        sb.append("select ", new Object[0]);
        sb.append(" f" + org, new Object[0]).append(", f" + period, new Object[0]);
        sb.append(" from ", new Object[0]);
        sb.append(tableName, new Object[0]);
        sb.append(" group by", new Object[0]);
        sb.append(" f" + org, new Object[0]).append(", f" + period, new Object[0]);
        List<Map<Long, Long>> listOrgPeriod = DB.query(DBRoute.of(meta.getDBRouteKey()), sb,
            new ResultSetHandler<List<Map<Long, Long>>>() {
                @Override
                public List<Map<Long, Long>> handle(ResultSet rs) throws Exception {
                    List<Map<Long, Long>> list = new ArrayList<>(10);
                    while (rs.next()) {
                        // Each pair is kept in its own single-entry map. One shared map keyed by
                        // org would collapse several periods of the same org into a single entry.
                        Map<Long, Long> map = new HashMap<>(1);
                        map.put(rs.getLong(1), rs.getLong(2));
                        list.add(map);
                    }
                    return list;
                }
            });
        if (listOrgPeriod != null && listOrgPeriod.size() > 0) {
            // Status "1" is written to FISOPEN on every inserted row. A null result is not
            // possible here, but an empty builder still adds a blank line to the log.
            StringBuilder insertResult = this.batchCreateCtrlRecord(meta.getDBRouteKey(), sysId, modeId, listOrgPeriod, periodFormId, "1");
            if (insertResult != null) {
                resultSb.append(insertResult).append(System.lineSeparator());
            }
        } else {
            resultSb.append("there are not records in ").append(tableName).append(System.lineSeparator());
        }
    }



    /**
     * 创建结账单
     * 
     * @param analysisSystemId 系统id
     * @param analysisModelId 模型id
     * @param listPair 组织和期间id集合
     */
    private StringBuilder batchCreateCtrlRecord(final String dbRouteKey, final long analysisSystemId,
        final Object analysisModelId, final List<Map<Long, Long>> listPair, String periodFormId, final String status) {
        // Builds one 24-value row per org/period pair whose period record can be loaded, then
        // inserts them all in a single batch on the given route.
        StringBuilder resultSB = new StringBuilder();
        final List<Object[]> values = new ArrayList<>(24);

        int i = 0;
        // Ids are reserved for every pair up front, but i only advances when a row is added. With
        // 3 pairs where the second period is missing, ids[0] and ids[1] are used and ids[2] is
        // left over.
        long[] tempIds = DB.genGlobalLongIds(listPair.size());
        for (Map<Long, Long> map : listPair) {
            Long orgId = map.keySet().stream().findAny().get();
            Long periodId = map.values().stream().findAny().get();
            StringBuilder sb = new StringBuilder();
            // The start-date field is startdate on pa_analysisperiod and begindate on bd_period.
            // For an analysis period the selected fields are "id,startdate,enddate".
            String beginDateFiled = "pa_analysisperiod".equals(periodFormId) ? "startdate" : "begindate";
            sb.append("id").append(",").append(beginDateFiled).append(",").append("enddate");
            DynamicObject periodObj = null;
            try {
                periodObj = BusinessDataServiceHelper.loadSingle(periodId, periodFormId, sb.toString());
            } catch (Exception e){
                resultSB.append("miss load period-：").append(e.getMessage()).append(System.lineSeparator());
                resultSB.append("----period formid:").append(periodFormId).append(System.lineSeparator());
                resultSB.append("----period id:").append(periodId).append(System.lineSeparator());
            }

            // A period that failed to load, or came back null, produces no row. The pair is
            // dropped without reserving a slot in values.
            if (periodObj == null) {
                continue;
            }

            long id = tempIds[i];
            long timeMill = System.currentTimeMillis();
            // The 24 values follow the column order of the insert statement below, one to one.
            Object[] vals = new Object[24];
            vals[0] = id;
            // Number and name come from the current millisecond, so rows built within the same
            // millisecond share the same number and name.
            vals[1] = "number_" + timeMill;
            vals[2] = "name_" + timeMill;
            vals[3] = 'C';
            vals[4] = 0;
            vals[5] = 0;
            vals[6] = '1';
            vals[7] = new Timestamp(timeMill);
            vals[8] = new Timestamp(timeMill);
            // The master id is set to the row's own id.
            vals[9] = id;
            // The creating org comes from the current request context, while FORGID holds the org
            // taken from the detail data.
            vals[10] = RequestContext.get().getOrgId();
            vals[11] = orgId;
            vals[12] = ' ';
            vals[13] = 0;
            vals[14] = 0;
            vals[15] = 0;
            vals[16] = analysisSystemId;
            vals[17] = analysisModelId;
            vals[18] = null;
            vals[19] = periodId;
            vals[20] = periodFormId;
            // The period's start and end dates are copied onto the lock row as timestamps.
            vals[21] = new Timestamp(periodObj.getDate(beginDateFiled).getTime());
            vals[22] = new Timestamp(periodObj.getDate("enddate").getTime());
            vals[23] = status;

            values.add(vals);
            i++;
        }
        String sql = "insert into T_PA_ACCPERIODLOCK"
            + "(FID,FNUMBER,FNAME,FSTATUS,FCREATORID,FMODIFIERID,FENABLE,FCREATETIME,FMODIFYTIME,FMASTERID,FCREATEORGID,FORGID,FCTRLSTRATEGY,FSOURCEDATAID,FBITINDEX,FSOURCEBITINDEX,FANALYSISSYSTEMID,FANALYSISMODELID,FDATE,FPERIODID,FPERIODTYPE,FSTARTDATE,FENDDATE,FISOPEN)"
            + " values (?,?,?, ?,?,?,?,?,?,?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // If every pair was skipped, no insert is run and the returned builder holds only the load
        // messages.
        if (!values.isEmpty()) {
            int[] newIds = DB.executeBatch(DBRoute.of(dbRouteKey), sql, values);
            // A null or empty batch result is recorded as an insert failure in the log rather than
            // thrown.
            if (newIds == null || newIds.length == 0) {
                resultSB.append("fail to insert records").append(System.lineSeparator());
            }
        }
        return resultSB;
    }
}
