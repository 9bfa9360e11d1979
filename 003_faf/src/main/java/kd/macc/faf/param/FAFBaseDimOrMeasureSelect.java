/*
 * Provides the shared form plugin behind the dimension and member pickers. It opens a modal picker
 * form and passes the import source to it as a custom parameter, labels the "system" field from
 * that source, and opens a single-select lookup list of models for that field. When the lookup
 * closes with action id "dimension_system" or "member_system", the chosen row's name, primary key
 * and number are written into the "system", "systemid" and "systemnumber" fields, which subclasses
 * read later.
 */
package kd.macc.faf.param;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 维度或成员基类
 *
 */
public class FAFBaseDimOrMeasureSelect extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both keys get click listeners here, but this class has no click handler, so subclasses
        // decide what each click does.
        this.addClickListeners(new String[]{ "system", "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String systemImport = (String)formShowParameter.getCustomParam("systemimport");
        // The caption stays as designed when "systemimport" is null or empty. "bcm" gets the
        // consolidation caption, and any other value, not only "epm", falls through to the budget
        // caption.
        if(systemImport !=null && !systemImport.isEmpty()){
            TextEdit systemEdit = this.getControl("system");
            switch (systemImport){
                case "bcm" :
                    systemEdit.setCaption(new LocaleString(ResManager.loadKDString("合并体系","FAFBaseDimOrMeasureSelect_0",
                        "macc-faf-formplugin")));
                    break;
                case "epm":
                default: systemEdit.setCaption(new LocaleString(ResManager.loadKDString("预算体系","FAFBaseDimOrMeasureSelect_1",
                        "macc-faf-formplugin")));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (key) {
            case "dimension_system":
            case "member_system":
                // Only a list selection is read, so any other return data leaves the fields
                // untouched. The first row is taken, which matches the single-select lookup opened
                // by showSystem.
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) returnData;
                    ListSelectedRow row = rowCollection.get(0);
                    IDataModel model = this.getModel();
                    model.setValue("system", row.getName());
                    model.setValue("systemid", row.getPrimaryKeyValue());
                    model.setValue("systemnumber", row.getNumber());
                }
            default:break;
        }
    }

    /**
     * 维度或者成员
     * @param that
     * @param formId
     * @param systemImport
     * @param closeCallBackName
     */
    public static void showDimOrMember(AbstractFormPlugin that, String formId,String systemImport,String closeCallBackName){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setCustomParam("systemimport",systemImport);
        // The caller's own "anaSystemId" parameter is forwarded under the key "analysis_system",
        // which the opened picker reads back when filtering and saving.
        formShowParameter.setCustomParam("analysis_system", that.getView().getFormShowParameter().getCustomParam("anaSystemId"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is bound to the caller plugin, so the picker's returned data arrives
        // in that plugin's closedCallBack under closeCallBackName.
        formShowParameter.setCloseCallBack(new CloseCallBack(that, closeCallBackName));
        that.getView().showForm(formShowParameter);
    }

    /**
     * 体系
     * @param that
     * @param closeCallBackName
     */
    public void showSystem(AbstractFormPlugin that,String closeCallBackName){

        ListShowParameter bsp = new ListShowParameter();
        IFormView view = that.getView();
        // The lookup's source list is chosen from the current form's "systemimport": "bcm" lists
        // bcm_model and "epm" lists epm_model. For any other value no bill form id is set.
        String systemImport = (String)view.getFormShowParameter().getCustomParam("systemimport");
        if("bcm".equals(systemImport)){
            bsp.setBillFormId("bcm_model");
        }else if("epm".equals(systemImport)){
            bsp.setBillFormId("epm_model");
        }
        bsp.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setHeight("580px");
        css.setWidth("960px");
        bsp.getOpenStyle().setInlineStyleCss(css);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setShowTitle(false);
        // Lookup mode with multi-select off returns at most one chosen row, which closedCallBack
        // above reads as row 0.
        bsp.setLookUp(true);
        bsp.setMultiSelect(false);
        bsp.setCloseCallBack(new CloseCallBack(that,closeCallBackName));
        view.showForm(bsp);
    }
}
