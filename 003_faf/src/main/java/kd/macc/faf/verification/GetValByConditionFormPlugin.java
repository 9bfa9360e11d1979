/*
 * Form plugin for a grid of value-by-condition rows (entryentity), each holding a select type, a
 * condition and a formula. Clicking a row's condition or formula description opens a modal editor.
 * The editor is seeded with that row's stored JSON plus the entity number and field tree from this
 * form's own show parameters, and its close callback is keyed by the clicked control. btnok
 * reaches the base edit's click only when at least one row exists and every row is complete. The
 * static helpers open this form from another plugin and build the serialised field tree that the
 * editors receive as treenodes.
 */
package kd.macc.faf.verification;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.GetValByConditionEdit;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.util.EntityFieldTreeOption;
import kd.macc.faf.util.EntityFieldTreeResult;
import kd.macc.faf.util.EntityTreeUtil;
import kd.macc.faf.util.ExpressionType;

/**
 * 取值条件设置
 */
public class GetValByConditionFormPlugin extends GetValByConditionEdit {

	@Override
	public void initialize() {
		// Listeners are registered for the two description controls and btnok, the keys that click
		// handles here.
		this.addClickListeners(new String[]{"conditiondesc", "formuladesc", "btnok"});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	}

	@Override
	public void click(EventObject e) {
		Control srcCtrl = (Control) e.getSource();
		if (srcCtrl.getKey().equalsIgnoreCase("conditiondesc")) {
			// 查询条件
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			String formulaJson = (String) this.getModel().getValue("condition", rowIndex);
			String fieldNodes = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
			String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
			this.showPAConditionForm(formulaJson, entityNumber, fieldNodes, "conditiondesc");
		} else if (srcCtrl.getKey().equalsIgnoreCase("formuladesc")) {
			// 公式编辑
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			String formulaJson = (String) this.getModel().getValue("formula", rowIndex);
			String fieldNodes = (String) this.getView().getFormShowParameter().getCustomParam("treenodes");
			String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
			this.showPAFormulaForm(formulaJson, entityNumber, fieldNodes, "formuladesc");
		} else if (srcCtrl.getKey().equalsIgnoreCase("btnok")) {
			// An empty grid is refused with a tip; otherwise validate must pass before the base
			// click runs.
			int rowCount = this.getModel().getEntryRowCount("entryentity");

			if (rowCount > 0) {
				if (validate()) {
					super.click(e);
				}
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请录入取值条件", "GetValByConditionFormPlugin_0", "macc-faf-formplugin"));
			}
		} else {
			super.click(e);
		}
	}

	/**
	 * Checks rows in order and stops at the first incomplete one. For each row, the labels of
	 * empty fields are joined with '、' and the last separator is dropped. The row number shown is
	 * index + 1, so a row at index 1 missing condition and formula shows the row-2 prefix followed
	 * by the condition and formula labels. Returns false after showing that tip, and true when
	 * every row is filled or there are no rows.
	 */
	private boolean validate() {
		int rowCount = this.getModel().getEntryRowCount("entryentity");
		if (rowCount > 0) {
			String selectTypeErr = ResManager.loadKDString("取值方式", "GetValByConditionFormPlugin_1", "macc-faf-formplugin");
			String conditionErr = ResManager.loadKDString("条件", "GetValByConditionFormPlugin_2", "macc-faf-formplugin");
			String formulaErr = ResManager.loadKDString("取值公式", "GetValByConditionFormPlugin_3", "macc-faf-formplugin");
			String rowErr = ResManager.loadKDString("第%d行，请录入", "GetValByConditionFormPlugin_4", "macc-faf-formplugin");

			for (int index = 0; index < rowCount; index++) {
				String selectType = (String) this.getModel().getValue("selecttype", index);
				StringBuilder sb = new StringBuilder();
				if (StringUtils.isEmpty(selectType)) {
					sb.append(selectTypeErr).append('、');
				}
				String condition = (String) this.getModel().getValue("conditiondesc", index);
				if (StringUtils.isEmpty(condition)) {
					sb.append(conditionErr).append('、');
				}
				String formula = (String) this.getModel().getValue("formuladesc", index);
				if (StringUtils.isEmpty(formula)) {
					sb.append(formulaErr).append('、');
				}
				if (sb.length() > 0) {
					String rowHead = String.format(rowErr, index + 1);
					this.getView().showTipNotification(rowHead + sb.substring(0, sb.length() - 1));
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
	}

	private void showPAFormulaForm(String formulaJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
		GetValByFormulaEdit.openForm(formulaJson, entityNumber, fieldNodes, this, sourceCtrlKey);
	}

	/**
	 * Opens faf_expression modally and names FAFConditionVerificationProxy under PROXY_CLASS for
	 * the opened form. The close callback carries sourceCtrlKey back to this plugin.
	 */
	private void showPAConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("faf_expression");
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.getCustomParams().put("PROXY_CLASS", "kd.macc.faf.verification.FAFConditionVerificationProxy");
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Opens pa_valbycondition modally with the conditions JSON under crvalbyconditions, together
	 * with the entity number and field tree. The closing result reaches plugin under
	 * closeActionId.
	 */
	public static void openForm(String conditionJson, String entityNumber, String fieldNodes, AbstractFormPlugin plugin,
			String closeActionId) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pa_valbycondition");
		showParameter.getCustomParams().put("crvalbyconditions", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		showParameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		plugin.getView().showForm(showParameter);
	}

	/**
	 * Builds the entity's condition-type field tree, adding entry entities when readChildEntity is
	 * true. Returns it as JSON in the shape that the tree-click handlers deserialise back into a
	 * TreeNode.
	 */
	public static String fieldNode(String entityNumber, boolean readChildEntity) {
		EntityFieldTreeOption option = EntityFieldTreeOption.create();
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
		option.setEntityType(mainEntityType);
		option.setReadEntryEntity(readChildEntity);
		option.setExprType(ExpressionType.Condition);
		EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
		TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
		return SerializationUtils.toJsonString(tree);
	}
}
