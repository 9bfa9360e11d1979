// Stand-in for the Kingdee Cosmic platform: form plug-in of the condition editor (expression "fexpression", description "fdescription", field tree "tv_fields").
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ConditionEdit extends AbstractFormPlugin {

    /** Shows the condition passed as "formula" (JSON with expression, description) and the field tree passed as "treenodes". */
    public void afterCreateNewData(EventObject e) {
        String json = (String) getView().getFormShowParameter().getCustomParam("formula");
        if (json != null && !json.isBlank()) {
            Map<?, ?> condition = SerializationUtils.fromJsonString(json, Map.class);
            getModel().setValue("fexpression", condition.get("expression"));
            getModel().setValue("fdescription", text(condition.get("description")));
        }
        String treeNodes = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        if (treeNodes != null && !treeNodes.isBlank()) {
            TreeView tree = (TreeView) getView().getControl("tv_fields");
            tree.addNode(SerializationUtils.fromJsonString(treeNodes, TreeNode.class));
        }
    }

    /** btnok returns the condition (expression, description, translated expression) as JSON; btncancel closes; the rest edit the expression. */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            String expression = (String) getModel().getValue("fexpression");
            Map<String, Object> condition = new HashMap<>();
            condition.put("expression", expression);
            condition.put("description", getModel().getValue("fdescription"));
            condition.put("exprTran", tranExpression(expression));
            getView().returnDataToParent(SerializationUtils.toJsonString(condition));
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        } else {
            FormulaEditHelper.editButtonClick(getView(), key, "fexpression", "fdescription");
        }
    }

    /** Inserts the clicked field into the expression. */
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", String.valueOf(e.getNodeId()));
    }

    /** The expression as the user reads it (fields by their display names); an error when it isn't well formed. */
    protected String tranExpression(String expression) {
        return FormulaEditHelper.translate(getView(), expression);
    }

    static String text(Object description) {
        if (description instanceof Map) {
            Map<?, ?> texts = (Map<?, ?>) description;
            return texts.isEmpty() ? null : String.valueOf(texts.values().iterator().next());
        }
        return description == null ? null : description.toString();
    }
}
