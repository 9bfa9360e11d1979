/*
 * Variant of the income proxy for report items: tree nodes count only when they carry data, and a
 * click inserts that data rather than the node id. The data, run through
 * CalculateUtils.formulaItemFormat, goes into fextraexpression, the raw data into fexpression and
 * the node name into fdescription, so all three fields stay in step.
 */
package kd.macc.faf.verification;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.macc.faf.util.CalculateUtils;

public class FAFReportItemProxy extends FAFIncomeProxy {

	public FAFReportItemProxy(FAFConditionEdit FAFConditionEdit) {
		super(FAFConditionEdit);
	}
	@Override
	void initialize() {
		// The search filter registered with the edit keeps only nodes whose data is not null,
		// matching the click rule below.
		FAFConditionEdit.setSearchExtraJudge((treeNode, text) -> {
			return treeNode.getData() != null;
		});
	}
	/**
	 * 点击节点时，将节点数据写入表达式，节点名称写入描述
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		// 取出由后台赋值的树
		String treenodes = (String) FAFConditionEdit.getView().getFormShowParameter().getCustomParam("treenodes");
		// 把树的JSON数据转为树对象
		TreeNode treeNode = SerializationUtils.fromJsonString(treenodes, TreeNode.class);
		// 获取点击节点的ID
		String id = e.getNodeId().toString();
		TreeNode clickNode = treeNode.getTreeNode(id, Integer.MAX_VALUE);

		// 无数据的节点不处理
		Object data = clickNode.getData();
		if (data == null) {
			return;
		}

		String text = clickNode.getText();
		String name = text.substring(text.indexOf(" ") + 1);
		// 添加表达式
		FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), "tv_fields", "fextraexpression",
				CalculateUtils.formulaItemFormat(String.valueOf(data)));
		FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), "tv_fields", "fexpression", String.valueOf(data));
		// 添加表达描述
		FormulaEditHelper.insertExpression(FAFConditionEdit.getView(), "tv_fields", "fdescription", name);
	}
}
