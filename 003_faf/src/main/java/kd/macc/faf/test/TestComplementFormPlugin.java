/*
 * Test form that starts a complement calculation for one analysis model, one organization and a
 * set of periods. Choosing a model clears the org and period fields. It shows either the
 * analysis-period field or the bd_period field, depending on the model's period dimension. The
 * complement button builds a task group from FAFWorkTaskFactory and submits it to
 * IDataWorkTaskManager, under a lock key derived from the model id. The service button sends the
 * same ids to the createComplementTask method of FAFFetchDataScheduleService through
 * DispatchServiceHelper. beforeF7Select limits the period picker to the period type of the model's
 * time dimension.
 */
package kd.macc.faf.test;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.engine.task.impl.FAFDataSequenceWorkTaskGroup;
import kd.macc.faf.engine.task.impl.FAFWorkTaskFactory;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.stream.pipe.IExceptionListener;

public class TestComplementFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Form keys: MODEL, ORG, ANALISISPERIOD and PERIOD are data fields, and COMPLEMENT and SERVICE
     * are the two buttons listened to.
     */
    private static final String MODEL = "model";

    private static final String ORG = "org";

    private static final String ANALISISPERIOD = "analysisperiod";

    private static final String PERIOD = "period";

    private static final String COMPLEMENT = "complement";
    private static final String SERVICE = "service";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(COMPLEMENT, SERVICE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Both buttons share the same checks and id collection and differ only in how the
        // calculation is started.
        if (COMPLEMENT.equals(key) || SERVICE.equals(key)) {
            IDataModel dataModel = this.getModel();
            DynamicObject model = (DynamicObject) dataModel.getValue(MODEL);
            if (model == null) {
                this.getView().showMessage("Please choose model");
                return;
            }
            DynamicObject org = (DynamicObject) dataModel.getValue(ORG);
            if (org == null) {
                this.getView().showMessage("Please choose org");
                return;
            }
            // The model is reloaded from pa_analysismodel so its period dimension can be read from
            // a fully loaded record.
            DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(model.getPkValue(), "pa_analysismodel");
            FAFAnalysisModelModel modelModel = new FAFAnalysisModelModel();
            modelModel.loadFromDynamicObject(modelObj);
            FAFDimensionModel periodDim = modelModel.getPeriodDim();
            DimensionTypeEnum dataType = periodDim.getDataType();
            // Accepted cases are a PERIOD-type dimension, or a DATABASE-type dimension whose
            // source is bd_period. A DATABASE dimension over any other source, or any other type,
            // is rejected.
            if (dataType != DimensionTypeEnum.PERIOD
                    && (dataType != DimensionTypeEnum.DATABASE || !periodDim.getSource().getNumber().equals("bd_period"))) {
                this.getView().showMessage("not support date ");
                return;
            }
            boolean isAnalysisPeriod = dataType == DimensionTypeEnum.PERIOD;
            // A PERIOD dimension reads the analysisperiod field, and bd_period reads the period
            // field. changeModel shows only the matching field.
            String field = isAnalysisPeriod ? ANALISISPERIOD : PERIOD;

            // period data
            DynamicObjectCollection periodCols = (DynamicObjectCollection) dataModel.getValue(field);
            // Only null is rejected. An empty selection passes and yields an empty period set.
            if (periodCols == null) {
                this.getView().showMessage("Please choose " + field);
                return;
            }
            String periodBaseData = isAnalysisPeriod ? "pa_analysisperiod" : "bd_period";
            Set<Long> orgIdSet = new HashSet<>(1);
            orgIdSet.add(org.getLong("id"));
            String timeType = TimeTypeEnum.PERIOD.getCode();
            // Each row of the multi-select collection holds the chosen record's id under
            // fbasedataid_id. Duplicates collapse in the set.
            Set<Long> periodIdSet = periodCols.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toSet());
            Long analysisModelId = model.getLong("id");

            if (COMPLEMENT.equals(key)) {
                // Only the org ids, time type, period base data and period ids are supplied; the
                // other slots are null.
                DataExtractingDTO dataExtractingDTO = new DataExtractingDTO(orgIdSet, timeType, null, null,
                        periodBaseData, periodIdSet, null, null);
                // The lock key depends only on the model id, so runs for the same model share one
                // key.
                String lockKey = DLockHelper.getKey(analysisModelId);
                IExceptionListener exceptionListener = new ExceptionListener();
                FAFWorkTaskMeta meta = new FAFWorkTaskMeta(lockKey, 0l, analysisModelId,
                        FAFWorkTaskTypeEnum.QUERY_SUMMARY_CALCULATE_MODEL_Group_Task, false, 0l, "test complement", dataExtractingDTO);
                // Attaches the listener below, whose onError returns true for every throwable.
                meta.setExceptionListener(exceptionListener);
                FAFDataSequenceWorkTaskGroup task = FAFWorkTaskFactory.createComplementCalculateTaskGroup(meta);
                IDataWorkTaskManager.getInstance().submit(task);
            } else {
                // Arguments are positional: model id, org id set, period base-data entity name,
                // period id set.
                DispatchServiceHelper.invokeBizService("macc", "faf", "FAFFetchDataScheduleService", "createComplementTask",
                        new Object[]{analysisModelId, orgIdSet, periodBaseData, periodIdSet});
            }

        }
    }

    private static class ExceptionListener implements IExceptionListener {

        @Override
        public boolean onError(Throwable throwable) {
            return true;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case MODEL:
                changeModel((DynamicObject) newValue);
                break;
            default:
                break;
        }
    }


    private void changeModel(DynamicObject newValue) {
        // Org and both period fields are cleared on every model change, including a change to
        // null, so no selections from the previous model remain.
        this.getModel().setValue(ORG, null);
        this.getModel().setValue(ANALISISPERIOD, null);
        this.getModel().setValue(PERIOD, null);
        // With no model, both period fields are hidden.
        if (newValue == null) {
            // hide
            this.getView().setVisible(false, new String[]{ANALISISPERIOD, PERIOD});
            return;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingle(newValue.getPkValue(), "pa_analysismodel");
        FAFAnalysisModelModel modelModel = new FAFAnalysisModelModel();
        modelModel.loadFromDynamicObject(modelObj);
        FAFDimensionModel periodDim = modelModel.getPeriodDim();
        DimensionTypeEnum dataType = periodDim.getDataType();
        // Same support test as in click. Unsupported period dimensions hide both fields, so no
        // periods can be chosen.
        if (dataType != DimensionTypeEnum.PERIOD
                && (dataType != DimensionTypeEnum.DATABASE || !periodDim.getSource().getNumber().equals("bd_period"))) {
            // hide
            this.getView().setVisible(false, new String[]{ANALISISPERIOD, PERIOD});
            return;
        }
        boolean isAnalysisPeriod = dataType == DimensionTypeEnum.PERIOD;
        // Exactly one period field is shown, matching the field that click reads for this
        // dimension type.
        if (isAnalysisPeriod) {
            this.getView().setVisible(true, new String[]{ANALISISPERIOD});
            this.getView().setVisible(false, new String[]{PERIOD});
        } else {
            this.getView().setVisible(false, new String[]{ANALISISPERIOD});
            this.getView().setVisible(true, new String[]{PERIOD});
        }

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        final ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // Only the period field is filtered. Other F7 pickers open unchanged.
        if ("period".equals(key)) {
            final DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            // Cancels the picker when no model is chosen, since the filter needs the model's time
            // dimension.
            if (model == null) {
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            Long modelId = (Long) this.getModel().getValue("analysismodel_id");
            DynamicObject timeDimension = FAFAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            // The group of the time dimension entry is used as the period type. For example, a
            // group id of 5 lists only periods whose periodtype equals 5.
            Long periodType = timeDimension.getLong("dimension_entry.dimension.group");
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodType);
            listFilterParameter.setFilter(periodTypeFilter);
        }
    }
}
