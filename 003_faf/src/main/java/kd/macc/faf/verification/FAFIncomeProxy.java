/*
 * Backs a formula editor form held by FAFConditionEdit and keeps three model fields in step:
 * fextraexpression, which is the text that gets checked, and fexpression and fdescription, which
 * are the text shown. Button and tree clicks insert matching text into these fields.
 * tranExpression checks fextraexpression by wrapping each item and passing the result to the
 * edit's own translation. btnok returns the three values to the parent as JSON. Every call that
 * hands an event back to the edit first sets the edit's proxy to null and then calls the edit's
 * method of the same name.
 */
package kd.macc.faf.verification;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.formula.excel.FormulaException;
import kd.macc.faf.util.CalculateUtils;

public class FAFIncomeProxy extends IFAFConditionEditProxy {
	public FAFIncomeProxy(FAFConditionEdit FAFConditionEdit) {
		this.FAFConditionEdit = FAFConditionEdit;
	}

	@Override
	public String tranExpression(String expression) {
		FAFConditionEdit.setIproxy(null);
		String expression_desc = expression;
		// Validation works on the model's fextraexpression, not on the argument. Each formula item
		// p becomes "(A" + p + ")", so an item 1001 is checked as (A1001).
		String fextraexpression = (String) FAFConditionEdit.getView().getModel().getValue("fextraexpression");
		// 将每个公式项替换为 (A+标识) 的形式后再校验
		String expression_new = CalculateUtils.format(fextraexpression, (p) -> "(A" + p + ")");
		String tranExpressionReturnData = "";
		try {
			tranExpressionReturnData = FAFConditionEdit.tranExpression(expression_new);
		} catch (Exception e) {
			// Any failure in translation is rethrown as a FormulaException with the shared
			// expression-error text, so callers see one error type.
			throw new FormulaException(ResManager.loadKDString("表达式错误", "FAFIncomeProxy_1", "macc-faf-formplugin"));
		}
		// An unchanged result means nothing was translated, so the caller's expression is handed
		// back as it came; otherwise the translated text is returned.
		if (tranExpressionReturnData.equals(expression_new)) {
			return expression_desc;
		} else {
			return tranExpressionReturnData;
		}
	}

	@Override
	public void click(EventObject evt) {
		Control ctlSource = (Control) evt.getSource();
		String ctlSourceKey = ctlSource.getKey();
		// On btnok the expression must be non-empty, must equal ftranexpr and must pass
		// tranExpression before the values go to the parent. The first two failures show a tip and
		// return, and a failed translation is rethrown as KDBizException.
		if ("btnok".equals(ctlSourceKey)) {
			// 确定后提示错误
			IFormView view = FAFConditionEdit.getView();
			IDataModel model = view.getModel();
			String fexpression = (String) model.getValue("fexpression");
			String ftranexpr = (String) model.getValue("ftranexpr");
			String fextraexpression = (String) model.getValue("fextraexpression");
			String fdescription = (String) model.getValue("fdescription");
			if ("".equals(fexpression)) {
				FAFConditionEdit.getView()
						.showTipNotification(ResManager.loadKDString("请输入公式表达式", "FAFIncomeProxy_0", "macc-faf-formplugin"));
				return;
			}
			if (!fexpression.equals(ftranexpr)) {
				FAFConditionEdit.getView().showTipNotification(ResManager.loadKDString("表达式错误", "FAFIncomeProxy_1", "macc-faf-formplugin"));
				return;
			}
			try {
				tranExpression(fexpression);
			} catch (Exception e) {
				throw new KDBizException(ResManager.loadKDString("表达式错误", "FAFIncomeProxy_1", "macc-faf-formplugin"));
			}

			// Keys expression, fextraexpression and description make up the JSON the parent
			// receives just before the form closes.
			Map<String, String> formulaObj = new HashMap<String, String>(3);
			formulaObj.put("expression", fexpression);
			formulaObj.put("fextraexpression", fextraexpression);
			formulaObj.put("description", fdescription);
			FAFConditionEdit.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
			FAFConditionEdit.getView().close();
		}
		// A successful btnok also falls through to this chain and ends in clickCompareButton,
		// where btnok maps to no operator, so nothing is inserted. The cancel test is a substring
		// match: any key contained in btncancel goes to the edit's own click.
		if ("btncancel".contains(ctlSourceKey)) {
			FAFConditionEdit.setIproxy(null);
			FAFConditionEdit.click(evt);
		} else if ("clr".equalsIgnoreCase(ctlSourceKey)) {
			// Clear empties all three fields and moves each cursor to 0, so the next insert starts
			// at the front of every field.
			FAFConditionEdit.getView().getModel().setValue("fextraexpression", "");
			FAFConditionEdit.getView().getModel().setValue("fexpression", "");
			FAFConditionEdit.getView().getModel().setValue("fdescription", "");

			FormulaEditHelper.setCursorIndex(FAFConditionEdit.getView(), "fextraexpression", 0);
			FormulaEditHelper.setCursorIndex(FAFConditionEdit.getView(), "fexpression", 0);
			FormulaEditHelper.setCursorIndex(FAFConditionEdit.getView(), "fdescription", 0);
		} else if (StringUtils.equalsIgnoreCase(ctlSourceKey, "backspace")) {
			// Backspace is applied to each of the three fields in turn so they stay aligned.
			FormulaEditHelper.backSpaceExpression(FAFConditionEdit.getView(), "backspace", "fextraexpression");
			FormulaEditHelper.backSpaceExpression(FAFConditionEdit.getView(), "backspace", "fexpression");
			FormulaEditHelper.backSpaceExpression(FAFConditionEdit.getView(), "backspace", "fdescription");
		} else {
			clickCompareButton(ctlSourceKey);
		}
	}

