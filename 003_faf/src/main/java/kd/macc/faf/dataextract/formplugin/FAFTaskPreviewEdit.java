/*
 * Drives the preview form of a data sync task: the bill list is filtered to the logs of the
 * current task, a log row opens its log form, a progress bar polls the task's status, and a
 * toolbar button asks for cancellation. The status comes from a distributed cache entry keyed by
 * the task id, or from a stored field when the cache has none. getStaticStatus decodes it and
 * refreshes the elapsed and predicted time, and getPercent turns it into a percentage, writes the
 * info text, and returns -1 when the task was interrupted or failed. afterBindData sets up the
 * first view and onProgress repeats it on each bar tick until the task ends.
 */
package kd.macc.faf.dataextract.formplugin;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.TimeZone;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.macc.faf.cache.DistributeCache;
import kd.macc.faf.cache.IDataCacheModule;
import kd.macc.faf.engine.task.status.FAFWorkTaskStatusConsumer;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.helper.FAFSyncTaskLogHelper;

public class FAFTaskPreviewEdit extends AbstractFormPlugin implements HyperLinkClickListener,
        ProgresssListener {

    /**
     * Distributed cache from which task status strings are read under the key FAF| followed by the
     * task id.
     */
    private final DistributeCache cache = DistributeCache.getCache(IDataCacheModule.FAF);

    @Override
    public void initialize() {
        addBillListFilter();
    }

    private void addBillListFilter() {
        BillList billList = this.getView().getControl("billlistap");
        // The id is read each time the list builds its filter, so it matches the record the form
        // currently shows, and rows are limited to logs whose datasynctask is that id.
        billList.addSetFilterListener(setFilterEvent -> {
            Long taskId = (Long) this.getModel().getValue("id");
            QFilter taskIdFilter = new QFilter("datasynctask", "=", taskId);
            setFilterEvent.addCustomQFilter(taskIdFilter);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IFormView view = this.getView();
        BillList billList = view.getControl("billlistap");
        billList.addHyperClickListener(this);
        ProgressBar bar = this.getControl("progressbarap");
        // Registering here is what makes onProgress run; the bar ticks only between start and
        // stop.
        bar.addProgressListener(this);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = this.getControl("progressbarap");
        IDataSimpleWorkTaskStatisticStatus staticStatus = getStaticStatus();
        double percent = getPercent(staticStatus);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // A negative percent means interrupted or failed: the progress widgets are hidden, the
        // unfetch field is shown instead, and the bar stops.
        if (0.0d > percent) {
            view.setVisible(Boolean.TRUE, "unfetch");
            view.setVisible(Boolean.FALSE, new String[]{"synctaskprogress", "progressbarap", "completepercent", "percentchar", "info"});
            bar.stop();
        } else {
            view.setVisible(Boolean.FALSE, "unfetch");
            view.setVisible(Boolean.TRUE, new String[]{"synctaskprogress", "progressbarap", "completepercent", "percentchar", "info"});
            // While running, the bar is capped at 99 so it does not show complete before the end
            // flag arrives; for example, 1000 of 1000 read but not ended shows 99.
            if (percent >= 100) {
                progressEvent.setProgress(99);
                model.setValue("completepercent", 99);
            } else {
                progressEvent.setProgress((int) (percent));
                model.setValue("completepercent", percent);
            }
        }
        // Once the task has ended, the real percent is written and the bar stopped, overriding the
        // 99 cap above.
        if (staticStatus != null && staticStatus.isTaskEnd()) {
            progressEvent.setProgress((int) (percent));
            model.setValue("completepercent", percent);
            bar.stop();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        hyperLinkClickEvent.getFieldName();

        // Only the bill list registers this listener, so the event is cast to the list event; the
        // row's primary key is the task log id opened in a new main tab.
        Object logId = ((BillListHyperLinkClickEvent) hyperLinkClickEvent).getCurrentRow().getPrimaryKeyValue();
        // 设置弹出列表样式
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(logId);
        billShowParameter.setFormId("pa_tasklog");

        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object syncdatascheme = model.getValue("syncdatascheme");
        model.setValue("syncscheme", syncdatascheme);

        ProgressBar bar = this.getControl("progressbarap");

        IDataSimpleWorkTaskStatisticStatus staticStatus = getStaticStatus();
        double percent = getPercent(staticStatus);
        // Unlike onProgress, zero also takes this branch, so a task that has not started reading
        // shows only the percent sign.
        if (0.0d >= percent) {
            view.setVisible(Boolean.TRUE, "percentchar");
            view.setVisible(Boolean.FALSE, new String[]{"synctaskprogress", "progressbarap", "completepercent", "info"});
        } else {
            view.setVisible(Boolean.TRUE, new String[]{"synctaskprogress", "progressbarap", "completepercent", "percentchar", "info"});
            if (percent >= 100) {
                // A finished count shows 100 without starting the bar; below 100 the bar is
                // started so onProgress keeps polling.
                bar.setPercent(100);
                model.setValue("completepercent", 100);
            } else {
                bar.setPercent((int) (percent));
                bar.start();
                model.setValue("completepercent", percent);
            }
        }
        if (staticStatus != null && staticStatus.isTaskEnd()) {
            bar.stop();
        }
        // Clears the dirty flag so these display-only writes do not count as user edits.
        model.setDataChanged(false);
    }

    public IDataSimpleWorkTaskStatisticStatus getStaticStatus() {

        IDataModel model = this.getModel();
        Long taskId = (Long) model.getValue("id");
        //获取缓存数据
        String cacheStatusStr = cache.get("FAF|" + taskId);
        IDataSimpleWorkTaskStatisticStatus statisticStatus = null;
        if (StringUtils.isNotEmpty(cacheStatusStr)) {
            statisticStatus = (IDataSimpleWorkTaskStatisticStatus) FAFSyncTaskLogHelper.getCachedWorkTaskStatusEvent(cacheStatusStr);
        } else {
            cacheStatusStr = (String) model.getValue("staticstatus_info_tag");
            if (StringUtils.isNotEmpty(cacheStatusStr)) {
                statisticStatus = (IDataSimpleWorkTaskStatisticStatus) FAFSyncTaskLogHelper.getCachedWorkTaskStatusEvent(cacheStatusStr);
            }
        }
        long[] totalTaskTimeCost;
        int[] taskStatisticsPoints;
        // Timing is refreshed only while the task runs and both arrays hold exactly two values;
        // the assignments inside the condition run only when the earlier checks pass.
        if (statisticStatus != null && !statisticStatus.isTaskEnd()
                && (totalTaskTimeCost = statisticStatus.getTotalTaskTimeCost()).length == 2
                && (taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints()).length == 2) {
            long time = totalTaskTimeCost[1] - totalTaskTimeCost[0];
            // Predicted remaining time is elapsed time per record read, times records left: 40000
            // ms for 250 of 1000 records gives 40000 / 250 * 750 = 120000 ms.
            double predictTime = ((double) time / taskStatisticsPoints[0])
                    * (taskStatisticsPoints[1] - taskStatisticsPoints[0]);
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");

            // Formatting in GMT makes a millisecond duration print as a clock time with no local
            // offset, so 120000 becomes 00:02:00.000; hours wrap after 24.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
            String dateTime = sdf.format(time);
            String predictdateTime = sdf.format(predictTime);
            model.setValue("executiontime", String.format(ResManager.loadKDString(
                            "%1$s (预计剩余时间: %2$s)", "FAFTaskPreviewEdit_0", "macc-faf-formplugin",
                            new Object[]{}), dateTime, predictdateTime));
        }
        return statisticStatus;
    }

    public double getPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
        IDataModel model = this.getModel();
        if (statisticStatus != null) {
            int[] taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints();

            long[] taskProcRecStatistics = statisticStatus.getTaskProcRecStatistics();

            statisticStatus.getTaskExecutionTime();

            // Percent is records read over total, times 100; for example, 250 of 1000 gives 25.0,
            // and a total of zero gives 0 instead of dividing.
            double percent = taskStatisticsPoints[1] == 0 ? 0 : (double) taskStatisticsPoints[0] / taskStatisticsPoints[1] * 100;
            boolean taskEnd = statisticStatus.isTaskEnd();
            boolean withError = statisticStatus.isWithError();
            boolean interrupt = statisticStatus.isInterrupt();
            // Interruption is checked before errors, and both return -1 here before any count text
            // is written.
            if (interrupt) {
                model.setValue("info", ResManager.loadKDString("任务已中断。", "FAFTaskPreviewEdit_1",
                        "macc-faf-formplugin",
                        new Object[]{}));
                return -1;
            }
            if (withError) {
                model.setValue("info", ResManager.loadKDString("取数时发生错误。", "FAFTaskPreviewEdit_2",
                        "macc-faf-formplugin",
                        new Object[]{}));
                return -1;
            }
            // Besides the end flag, only a percent of exactly 100.0 counts as done; the remaining
            // count shown is total minus read.
            if (taskEnd || Double.doubleToLongBits(percent) == Double.doubleToLongBits(100)) {
                model.setValue("info", (statisticStatus.getStatusMessage() == null ? "" :
                        statisticStatus.getStatusMessage()) + String.format(ResManager.loadKDString("剩余：%1$s, " +
                                "已读取："
                                + "%2$s, " +
                                "实际总数：%3$s",
                        "FAFTaskPreviewEdit_3", "macc-faf-formplugin",
                        new Object[]{}), (taskStatisticsPoints[1] - taskStatisticsPoints[0]),
                        taskProcRecStatistics[0],
                        taskStatisticsPoints[1]));
            } else if (Double.doubleToLongBits(percent) == Double.doubleToLongBits(0)) {
                // A zero percent while running is shown as initializing, with the status message
                // appended when there is one.
                model.setValue("info", ResManager.loadKDString("任务正在初始化", "FAFTaskPreviewEdit_4",
                        "macc-faf-formplugin",
                        new Object[]{}) + (statisticStatus.getStatusMessage() == null ? "" : (": " +
                        statisticStatus.getStatusMessage())));
            } else if (0.0d < percent && percent < 100) {
                model.setValue("info", String.format(ResManager.loadKDString("剩余：%1$s, 已读取：%2$s, 实际总数：%3$s", "FAFTaskPreviewEdit_5",
                        "macc-faf-formplugin",
                        new Object[]{}), (taskStatisticsPoints[1] - taskStatisticsPoints[0]),
                        taskProcRecStatistics[0],
                        taskStatisticsPoints[1]));
            } else {
                // Reached only for values outside 0 to 100, such as more records read than the
                // total, where only the status message is shown.
                model.setValue("info", (statisticStatus.getStatusMessage() == null ? "" : statisticStatus.getStatusMessage()));
            }
            return percent;
        }
        return 0;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKy = evt.getItemKey();
        switch (operationKy) {
            case "terminate_task":
                IDataModel model = this.getModel();
                Long taskId = (Long) model.getValue("id");
                // Only this item key is handled; cancellation is recorded through the shared
                // status consumer for the task id of the current record.
                FAFWorkTaskStatusConsumer.getInstance().markTaskCancel(taskId);
                break;
        }
    }
}
