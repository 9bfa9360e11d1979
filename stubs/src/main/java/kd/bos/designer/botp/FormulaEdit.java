// Stand-in for the Kingdee Cosmic platform: form plug-in of the formula editor (expression "fexpression", description "fdescription", field tree "tv_fields").
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    /** The editor's buttons and its field tree. */
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel", "clr", "backspace", "btnadd", "btnsubtraction", "btnmultiplication",
                "btndivison", "btnleft", "btnright");
        ((TreeView) getView().getControl("tv_fields")).addTreeNodeClickListener(this);
    }

    /** Inserts the clicked field into the expression. */
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", String.valueOf(e.getNodeId()));
    }

    /** Keeps the description the expression as the user reads it (unchanged while the expression isn't well formed). */
    public void propertyChanged(PropertyChangedArgs e) {
        if ("fexpression".equals(e.getProperty().getName())) {
            try {
                getModel().setValue("fdescription", tranExpression((String) getModel().getValue("fexpression")));
            } catch (RuntimeException ex) {
                // the description keeps its last readable text
            }
        }
    }

    /** Shows the formula passed as "formula" and the field tree passed as "treenodes". */
    public void afterCreateNewData(EventObject e) {
        CRFormula formula = deserialize((String) getView().getFormShowParameter().getCustomParam("formula"));
        getModel().setValue("fexpression", formula.getExpression());
        getModel().setValue("fdescription", formula.getDescription() == null ? null : formula.getDescription().toString());
        String treeNodes = (String) getView().getFormShowParameter().getCustomParam("treenodes");
        if (treeNodes != null && !treeNodes.isBlank()) {
            TreeView tree = (TreeView) getView().getControl("tv_fields");
            tree.addNode(SerializationUtils.fromJsonString(treeNodes, TreeNode.class));
        }
    }

    /** btnok returns the edited formula as JSON; btncancel closes; the rest edit the expression. */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(key)) {
            CRFormula formula = deserialize((String) getView().getFormShowParameter().getCustomParam("formula"));
            getFormulaObj(formula);
            formula.setExprTran(tranFormula(formula));
            getView().returnDataToParent(SerializationUtils.toJsonString(formula));
            getView().close();
        } else if ("btncancel".equalsIgnoreCase(key)) {
            getView().close();
        } else {
            FormulaEditHelper.editButtonClick(getView(), key, "fexpression");
        }
    }

    protected CRFormula deserialize(String json) {
        return json == null || json.isBlank() ? new CRFormula() : SerializationUtils.fromJsonString(json, CRFormula.class);
    }

    /** Copies the edited expression and description into the formula. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue("fexpression"));
        formula.setDescription(new LocaleString((String) getModel().getValue("fdescription")));
    }

    /** The expression as the user reads it (fields by their display names); an error when it isn't well formed. */
    protected String tranExpression(String expression) {
        return FormulaEditHelper.translate(getView(), expression);
    }

    protected String tranFormula(CRFormula formula) {
        return tranExpression(formula.getExpression());
    }
}
