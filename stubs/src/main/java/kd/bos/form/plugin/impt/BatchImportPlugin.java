// Stand-in for the Kingdee Cosmic platform: base class of batch import plug-ins.
package kd.bos.form.plugin.impt;

import java.util.List;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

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

    /** Runs the import: reads the file's rows and saves them batch by batch through save(). */
    protected void importData() throws Throwable {
        throw new UnsupportedOperationException("stand-in: batch import runtime");
    }

    /** Saves one batch of imported bills. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        throw new UnsupportedOperationException("stand-in: batch import runtime");
    }
}
