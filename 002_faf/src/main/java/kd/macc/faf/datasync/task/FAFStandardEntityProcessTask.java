/*
 * Builds an AlgoX job that reads source rows, adds their flex-dimension values, reshapes them into
 * the target row layout and inserts them into the "fias" database. The source rows come from an
 * ORM input. For each flex field, the current data set is left-joined to general-ledger assist
 * rows, then regrouped and reduced. The next flex field then joins against that reduced result,
 * not the original rows. Sub-entry flex values may be joined afterwards, and then business
 * vouchers are group-reduced per entry while other sources are mapped row by row. Optional
 * creation time columns are added before the insert output is attached. The method only wires this
 * pipeline and returns the session.
 */
package kd.macc.faf.datasync.task;

import java.util.Date;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.faf.algox.FAFJoinLinkFunction;
import kd.macc.faf.algox.FAFJoinLinkInfo;
import kd.macc.faf.datasync.FAFDataSyncDTO;
import kd.macc.faf.datasync.FAFDataSyncPOJO;
import kd.macc.faf.datasync.func.FAFBizVoucherReduceGroupFunction;
import kd.macc.faf.datasync.func.FAFGlassistReduceGroupFunction;
import kd.macc.faf.datasync.func.FAFSimpleDataSyncFunction;
import kd.macc.faf.enums.DataSourceTypeEnum;

public class FAFStandardEntityProcessTask {

    private FAFStandardEntityProcessTask() {
    }

    public static JobSession createSession(DataSourceTypeEnum dataSourceTypeEnum, FAFDataSyncDTO dto) {
        // Target row layout that every reduce or map function below writes into; the insert SQL is
        // built from the final meta, not from this one.
        RowMeta newRowMeta = dto.buildNewRowMeta();
        JobSession session = AlgoX.createSession("pa_sync_data_" + dataSourceTypeEnum.toString(), ResManager.loadKDString("盈利能力分析数据同步", "FAFDataSyncHelper_0", "macc-faf-business", new Object[0]));
        FAFDataSyncPOJO pojo=dto.buildPaDataSyncPOJO();
        // The false argument asks for the main-row filter; the sub-entry input below passes true
        // for the same filter builder.
        OrmInput ormInput = new OrmInput("kd.macc.faf.datasync.task.FAFStandardEntityProcessTask", dto.getDataSourceNumber(), dto.getSelectFields(), dto.buildQFilter(false));
        Object dataSet = session.fromInput(ormInput);
        // 辅助核算维度处理
        Set<String> flexFields = dto.getFlexFields();
        if (!flexFields.isEmpty()) {
            OrmInput glAssistInput = new OrmInput("kd.fi.pa.datasync.PADataSyncHelper.glAssist", "gl_assist_bd", "hg, asstype, assval", dto.buildGlAssistFilter());
            DataSetX glAssDsx = session.fromInput(glAssistInput);
            // Each pass replaces dataSet, so joins chain. With two flex fields, the second joins
            // the output of the first reduce.
            for (String flexField : flexFields) {
                JoinDataSetX joinDsX = ((DataSetX) dataSet).leftJoin(glAssDsx).on(flexField, "hg");
                FAFJoinLinkInfo joinLinkInfo = dto.buildGLAssistJoinLinkInfo(flexField);
                JoinDataSetX x = joinDsX.withFunc(new FAFJoinLinkFunction(((DataSetX) dataSet).getRowMeta(), joinLinkInfo));
                // The join can produce several rows per source row, so rows are regrouped on the
                // entry number, or "id" when none is set, and reduced back to one per key.
                Grouper group = ((DataSetX) x).groupBy(new String[]{pojo.getEntryNumber()==null? "id":pojo.getEntryNumber()});
                dataSet = group.reduceGroup(new FAFGlassistReduceGroupFunction(((DataSetX) x).getRowMeta(), newRowMeta, pojo, flexField));
            }
        }
        if (!pojo.getSubEntryFlexSet().isEmpty()) {
            OrmInput subEntryInput = new OrmInput("kd.fi.pa.datasync.PADataSyncHelper.subEntry", "ai_bizvoucher", "entryentity.id as entryid, entryentity.subentryentity.flexfield as flexfield, entryentity.subentryentity.value as value", dto.buildQFilter(true), dto.buildSubEntryRowMeta());
            DataSetX subEntryDataSetX = session.fromInput(subEntryInput);
            FAFJoinLinkInfo joinLinkInfo = dto.buildSubEntryJoinLinkInfo(pojo.getEntryNumber());
            // The join columns come from the link info built for the entry number, not from fixed
            // names.
            JoinDataSetX joinDsX = ((DataSetX) dataSet).leftJoin(subEntryDataSetX).on(joinLinkInfo.getLeftField(), joinLinkInfo.getRightField());
            dataSet = joinDsX.withFunc(new FAFJoinLinkFunction(((DataSetX) dataSet).getRowMeta(), joinLinkInfo));
        }
        DataSetX dsXResult;
        // Business vouchers are grouped per entry so that the sub-entry rows joined above fold
        // into one output row. Other source types are converted one row at a time and get a
        // freshly built POJO.
        if (DataSourceTypeEnum.BIZVOUCHER == dataSourceTypeEnum) {
            Grouper group = ((DataSetX) dataSet).groupBy(new String[]{pojo.getEntryNumber()});
            dsXResult= group.reduceGroup(new FAFBizVoucherReduceGroupFunction(((DataSetX) dataSet).getRowMeta(), newRowMeta, pojo));
        } else {
            dsXResult = ((DataSetX) dataSet).map(new FAFSimpleDataSyncFunction(((DataSetX) dataSet).getRowMeta(), newRowMeta, dto.buildPaDataSyncPOJO()));
        }
        // One Date instance feeds both stamps, so createtime and createstamp describe the same
        // instant.
        final Date date = new Date();
        if (dto.isHaveTime()) {
            dsXResult = dsXResult.addFields(new Field[]{new Field("createtime", DataType.TimestampType)}, new Object[]{date});
        }
        if (dto.isCreateStamp()) {
            dsXResult = dsXResult.addFields(new Field[]{new Field("createstamp", DataType.LongType)}, new Object[]{date.getTime()});
        }
        // The form id is wrapped in single quotes so it enters the generated SQL as a string
        // literal.
        DbOutput insertOutput = new DbOutput("fias", dto.getInsertSQL(dsXResult.getRowMeta(), "'" + dataSourceTypeEnum.getFormId() + "'"), dsXResult.getRowMeta());
        dsXResult.output(insertOutput);
        return session;
    }

}
