/*
 * Copies the scheme and analysis model into their display fields after binding, then clears the
 * changed flag so that opening the log form does not mark it as edited.
 */
package kd.macc.faf.dataextract.formplugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FAFTasklogFromPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        model.setValue("syncscheme", model.getValue("syncdatascheme"));
        model.setValue("analysismodelshow", model.getValue("analysismodel"));
        model.setDataChanged(false);
    }
}
