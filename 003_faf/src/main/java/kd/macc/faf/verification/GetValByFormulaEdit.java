/*
 * Formula editor form opened modally as pa_formula. On btnok it rebuilds the CRFormula from the
 * passed formula JSON, checks and translates its expression, and returns the result to the parent
 * as JSON.
 */
package kd.macc.faf.verification;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEdit;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 公式编辑页面
 */
public class GetValByFormulaEdit extends FormulaEdit {

	public static void openForm(String formulaJson, String entityNumber, String fieldNodes, AbstractFormPlugin plugin,
			String closeActionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pa_formula");
		showParameter.getCustomParams().put("formula", formulaJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		plugin.getView().showForm(showParameter);
	}

	@Override
	public void click(EventObject evt) {
		Control ctlSource = (Control) evt.getSource();
		// The formula object comes from the show parameter's formula JSON and is then filled by
		// getFormulaObj. tranExpression serves only as a check, and tranFormula's output is stored
		// as exprTran. Any Throwable in either step shows an error and keeps the form open, so
		// nothing is returned.
		if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
			String conditonJson = (String) this.getView().getFormShowParameter().getCustomParam("formula");
			CRFormula formulaObj = deserialize(conditonJson);
			getFormulaObj(formulaObj);
			try {
				String expression = formulaObj.getExpression();
				this.tranExpression(expression);
				String tranExpr = this.tranFormula(formulaObj);
				formulaObj.setExprTran(tranExpr);
			} catch (Throwable e) {
				this.getView().showErrorNotification(ResManager.loadKDString("表达式错误", "GetValByFormulaEdit_0", "macc-faf-formplugin"));
				return;
			}
			this.getView().returnDataToParent(SerializationUtils.toJsonString(formulaObj));
			this.getView().close();
		} else {
			super.click(evt);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Comparison and logic buttons are hidden, while btnequal stays visible.
		this.getView().setVisible(false, new String[]{"btnnotequal", "btnlessthen", "btnmorethen", "btnlessequal",
				"btnmoreequal", "btnand", "btnor"});
	}

}
