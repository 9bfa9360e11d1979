/*
 * Backs a modal dialog that grants roles and users access to one report definition and stamps its
 * publish time. The report id arrives as the custom parameter reportId, which jumpMe sets.
 * afterCreateNewData loads that report and pre-fills the form according to which parent page
 * opened the dialog. On OK the chosen grants are merged into or replace the stored ones, the
 * parent is notified and the action is logged. Close attempts go through beforeDoOperation and
 * beforeClosed, which ask for confirmation when isChange finds edits; the page-cache flag
 * closeable lets a completed or confirmed close pass without asking again.
 */
package kd.macc.faf.report;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.util.OpLogUtil;

public class ReportPublishFormPlugin extends AbstractFormPlugin {

	/**
	 * Field key used by both the form model and the report definition for the multi-select role
	 * grants; PERM_USER plays the same role for users.
	 */
	private static final String PERM_ROLE = "perm_role";
	private static final String PERM_USER = "perm_user";

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok" });
	}

	/**
	 * The form is filled from the cached report definition; if the reportId parameter is absent or
	 * no report is found, the form stays empty.
	 */
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		Long reportId = getReportId();
		if (reportId != null) {
			DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(reportId, "pa_reportdefinition");
			if (report != null) {
				init(report);
			}
		}
	}

	private void init(DynamicObject report) {
		IDataModel model = this.getModel();

		String reportNumber = report.getString("number");
		String reportName = report.getString("name");
		// The parent page decides what is pre-filled. From the definition page or a list, only
		// number and name are shown and the grants start empty. From publication management, the
		// existing grants are loaded so they can be edited in place. Any other parent, or none
		// (empty string), fills nothing.
		switch (sourceParentPageByShowFrom()) {
		case "pa_reportdefinition":
		case "bos_list":
			model.setValue("number", reportNumber);
			model.setValue("name", reportName);
			break;
		case "pa_publication_management":
			model.setValue("number", reportNumber);
			model.setValue("name", reportName);

			model.setValue(PERM_ROLE, report.getDynamicObjectCollection(PERM_ROLE));
			model.setValue(PERM_USER, report.getDynamicObjectCollection(PERM_USER));
			break;
		default:
			break;
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		String itemKey = ((Button) evt.getSource()).getKey();
		if ("btnok".equals(itemKey)) {
			// At least one role or one user must be chosen; with both empty the dialog stays open
			// and nothing is saved.
			if (permissionIsEmpty()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请授权角色或用户", "ReportPublishFormPlugin_5", "macc-faf-formplugin"));
				return;
			}
			Long reportId = getReportId();
			if (reportId != null) {
				saveOrUpdatePermission(reportId);
				// Setting closeable before close lets beforeClosed skip its unsaved-changes
				// prompt.
				getPageCache().put("closeable", "true");
				refreshParentForm();
			}
			this.getView().close();

			// 记录操作日志
			DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "pa_reportdefinition");
			List<String> permRoleNames = report.getDynamicObjectCollection(PERM_ROLE).stream()
					.map(dy -> dy.getDynamicObject("fbasedataid")).map(dy -> dy.getString("name"))
					.collect(Collectors.toList());
			List<String> permUserNames = report.getDynamicObjectCollection(PERM_USER).stream()
					.map(dy -> dy.getDynamicObject("fbasedataid")).map(dy -> dy.getString("name"))
					.collect(Collectors.toList());
			OpLogUtil.log(this, ResManager.loadKDString("报表发布", "ReportPublishFormPlugin_1", "macc-faf-formplugin"),
					String.format(ResManager.loadKDString("发布成功，报表定义编码：%1$s，报表定义名称：%2$s，授权角色：%3$s，授权用户：%4$s",
							"ReportPublishFormPlugin_2", "macc-faf-formplugin"), report.getString("number"),
							report.getString("name"), permRoleNames.isEmpty() ? "" : String.join("；", permRoleNames),
							permUserNames.isEmpty() ? "" : String.join("；", permUserNames)));
		}
	}

	private void refreshParentForm() {
		IFormView parentView = this.getView().getParentView();
		// Only the publication management page is refreshed, since its rows show grant counts and
		// publish time; the success tip is shown on the parent in every case.
		if ("pa_publication_management".equals(sourceParentPageByShowFrom())) {
			parentView.invokeOperation("refresh");
		}
		parentView.showSuccessNotification(
				ResManager.loadKDString("发布成功", "ReportPublishFormPlugin_0", "macc-faf-formplugin"));
		this.getView().sendFormAction(parentView);
	}

	private boolean permissionIsEmpty() {
		MulBasedataDynamicObjectCollection permRole = (MulBasedataDynamicObjectCollection) this.getModel()
				.getValue(PERM_ROLE);
		MulBasedataDynamicObjectCollection permUser = (MulBasedataDynamicObjectCollection) this.getModel()
				.getValue(PERM_USER);
		// True only when both lists are empty; a single granted role or user is enough to pass.
		return CollectionUtils.isEmpty(permRole) && CollectionUtils.isEmpty(permUser);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((FormOperate) args.getSource()).getOperateKey();
		// A close with changes is cancelled and turned into a Yes/No prompt, whose answer
		// confirmCallBack handles under the id cancel_publish.
		if ("close".equals(operateKey) && isChange()) {
			this.getView().showConfirm(
					String.format(
							ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？%1$s若不保存，将丢失这些更改。",
									"ReportPublishFormPlugin_3", "macc-faf-formplugin"),
							"\n"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_publish", this));
			args.setCancel(true);
		}
	}

	private boolean isChange() {
		String parentNumber = sourceParentPageByShowFrom();
		IDataModel model = this.getModel();
		MulBasedataDynamicObjectCollection permRole = (MulBasedataDynamicObjectCollection) model
				.getValue(PERM_ROLE);
		MulBasedataDynamicObjectCollection permUser = (MulBasedataDynamicObjectCollection) model
				.getValue(PERM_USER);
		// Opened from the definition page or a list, the form starts with no grants, so any
		// selected role or user counts as a change.
		if ("pa_reportdefinition".equals(parentNumber) || "bos_list".equals(parentNumber)) {
			return permRole.size() != 0 || permUser.size() != 0;
		}

		// 判断权限设置与原发布设置的数据是否有更改
		if ("pa_publication_management".equals(parentNumber)) {
			DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(getReportId(), "pa_reportdefinition");
			List<Object> changedPermRoleIds = report.getDynamicObjectCollection(PERM_ROLE).stream()
					.map(baseData -> (DynamicObject) baseData.getDynamicObject("fbasedataid")).map(dy -> dy.get("id"))
					.collect(Collectors.toList());
			List<Object> changedPermUserIds = report.getDynamicObjectCollection(PERM_USER).stream()
					.map(baseData -> (DynamicObject) baseData.getDynamicObject("fbasedataid")).map(dy -> dy.get("id"))
					.collect(Collectors.toList());
			List<Object> permRoleIds = permRole.stream().map(baseData -> (DynamicObject) baseData.getDynamicObject("fbasedataid"))
					.map(dy -> dy.get("id")).collect(Collectors.toList());
			List<Object> permUserIds = permUser.stream().map(baseData -> (DynamicObject) baseData.getDynamicObject("fbasedataid"))
					.map(dy -> dy.get("id")).collect(Collectors.toList());
			// Compares stored ids with form ids per list by size and containment, ignoring order.
			// Example: stored roles {1,2} with form roles {2,1} is no change; form roles {1,3} has
			// the same size but 3 is not stored, so it is a change.
			return !(changedPermRoleIds.size() == permRoleIds.size() && changedPermRoleIds.containsAll(permRoleIds)
					&& changedPermUserIds.size() == permUserIds.size()
					&& changedPermUserIds.containsAll(permUserIds));

		}

		// Under any other parent, no change is ever reported.
		return false;
	}

	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String closeable = (String) this.getPageCache().get("closeable");
		// Covers closes that do not pass through the close operation. The closeable flag, set by
		// OK or by a Yes answer, lets the close go through without a second prompt.
		if (!"true".equals(closeable) && isChange()) {
			this.getView().showConfirm(String.format(ResManager
					.loadKDString("检测到您有更改内容，是否不保存直接退出？%s若不保存，将丢失这些更改。", "ReportPublishFormPlugin_4", "macc-faf-formplugin"),
					"\n"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_publish", this));
			// The flag is reset so the next close attempt is checked again.
			this.getPageCache().put("closeable", null);
			e.setCancel(true);
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		String result = messageBoxClosedEvent.getResultValue();
		if ("cancel_publish".equals(callBackId)) {
			// Only Yes closes the dialog; No leaves it open with its edits.
			if (MessageBoxResult.Yes.name().equals(result)) {
				this.getPageCache().put("closeable", "true");
				this.getView().close();
			}
		}
	}

	private void saveOrUpdatePermission(Long reportId) {
		IDataModel model = this.getModel();
		DynamicObjectCollection roles = (DynamicObjectCollection) model.getValue(PERM_ROLE);
		DynamicObjectCollection users = (DynamicObjectCollection) model.getValue(PERM_USER);

		DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "pa_reportdefinition",
				"id,perm_role,perm_user,publishtime");
		DynamicObjectCollection oldPermRoleList = report.getDynamicObjectCollection(PERM_ROLE);
		DynamicObjectCollection oldPermUserList = report.getDynamicObjectCollection(PERM_USER);

		// From the definition page or a list, grants are merged. Form entries whose base-data id
		// is already stored are dropped and the rest are appended, so existing grants are kept and
		// none are duplicated. Example: stored roles {1,2} and chosen roles {2,3} give stored
		// roles {1,2,3}. Role ids are compared as strings and user ids as longs, the same way on
		// both sides.
		switch (sourceParentPageByShowFrom()) {
		case "pa_reportdefinition":
		case "bos_list":
			List<String> oldPermRoleIdList = oldPermRoleList.stream()
					.map(dy -> dy.getString("fbasedataid_id"))
					.collect(Collectors.toList());
			List<Long> oldPermUserIdList = oldPermUserList.stream()
					.map(dy -> dy.getLong("fbasedataid_id"))
					.collect(Collectors.toList());
			roles.removeIf(role -> oldPermRoleIdList.contains(role.getString("fbasedataid_id")));
			users.removeIf(user -> oldPermUserIdList.contains(user.getLong("fbasedataid_id")));
			oldPermRoleList.addAll(roles);
			oldPermUserList.addAll(users);

			report.set("publishtime", new Date());
			break;
		case "pa_publication_management":
			// From publication management, the form lists replace the stored ones, so removing a
			// grant in the form revokes it.
			report.set(PERM_ROLE, roles);
			report.set(PERM_USER, users);

			report.set("publishtime", new Date());
			break;
		default:
			break;
		}

		SaveServiceHelper.save(new DynamicObject[] { report });
	}

	/**
	 * Returns the parent form's entity id, or an empty string when there is no parent view, which
	 * matches no case in the switches.
	 */
	private String sourceParentPageByShowFrom() {
		String sourceParentPageNumber = "";
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			sourceParentPageNumber = parentView.getEntityId();
		}
		return sourceParentPageNumber;
	}

	private Long getReportId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("reportId");
	}

	/**
	 * Opens form pa_publication modally, passing the report id as the custom parameter reportId,
	 * which getReportId reads back.
	 */
	public static void jumpMe(IFormView view, Long reportId) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pa_publication");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("reportId", reportId);

		view.showForm(formShowParameter);
	}
}
