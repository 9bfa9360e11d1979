/*
 * Carries the outcome of a period control operation for one analysis model. It holds a success
 * flag, which defaults to true, an error message, and two lists of RecordItem kept under the keys
 * open and close.
 */
package kd.macc.faf.service.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeriodCtrlResult implements Serializable {

	private static final long serialVersionUID = 3946765470717304213L;
	private boolean success = true;
	private String errorMsg;
	private long analysisModelId;
	private Map<String, List<RecordItem>> items;
	
	/**
	 * Both lists are created up front, so getOpenItems and getCloseItems never return null; they
	 * return the live lists, which callers fill in place.
	 */
	public PeriodCtrlResult() {
		super();
		items = new HashMap<>(2);
		items.put("open", new ArrayList<>());
		items.put("close", new ArrayList<>());
	}
	
	/**
	 * Chains to the no-argument constructor so the two lists exist before the flag and message are
	 * set.
	 */
	public PeriodCtrlResult(boolean success, String errorMsg) {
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
		return analysisModelId;
	}

	public void setAnalysisModelId(long analysisModelId) {
		this.analysisModelId = analysisModelId;
	}

	public List<RecordItem> getOpenItems() {
		return items.get("open");
	}

	public List<RecordItem> getCloseItems() {
		return items.get("close");
	}

}
