// Stand-in for the Kingdee Cosmic platform: form plug-in of the "value by conditions" editor (entry "entryentity": condition and formula JSON with their descriptions).
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GetValByConditionEdit extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    /** One row per item of the "crvalbyconditions" parameter ({items: [{selectType, condition, formula}], description}). */
    public void afterCreateNewData(EventObject e) {
        String json = (String) getView().getFormShowParameter().getCustomParam("crvalbyconditions");
        if (json == null || json.isBlank()) {
            return;
        }
        Object items = SerializationUtils.fromJsonString(json, Map.class).get("items");
        if (!(items instanceof List)) {
            return;
        }
        for (Object item : (List<?>) items) {
            Map<?, ?> itemMap = (Map<?, ?>) item;
            int row = getModel().createNewEntryRow(ENTRY);
            getModel().setValue("selecttype", itemMap.get("selectType"), row);
            setPart(row, "condition", "conditiondesc", itemMap.get("condition"));
            setPart(row, "formula", "formuladesc", itemMap.get("formula"));
        }
    }

    /** btnok returns the rows as JSON ({items, description}); btncancel closes. */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            List<Map<String, Object>> items = new ArrayList<>();
            StringBuilder description = new StringBuilder();
            for (int row = 0; row < getModel().getEntryRowCount(ENTRY); row++) {
                Map<String, Object> item = new HashMap<>();
                item.put("selectType", getModel().getValue("selecttype", row));
                item.put("condition", json(getModel().getValue("condition", row)));
                item.put("formula", json(getModel().getValue("formula", row)));
                items.add(item);
                if (description.length() > 0) {
                    description.append("; ");
                }
                description.append(getModel().getValue("conditiondesc", row)).append(": ").append(getModel().getValue("formuladesc", row));
            }
            Map<String, Object> result = new HashMap<>();
            result.put("items", items);
            result.put("description", description.toString());
            getView().returnDataToParent(SerializationUtils.toJsonString(result));
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        }
    }

    /** Takes the condition or formula returned by the child editor (action "conditiondesc" or "formuladesc") into the current row. */
    public void closedCallBack(ClosedCallBackEvent e) {
        Object data = e.getReturnData();
        if (!(data instanceof String) || ((String) data).isBlank()) {
            return;
        }
        int row = getModel().getEntryCurrentRowIndex(ENTRY);
        Map<?, ?> part = SerializationUtils.fromJsonString((String) data, Map.class);
        if ("conditiondesc".equals(e.getActionId())) {
            setPart(row, "condition", "conditiondesc", part);
        } else if ("formuladesc".equals(e.getActionId())) {
            setPart(row, "formula", "formuladesc", part);
        }
    }

    private void setPart(int row, String jsonField, String descField, Object part) {
        if (part instanceof Map) {
            getModel().setValue(jsonField, SerializationUtils.toJsonString(part), row);
            getModel().setValue(descField, ConditionEdit.text(((Map<?, ?>) part).get("description")), row);
        }
    }

    private static Object json(Object text) {
        return text == null || text.toString().isBlank() ? null : SerializationUtils.fromJsonString(text.toString(), Map.class);
    }
}
