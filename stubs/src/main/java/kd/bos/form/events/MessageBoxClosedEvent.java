// Stand-in for the Kingdee Cosmic platform: event when a message box closed.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {

    private final String callBackId;
    private final MessageBoxResult result;
    private final String customVaule;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result, String customVaule) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
        this.customVaule = customVaule;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }

    /** The name of the answer, e.g. "Yes". */
    public String getResultValue() {
        return result.name();
    }

    /** The custom value handed to showConfirm. */
    public String getCustomVaule() {
        return customVaule;
    }
}
