// Stand-in for the Kingdee Cosmic platform: form plug-in of the condition editor (expression "fexpression", description "fdescription", field tree "tv_fields").
package kd.bos.designer.botp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.meta.FilterFields;

public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    /** The editor's buttons and its field tree. */
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel", "clr", "backspace", "btnequal", "btnnotequal", "btnlessthen",
                "btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor", "btnadd", "btnsubtraction",
                "btnmultiplication", "btndivison", "btnleft", "btnright");
        ((TreeView) getView().getControl("tv_fields")).addTreeNodeClickListener(this);
    }

    /** Keeps "ftranexpr" the translated expression; empty while the expression isn't well formed. */
    public void propertyChanged(PropertyChangedArgs e) {
        if ("fexpression".equals(e.getProperty().getName())
                && getModel().getDataEntityType().getProperty("ftranexpr") != null) {
            String translated;
            try {
                translated = tranExpression((String) getModel().getValue("fexpression"));
            } catch (RuntimeException ex) {
                translated = "";
            }
            getModel().setValue("ftranexpr", translated);
        }
    }

    /** Shows the expression and description of the condition passed as "formula" (JSON). */
    public void afterCreateNewData(EventObject e) {
        String json = (String) getView().getFormShowParameter().getCustomParam("formula");
        if (json != null && !json.isBlank()) {
            Map<?, ?> condition = SerializationUtils.fromJsonString(json, Map.class);
            getModel().setValue("fexpression", condition.get("expression"));
            getModel().setValue("fdescription", text(condition.get("description")));
        }
    }

    /** Shows the field tree passed as "treenodes" and the filter rows of the condition passed as "formula" in "ffiltergrid". */
    public void afterBindData(EventObject e) {
        String treeNodes = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        if (treeNodes != null && !treeNodes.isBlank()) {
            TreeView tree = (TreeView) getView().getControl("tv_fields");
            tree.deleteAllNodes();
            tree.addNode(SerializationUtils.fromJsonString(treeNodes, TreeNode.class));
        }
        String json = (String) getView().getFormShowParameter().getCustomParam("formula");
        if (json != null && !json.isBlank()) {
            CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
            if (condition.getFilterCondition() != null) {
                ((FilterGrid) getView().getControl("ffiltergrid")).SetValue(condition.getFilterCondition());
            }
        }
    }

    /** btnok returns the condition (expression, description, translated expression, the filter grid's rows) as JSON; btncancel closes; the rest edit the expression. */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            String expression = (String) getModel().getValue("fexpression");
            Map<String, Object> condition = new HashMap<>();
            condition.put("expression", expression);
            condition.put("description", getModel().getValue("fdescription"));
            condition.put("exprTran", tranExpression(expression));
            FilterGrid grid = getView().getControl("ffiltergrid");
            FilterCondition filter = grid.getFilterGridState().getFilterCondition();
            if (grid.getEntityNumber() != null && !filter.getFilterRow().isEmpty()) {
                condition.put("filterCondition", filter);
                String description = (String) getModel().getValue("fdescription");
                if (description == null || description.isBlank()) {
                    condition.put("description", FilterFields.describe(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()), filter));
                }
            }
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