	/**
	 * Maps a button key to its operator text and inserts that text into all three fields at once.
	 * Unknown keys leave compareValue empty, and the blank check then skips the insert.
	 */
	private void clickCompareButton(String compareKey) {
		String compareValue = "";
		// 按钮标识对应的运算符
		switch (compareKey) {
			case "btnequal" :
				compareValue = "=";
				break;
			case "btnand" :
				compareValue = "and";
				break;
			case "btnor" :
				compareValue = "or";
				break;
			case "btnnotequal" :
				compareValue = "<>";
				break;
			case "btnlessthen" :
				compareValue = "<";
				break;
			case "btnmorethen" :
				compareValue = ">";
				break;
			case "btnlessequal" :
				compareValue = "<=";
				break;
			case "btnmultiplication" :
				compareValue = "*";
				break;
			case "btndivison" :
				compareValue = "/";
				break;
			case "btnadd" :
				compareValue = "+";
				break;
			case "btnsubtraction" :
				compareValue = "-";
				break;
			case "btnmoreequal" :
				compareValue = ">=";
				break;
			case "btnleft" :
				compareValue = "(";
				break;
			case "btnright" :
				compareValue = ")";
				break;
			default :
				break;
		}

		if (!StringUtils.isBlank(compareValue)) {
			FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), compareKey, "fextraexpression",
					compareValue);
			FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), compareKey, "fexpression", compareValue);
			FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), compareKey, "fdescription", compareValue);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// 取出由后台赋值的树
		String treenodes = (String) FAFConditionEdit.getView().getFormShowParameter().getCustomParam("treenodes");
		// 把树的JSON数据转为树对象
		TreeNode treeNode = SerializationUtils.fromJsonString(treenodes, TreeNode.class);
		// 获取点击节点的ID
		String nodeId = e.getNodeId().toString();
		// Searches the whole tree for the clicked id, with no depth limit.
		TreeNode clickNode = treeNode.getTreeNode(nodeId, Integer.MAX_VALUE);
		String text = clickNode.getText();
		// The name is the text after the first space: "1001 Sales" gives "Sales". Text with no
		// space gives indexOf -1, so the whole text is kept.
		String name = text.substring(text.indexOf(" ") + 1);

		// The node id goes into fexpression and its name into fdescription; fextraexpression is
		// left unchanged here.
		FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), "tv_fields", "fexpression", nodeId);
		FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), "tv_fields", "fdescription", name);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 先置空代理再调用基类
		FAFConditionEdit.setIproxy(null);
		FAFConditionEdit.afterCreateNewData(e);
		// 隐藏相关按钮，禁用表达式和描述
		FAFConditionEdit.getView().setVisible(false, "tabpageap_condition", "btnequal", "btnnotequal", "btnlessthen",
				"btnmorethen", "btnlessequal", "btnmoreequal", "btnand", "btnor", "btnfunction");
		// Disabling the two display fields stops direct typing, leaving their changes to the click
		// and tree handlers.
		FAFConditionEdit.getView().setEnable(false, "fexpression", "fdescription");
	}

	@Override
	void afterBindData(EventObject e) {
		// fextraexpression comes from the show parameter when the caller passes one; a blank or
		// absent value falls back to the model's fexpression.
		String fextraexpression = (String) FAFConditionEdit.getView().getFormShowParameter()
				.getCustomParam("fextraexpression");
		if (StringUtils.isBlank(fextraexpression)) {
			fextraexpression = (String) FAFConditionEdit.getView().getModel().getValue("fexpression");
		}

		// The value is written to the model before the edit's own afterBindData runs.
		FAFConditionEdit.getView().getModel().setValue("fextraexpression", fextraexpression);
		// 先置空代理再调用基类
		FAFConditionEdit.setIproxy(null);
		FAFConditionEdit.afterBindData(e);
	}
}
