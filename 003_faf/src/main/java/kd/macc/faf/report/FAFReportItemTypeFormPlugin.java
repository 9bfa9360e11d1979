/*
 * Edits a report item group. Once the loaded group is referenced elsewhere, its dimension field is
 * disabled. The dimension picker lists only dimensions whose dimensiontype is one of the codes in
 * filterDimensionTypes.
 */
package kd.macc.faf.report;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

/**
 * @Description: 报表项目分组-form页面插件
 */
public class FAFReportItemTypeFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private static final String[] filterDimensionTypes = {"1", "2", "4"};

	@Override
	public void afterLoadData(EventObject e) {
		Long id = (Long)this.getModel().getDataEntity().getPkValue();
		// The reference check uses the loaded group's primary key, and a referenced group keeps
		// its dimension visible but cannot change it.
		boolean isRefrenced = BaseDataRefrenceHelper.isRefrenced("pa_reportitemtype", id);
		if (isRefrenced) {
			this.getView().setEnable(false, "dimension");
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit dimension = this.getView().getControl("dimension");
		// Without this registration, beforeF7Select would not be called for the dimension field.
		dimension.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		 String name = evt.getProperty().getName();
		if ("dimension".equals(name)) {
			ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
			// The filter replaces any filter already set on the list parameter.
			listFilterParameter.setFilter(new QFilter("dimensiontype", "in", filterDimensionTypes));
		}
	}
}
