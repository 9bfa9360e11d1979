/*
 * Manages the dimension records (pa_dimension) of one analysis system, whose id arrives as the
 * custom parameter "anaSystemId". That id filters the list, becomes the default system of new
 * records, and is written into every dimension imported here. Toolbar clicks either open a lookup
 * of enabled ai_asstacttype records or a dimension selection page for "bcm"/"epm", and
 * closedCallBack handles both results. Lookup selections become new dimension records that are
 * built through a template builder and saved in one batch, skipping numbers the system already
 * has. A successful delete refreshes an embedding pa_anasystemconfig page and drops EPM dimension
 * mappings for the deleted ids.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.ImportDimensionTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.handle.DataImportFactoryBuilder;
import kd.macc.faf.param.FAFDimensionSelect;
import kd.macc.faf.template.FAFDynamicObjectTemplate;
import kd.macc.faf.template.FAFFrameworkTemplate;
import kd.macc.faf.template.FAFTemplate;

public class FAFDimensionList extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Toolbar item clicks arrive in itemClick only because of this registration.
		this.addItemClickListeners(new String[]{"_toolbar_"});
	}

	public void setFilter(SetFilterEvent e) {
		// A null or zero id means no analysis system was passed, so no filter is added and the
		// list shows records of every system.
		Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
		if (anaSystemId != null && anaSystemId != 0L) {
			QFilter filter = new QFilter("system", "=", anaSystemId);
			e.addCustomQFilter(filter);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		Long anaSystemId = (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
		if (anaSystemId != null && anaSystemId != 0L) {// 设置新建数据包时的默认会计体系
			e.getParameter().setCustomParam("system", anaSystemId);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case "importdatafromasstact":
				showAsstactF7Page();
				break;
			// Both keys share one path; the key is passed as both arguments of showDimension, and
			// closedCallBack matches the same two strings as action ids.
			case "bcm":
			case "epm":
				showDimensionSelect(itemKey);
				break;
			default:
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// Cleanup runs only when the delete operation reports success.
		if ("delete".equals(operateKey) && operationResult.isSuccess()) {
			IFormView parentView = this.getView().getParentView();
			// The parent is refreshed only when this list is embedded in the analysis system
			// configuration page; sendFormAction pushes the parent's refreshed state to the
			// client.
			if (parentView != null && "pa_anasystemconfig".equals(parentView.getEntityId())) {
				parentView.updateView();
				this.getView().sendFormAction(parentView);
			}
			List<Object> successPkIds = operationResult.getSuccessPkIds();
			if (successPkIds != null && !successPkIds.isEmpty()) {
				// Primary keys are converted through their string form, so each must be a numeric
				// string or a number. The mapping cleanup is always requested for the EPM service.
				Set<Long> deleteIdSet = successPkIds.stream().map(pkId -> Long.parseLong(String.valueOf(pkId))).collect(Collectors.toSet());
				DataImportFactoryBuilder.deleteDimensionMapping(OlapFromServiceEnum.EPM, deleteIdSet);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		IFormView view = this.getView();
		// A null return means the lookup was closed without a selection, so nothing is imported or
		// refreshed.
		if ("importdatafromasstact".equals(actionId)) {
			// 从asstact导入动态对象
			if (returnData != null) {
				this.importDimensionFromAsstact(returnData);
				// 动态对象列表刷新数据
				view.updateView();
			}
		} else if (returnData != null && ("epm".equals(actionId) || "bcm".equals(actionId))) {
			// 刷新父页面
			IFormView parentView = view.getParentView();
			if (parentView != null && "pa_anasystemconfig".equals(parentView.getEntityId())) {
				parentView.updateView();
				view.sendFormAction(parentView);
			}

			// For the "epm" and "bcm" actions the returned data is expected to be a ResultDTO.
			ResultDTO result = (ResultDTO) returnData;
			if (result.isExceptionInterrupt()) {// 是否发生异常
				view.showMessage(ResManager.loadKDString("引入维度发生异常，请联系相关人员排查", "FAFDimensionList_4", "macc-faf-formplugin", new Object[0]));
			} else {
				int success = result.getSuccess();
				int failure = result.getFailure();
				String message = result.getMessage();
				// The plain success text is shown only with no failures and no message. For
				// example, success 5, failure 0 and a null message gives the five-saved text,
				// while failure 1 switches to the mixed text with the reason.
				if (failure == 0 && message == null) {
					view.showMessage(String.format(ResManager.loadKDString("成功保存%d条维度", "FAFDimensionSelect_0", "macc-faf-formplugin", new Object[0]), success));
				} else {
					view.showMessage(String.format(ResManager.loadKDString("成功%1$d条，失败%2$d条，原因：%3$s", "FAFDimensionSelect_1", "macc-faf-formplugin", new Object[0]), success, failure, message));
				}
			}
			// Reloads the list so the newly imported dimensions appear.
			view.invokeOperation("refresh");
		}
	}

	private void importDimensionFromAsstact(Object returnData) {
		// The lookup returns its selected rows; only their primary keys are used to load the full
		// records.
		Object[] primaryKeyValues = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "ai_asstacttype");
		// Existing numbers are compared against the prefixed, lowercased numbers that
		// getImportDimensionNumber produces.
		List<String> dimensionNumbersOfCurrentSystem = BusinessDataServiceHelper
				.loadFromCache("pa_dimension", new QFilter("system", "=", getAnaCurrentSystemId()).toArray())
				.values().stream().map(dimensionObj -> dimensionObj.getString("number")).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(dynamicObjectMap)) {
			this.buildAndSaveDimensionThroughImport(dynamicObjectMap, dimensionNumbersOfCurrentSystem);
		}

	}

	/**
	 * 从核算辅助属性引入的维度对象
	 *
	 * @param dynamicObjectMap                辅助属性数据
	 * @param dimensionNumbersOfCurrentSystem 当前会计体系中已经存在的维度对象
	 */
	private void buildAndSaveDimensionThroughImport(Map<Object, DynamicObject> dynamicObjectMap, List<String> dimensionNumbersOfCurrentSystem) {

		String nameLocalStr = FAFFrameworkTemplate.getName();
		String numberLocalStr = FAFFrameworkTemplate.getNumber();
		// Collects "name[number]" labels for records skipped as duplicates. Every value array
		// added to the builder below must follow the field order given to setFields: six header
		// values, then an array of entry rows. The values put before template() are shared by
		// every built record.
		List<String> existDimensionNumberList = new ArrayList<>();
		// 构建框架数据包默认对象
		FAFTemplate.Builder builder = FAFDynamicObjectTemplate
				.create("pa_dimension")
				.propsCommon()
				.put("isdefault", "0")
				.put("system", getAnaCurrentSystemId())
				.put("typefield", ' ')
				.put("grouptype", ' ')
				.put("group_id", 0)
				.put("systemsource", "1")
				.template()
				.setFields(new Object[]{"number", "name", "dimensiontype", "dimensionsource", "assistantsource", "asstacttype_id",
						new Object[]{"fieldnumber", "fieldname", "datatype", "dimensionentryentity",},
				});

		for (DynamicObject dynamicObject : dynamicObjectMap.values()) {
			Object id = dynamicObject.get("id");
			String datatype = dynamicObject.getString("datatype");
			String name = dynamicObject.getString("name");
			String number = this.getImportDimensionNumber(dynamicObject.getString("number"));
			// Names are cut to at most 100 characters, and a null name becomes an empty string.
			String nameStr = name == null ? "" : name.substring(0, Math.min(name.length(), 100));
			// A number that already exists in the current system is reported instead of being
			// saved again.
			if (dimensionNumbersOfCurrentSystem.contains(number)) {
				existDimensionNumberList.add(nameStr + '[' + number + ']');
				continue;
			}
			// Source data types map to dimension types: base data keeps its value source as the
			// dimension source, text and boolean get a blank source, and assistant data carries
			// its assistant type as the assistant source. Any other type adds no record.
			switch (ImportDimensionTypeEnum.getEnumByCode(datatype)) {
				case BASE_DATA:
					// 基础资料维度
					builder.addValues(new Object[]{
							number,
							nameStr,
							String.valueOf(FAFDimensionTypeEnum.DATABASE.getCode()),
							dynamicObject.get("valuesource_id"),
							0,
							id,
							new Object[]{
									new Object[]{"number", numberLocalStr, '5'},
									new Object[]{"name", nameLocalStr, '5'},
							},
					});
					break;
				case TEXT:
				case BOOL:
					// 文本类型或者布尔类型
					builder.addValues(new Object[]{
							number,
							nameStr,
							String.valueOf(FAFDimensionTypeEnum.OTHER.getCode()),
							' ',
							0,
							id,
							new Object[]{
									new Object[]{"number", numberLocalStr, '5'},
									new Object[]{"name", nameLocalStr, '5'},
							},
					});
					break;
				case ASSISTANT_DATA:
					// 辅助资料维度
					builder.addValues(new Object[]{
							number,
							nameStr,
							String.valueOf(FAFDimensionTypeEnum.ASSISTANTDATA.getCode()),
							' ',
							dynamicObject.get("assistanttype_id"),
							id,
							new Object[]{
									new Object[]{"number", numberLocalStr, '5'},
									new Object[]{"name", nameLocalStr, '5'},
							},
					});
					break;
				default:
			}
		}
		// 保存框架数据默认包
		SaveServiceHelper.save(builder.finish().getDynamicObjects());

		// Duplicates are reported only after the save, together with the name of the current
		// analysis system.
		if (!CollectionUtils.isEmpty(existDimensionNumberList)) {
			DynamicObject anaSystem = BusinessDataServiceHelper.loadSingleFromCache("pa_anasystemsetting", "number,name",
					new QFilter("id", "=", getAnaCurrentSystemId()).toArray());
			getView().showErrorNotification(String.format(
					ResManager.loadKDString("维度为%1$s的数据在[%2$s]体系已存在，不允许重复", "FAFDimensionList_3", "macc-faf-formplugin", new Object[0]),
					StringUtils.join(existDimensionNumberList.toArray(), "，"),
					anaSystem.getString("name")
			));
		}
	}

	/**
	 * Example: number "Abc" becomes "pa_Abc" and then "pa_abc". A longer number keeps only the
	 * first 25 characters of the prefixed text, which is 22 characters of the original. The fixed
	 * locale keeps the case mapping independent of the server locale.
	 */
	private String getImportDimensionNumber(String number) {
		// 加前缀后截取至最多25位并转为小写
		String numberWithPrefix = "pa_" + number;
		return numberWithPrefix.substring(0, Math.min(numberWithPrefix.length(), 25)).toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Returns null when the list was opened without the parameter; the value is used as is in
	 * filters and in the builder.
	 */
	private Long getAnaCurrentSystemId() {
		return (Long) this.getView().getFormShowParameter().getCustomParam("anaSystemId");
	}

	/**
	 * Opens a modal lookup list of ai_asstacttype restricted to enable = 1. The chosen rows come
	 * back through closedCallBack under the action id "importdatafromasstact".
	 */
	private void showAsstactF7Page() {

		ListShowParameter fsp = new ListShowParameter();
		fsp.setFormId("bos_listf7");
		fsp.setBillFormId("ai_asstacttype");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss value = new StyleCss();
		value.setHeight("580px");
		value.setWidth("960px");
		fsp.getOpenStyle().setInlineStyleCss(value);
		fsp.setHasRight(true);
		fsp.setLookUp(true);
		fsp.setShowTitle(false);
		fsp.setCustomParam("systemimport", "importdatafromasstact");
		fsp.setCloseCallBack(new CloseCallBack(this, "importdatafromasstact"));
		fsp.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("enable", "=", "1")), null));
		this.getView().showForm(fsp);
	}

	private void showDimensionSelect(String importTypeKey) {
		FAFDimensionSelect.showDimension(this, importTypeKey, importTypeKey);
	}

}
