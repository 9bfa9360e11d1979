// Stand-in for the Kingdee Cosmic platform: event args when an import starts.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {

    private final List<Map<String, Object>> sourceDataList;
    private final List<String> cancelMessages = new ArrayList<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** Records why rows startRow..endRow (of the given sheet) are refused. */
    public void addCancelMessage(int startRow, int endRow, int sheetIndex, String message) {
        cancelMessages.add(sheetIndex + ":" + startRow + "-" + endRow + ": " + message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
