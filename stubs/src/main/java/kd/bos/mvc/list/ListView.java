// Stand-in for the Kingdee Cosmic platform: the view of an open list.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public abstract class ListView implements IFormView {

    public abstract ListSelectedRowCollection getSelectedRows();
}
