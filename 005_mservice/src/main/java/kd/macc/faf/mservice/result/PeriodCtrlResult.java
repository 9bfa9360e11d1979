/*
 * Serializable result of a period open or close action, holding a success flag, an error message,
 * an analysis model id and two lists of record items. Both constructors create the open and close
 * lists, and no setter replaces the map, so the getters never return null.
 */
package kd.macc.faf.mservice.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeriodCtrlResult implements Serializable {

    private static final long serialVersionUID = 3946765470717304213L;

    private String errorMsg;
    /**
     * Defaults to true, so a result built with no arguments counts as a success until
     * setSuccess(false) is called.
     */
    private boolean success = true;
    /**
     * 分析模型id
     */
    private long analysisModelId;
    /**
     * 开关账说明
     */
    private Map<String, List<RecordItem>> items;

    public PeriodCtrlResult() {
        items = new HashMap<String, List<RecordItem>>(2);
        // getOpenItems and getCloseItems look the lists up by these same keys and return the
        // stored lists themselves, so callers add items to them directly.
        items.put("open", new ArrayList<RecordItem>());
        items.put("close", new ArrayList<RecordItem>());
    }

    public PeriodCtrlResult(boolean success, String errorMsg) {
        // Chains to the no-argument constructor so the open and close lists exist before the flag
        // and message are set.
        this();
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public long getAnalysisModelId() {
        return this.analysisModelId;
    }

    public void setAnalysisModelId(long analysisModelId) {
        this.analysisModelId = analysisModelId;
    }

    public List<RecordItem> getOpenItems() {
        return this.items.get("open");
    }

    public List<RecordItem> getCloseItems() {
        return this.items.get("close");
    }

}
