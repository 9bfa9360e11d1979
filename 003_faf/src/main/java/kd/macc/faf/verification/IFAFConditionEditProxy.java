/*
 * Default proxy behaviour for FAFConditionEdit: each hook clears the edit's proxy and then
 * forwards the event to the edit's method of the same name, while initialize does nothing.
 * Subclasses override only the hooks they handle.
 */
package kd.macc.faf.verification;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;

public abstract class IFAFConditionEditProxy {

	/**
	 * The edit this proxy serves, set by FAFIncomeProxy's constructor and used by every default
	 * hook.
	 */
	FAFConditionEdit FAFConditionEdit;

	void click(EventObject evt) {
		// 先置空代理再调用基类
		FAFConditionEdit.setIproxy(null);
		FAFConditionEdit.click(evt);
	}

	void treeNodeClick(TreeNodeEvent e) {
		// 树事件是基类的
		FAFConditionEdit.setIproxy(null);
		FAFConditionEdit.treeNodeClick(e);
	}

	void afterCreateNewData(EventObject e) {
		// 先置空代理再调用基类
		FAFConditionEdit.setIproxy(null);
		FAFConditionEdit.afterCreateNewData(e);
	}

	void initialize() {

	}

	void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
		FAFConditionEdit.setIproxy(null);
		FAFConditionEdit.beforeF7Select(beforeF7SelectEvent);
	}

	void afterBindData(EventObject e) {
		FAFConditionEdit.setIproxy(null);
		FAFConditionEdit.afterBindData(e);
	}

	String tranExpression(String expression) {
		FAFConditionEdit.setIproxy(null);
		return FAFConditionEdit.tranExpression(expression);
	}

}
