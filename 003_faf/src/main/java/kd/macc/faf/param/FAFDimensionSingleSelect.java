/*
 * Runs a single-pick dimension dialog. openF7 loads the dimensions configured for a source and
 * parameter source, removes the excluded ids, and passes the rest as JSON in "olapDimmension" to
 * the "faf_dimensionselectf7" form. When that form is created, the JSON is turned back into
 * dimension objects and written as grid rows. On OK, a row handed over by EntryUtil.selectToDo
 * becomes an FAFF7Return of id, name and number, which is returned to the caller before the dialog
 * closes.
 */
package kd.macc.faf.param;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.helper.FAFDataSourceConfigHelper;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.util.EntryUtil;

/**
 * 维度单选F7
 */
public class FAFDimensionSingleSelect extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String olapDimmension = (String) formShowParameter.getCustomParam("olapDimmension");
        List<OlapServerDimemsionMetaInfo> list = SerializationUtils.fromJsonStringToList(olapDimmension
                , OlapServerDimemsionMetaInfo.class);

        // A null or empty list leaves the grid without rows. Row i gets the number, name and id of
        // the i-th dimension, in the order they were serialized.
        if (list != null && list.size() > 0) {
            this.getModel().batchCreateNewEntryRow("entryentity", list.size());
            int i = 0;
            for (OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo : list) {
                this.getModel().setValue("dimnumber", olapServerDimemsionMetaInfo.getNumber(), i);
                this.getModel().setValue("dimname", olapServerDimemsionMetaInfo.getName(), i);
                this.getModel().setValue("dimid", olapServerDimemsionMetaInfo.getId(), i);
                i++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // Each row passed by EntryUtil.selectToDo goes to returnData, which returns it and
            // closes the dialog.
            EntryUtil.selectToDo(this, "entryentity", this::returnData);
        }
    }

    private void returnData(DynamicObject dynamicObject) {
        String number = dynamicObject.getString("dimnumber");
        String name = dynamicObject.getString("dimname");
        Long id = dynamicObject.getLong("dimid");
        FAFF7Return faff7Return = new FAFF7Return(id, name, number);
        IFormView view = this.getView();
        view.returnDataToParent(faff7Return);
        // Closing right after returning hands this FAFF7Return to the caller callback that openF7
        // registered.
        view.close();
    }

    public static void openF7(AbstractFormPlugin that,
                              OlapFromServiceEnum olapFromServiceEnum, String paramsrc,
                              Set<Long> notNeedShowDimIds, String closeCallBackName) {
        // A null exclusion set is treated as empty, so every configured dimension is shown.
        if (notNeedShowDimIds == null) {
            notNeedShowDimIds = Collections.EMPTY_SET;
        }
        Collection<OlapServerDimemsionMetaInfo> values = FAFDataSourceConfigHelper.
                getDimensionFromParamSetting(olapFromServiceEnum, paramsrc);

        // Copied to a new local because the lambda needs an effectively final variable. removeIf
        // works on the collection returned by the helper, so that collection must allow removal.
        Set<Long> finalNotNeedShowDimIds = notNeedShowDimIds;
        values.removeIf(p -> finalNotNeedShowDimIds.contains(p.getId()));

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("olapDimmension", SerializationUtils.toJsonString(values));
        formShowParameter.setFormId("faf_dimensionselectf7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(that, closeCallBackName));
        that.getView().showForm(formShowParameter);
    }
}
