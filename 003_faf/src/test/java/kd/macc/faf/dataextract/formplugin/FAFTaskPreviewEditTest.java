/*
 * Fetches from the data-sync form and terminates the resulting task from its preview before the
 * engine starts it. The task must end with status 5 in both the preview and the task log, and the
 * preview must show the interruption message. The engine is reset to no worker threads while the
 * fetch is submitted and terminated. It is then restored, and polling waits for the status to
 * leave 0.
 */
package kd.macc.faf.dataextract.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.HostView;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.system.ModelRows;

/** A sync task terminated from its preview (pa_taskpreview) before the task engine starts it. */
class FAFTaskPreviewEditTest {

    @BeforeAll
    static void rows() {
        FetchRows.load();
    }

    @Test
    void terminatesATaskThatHasNotRunYet() throws InterruptedException {
        IDataWorkTaskManager engine = IDataWorkTaskManager.getInstance();
        Long taskId;
        // no worker thread may start a task while the fetch is submitted and terminated
        engine.reset(4, 0);
        try {
            HostView form = FetchRows.fetch();
            // The fetch leaves the sync task's id in the form's page cache.
            taskId = Long.valueOf(form.getPageCache().get("syncTaskId"));
            form.close();
            HostView preview = ModelRows.open("pa_taskpreview", taskId);
            // Status 0: the task is still waiting, since no thread could start it.
            assertEquals("0", status(taskId));
            preview.itemClick("terminate_task", "toolbarap");
            preview.close();
        } finally {
            engine.reset(4, 64);
            // Submits an empty job after restoring the pool size, so the engine runs again.
            engine.execute(() -> { });
        }
        // Polls up to 200 times at 50 ms, about 10 seconds, while the status stays 0.
        for (int i = 0; i < 200 && "0".equals(status(taskId)); i++) {
            Thread.sleep(50L);
        }
        FetchRows.await();

        assertEquals("5", status(taskId));
        assertEquals("5", QueryServiceHelper.queryOne("pa_tasklog", "status",
                new QFilter[] {new QFilter("datasynctask", "=", taskId)}).getString("status"));
        HostView preview = ModelRows.open("pa_taskpreview", taskId);
        assertEquals("任务已中断。", preview.getModel().getValue("info"));
        preview.close();
    }

    private static String status(Long taskId) {
        return QueryServiceHelper.queryOne("pa_taskpreview", "status", new QFilter[] {new QFilter("id", "=", taskId)})
                .getString("status");
    }
}
