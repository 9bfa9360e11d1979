/*
 * Backs a modal page that lists every report definition with a publish time set. Each row has a
 * hyperlink for editing that report's grants, and an OK button withdraws publication of the
 * selected rows. Rows are built once in afterCreateNewData from cached reports. Clicking the perm
 * cell opens the publish dialog for that row's id. OK asks for confirmation, showing the count of
 * selected rows, and only a Yes in confirmCallBack clears the grants and publish time of those
 * reports, logs them and invokes refresh.
 */
package kd.macc.faf.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.util.OpLogUtil;

public class ReportPublishManagementFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
		// The hyperlink listener on the entry grid routes clicks in the perm column to
		// hyperLinkClick.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initialEntry();
	}

	public void click(EventObject evt) {
		super.click(evt);
		String itemKey = ((Button) evt.getSource()).getKey();
		if ("btnok".equals(itemKey)) {
			int[] selectedRows = ((EntryGrid) this.getView().getControl("entryentity")).getEntryState()
					.getSelectedRows();
			// With no row selected, only a tip is shown and no confirmation is asked.
			if (ArrayUtils.isEmpty(selectedRows)) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择需要取消发布的数据", "ReportPublishManagementFormPlugin_0",
								"macc-faf-formplugin"));
				return;
			}
			this.getView()
					.showConfirm(String.format(
							ResManager.loadKDString("请问是否确定取消发布此%s项?", "ReportPublishManagementFormPlugin_1",
									"macc-faf-formplugin"),
							selectedRows.length), MessageBoxOptions.YesNo,
							new ConfirmCallBackListener("cancel_publication", this));

		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		MessageBoxResult result = messageBoxClosedEvent.getResult();
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Both the callback id and a Yes answer are required before anything is changed.
		if ("cancel_publication".equals(callBackId) && MessageBoxResult.Yes == result) {
			cancelPublicationInSelect();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("取消发布成功", "ReportPublishManagementFormPlugin_2", "macc-faf-formplugin"));
			this.getView().invokeOperation("refresh");
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		if ("perm".equals(fieldName)) {
			// The report id is read from the clicked row's id column and passed to the publish
			// dialog, which is opened with this view as its parent.
			Long reportId = (Long) this.getModel().getValue("id", hyperLinkClickEvent.getRowIndex());
			ReportPublishFormPlugin.jumpMe(this.getView(), reportId);
		}
	}

	private void initialEntry() {
		// Only reports whose publishtime is set are listed; withdrawing publication clears that
		// field.
		Map<Object, DynamicObject> reports = BusinessDataServiceHelper.loadFromCache("pa_reportdefinition",
				"id,name,perm,publishtime,perm_role,perm_user",
				new QFilter("publishtime", "is not null", null).toArray());
		if (!CollectionUtils.isEmpty(reports)) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			// Rows are created in one batch and then filled by index in the map's iteration order,
			// so row i holds the i-th report returned.
			this.getModel().batchCreateNewEntryRow("entryentity", reports.size());
			DynamicProperty id = entryentity.getDynamicObjectType().getProperty("id");
			DynamicProperty number = entryentity.getDynamicObjectType().getProperty("number");
			DynamicProperty name = entryentity.getDynamicObjectType().getProperty("name");
			DynamicProperty perm = entryentity.getDynamicObjectType().getProperty("perm");
			DynamicProperty publishTime = entryentity.getDynamicObjectType().getProperty("publishtime");
			int index = 0;
			for (DynamicObject report : reports.values()) {
				DynamicObject dynamicObject = (DynamicObject) entryentity.get(index);
				id.setValue(dynamicObject, report.getLong("id"));
				number.setValueFast(dynamicObject, report.getString("number"));
				name.setValueFast(dynamicObject, report.getString("name"));
				perm.setValueFast(dynamicObject, getPermText(report));
				publishTime.setValueFast(dynamicObject, report.getDate("publishtime"));
				index++;
			}
		}
	}

	/**
	 * Builds a summary of the role count text followed by the user count text, joined by a
	 * full-width comma. A list that is empty is left out, so 2 roles and 0 users gives only the
	 * role part, and with neither list set the text is empty.
	 */
	private String getPermText(DynamicObject report) {
		List<String> permTextList = new ArrayList<>();
		DynamicObjectCollection perm_role = report.getDynamicObjectCollection("perm_role");
		DynamicObjectCollection perm_user = report.getDynamicObjectCollection("perm_user");
		if (!CollectionUtils.isEmpty(perm_role)) {
			permTextList.add(String.format(ResManager.loadKDString("角色%s个", "ReportPublishManagementFormPlugin_3",
					"macc-faf-formplugin"), perm_role.size()));
		}
		if (!CollectionUtils.isEmpty(perm_user)) {
			permTextList.add(String.format(ResManager.loadKDString("用户%s个", "ReportPublishManagementFormPlugin_4",
					"macc-faf-formplugin"), perm_user.size()));
		}
		if (CollectionUtils.isEmpty(permTextList)) {
			return "";
		}
		return StringUtils.join(permTextList.toArray(), "，");
	}

	private void cancelPublicationInSelect() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		int[] selectedRows = ((EntryGrid) this.getView().getControl("entryentity")).getEntryState().getSelectedRows();
		// Selected row indexes are mapped to the id column of the entry rows, so the ids follow
		// the rows as displayed.
		List<Long> reportIds = Arrays.stream(selectedRows).boxed()
				.map(selectIndex -> entryEntity.get(selectIndex).getLong("id"))
				.collect(Collectors.toList());
		DynamicObject[] selectReports = BusinessDataServiceHelper
				.loadFromCache("pa_reportdefinition", "id,number,name,publishtime,perm_role,perm_user",
						new QFilter("id", "in", reportIds).toArray())
				.values().toArray(new DynamicObject[0]);
		// Withdrawal clears both grant lists and the publish time, the field that decides whether
		// a report is listed here.
		for (DynamicObject selectReport : selectReports) {
			selectReport.set("perm_role", null);
			selectReport.set("perm_user", null);
			selectReport.set("publishtime", null);
		}
		SaveServiceHelper.save(selectReports);

		// One log fragment per report, giving its number and name, joined with a full-width
		// semicolon into a single log entry.
		List<String> reportLogList = Stream.of(selectReports).map(dy -> String
				.format(ResManager.loadKDString("报表定义编码：%1$s，报表定义名称：%2$s", "ReportPublishManagementFormPlugin_5",
				"macc-faf-formplugin"), dy.getString("number"), dy.getString("name")))
				.collect(Collectors.toList());
		OpLogUtil.log(this, ResManager.loadKDString("取消报表发布", "ReportPublishManagementFormPlugin_6",
				"macc-faf-formplugin"), String.format(ResManager.loadKDString("取消发布成功：%s",
				"ReportPublishManagementFormPlugin_7", "macc-faf-formplugin"),
				reportLogList.isEmpty() ? "" : String.join("；", reportLogList)));
	}

	/**
	 * Opens this page modally with no parameters; its rows come entirely from the query in
	 * initialEntry.
	 */
	public static void jumpMe(IFormView view) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pa_publication_management");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		view.showForm(formShowParameter);
	}
}
