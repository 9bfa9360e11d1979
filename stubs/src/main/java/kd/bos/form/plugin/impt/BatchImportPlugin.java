// Stand-in for the Kingdee Cosmic platform: base class of batch import plug-ins.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The import runtime puts the checked rows in the save step's pending bills and calls importData(), which hands
 * them to save(): the entity's save operation (with its operation plug-ins) on the bills.
 */
public class BatchImportPlugin {

    protected ImportContext ctx;
    private String billFormId;
    private final SaveWebApi saveWebApi = new SaveWebApi();

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    /** The entity the rows are imported into. */
    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public SaveWebApi getSaveWebApi() {
        return saveWebApi;
    }

    /** Runs the import: saves the pending bills through save(). */
    protected void importData() throws Throwable {
        List<ImportBillData> bills = new ArrayList<>(saveWebApi.getPending());
        saveWebApi.clear();
        if (!bills.isEmpty()) {
            save(bills, new ImportLogger());
        }
    }

    /** Saves one batch of imported bills by the entity's save operation; the data: the saved bills' ids. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        DynamicObject[] objects = new DynamicObject[rowdatas.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = BusinessDataServiceHelper.newDynamicObject(billFormId);
            for (Map.Entry<String, Object> value : rowdatas.get(i).getData().entrySet()) {
                objects[i].set(value.getKey(), value.getValue());
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", billFormId, objects, OperateOption.create());
        List<Map<String, Object>> saved = new ArrayList<>();
        for (Object pk : result.getSuccessPkIds()) {
            Map<String, Object> bill = new HashMap<>();
            bill.put("id", pk);
            saved.add(bill);
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setSuccess(result.isSuccess());
        apiResult.setMessage(result.getMessage());
        apiResult.setData(saved);
        ctx.getSavedIds().addAll(result.getSuccessPkIds());
        if (!result.isSuccess()) {
            ctx.feedbackProgress(100, null, result.getMessage());
        }
        return apiResult;
    }
}
