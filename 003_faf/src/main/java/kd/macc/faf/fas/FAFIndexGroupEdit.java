/*
 * After a successful save-and-new, the saved group's parent id is put in the page cache. The new
 * record created next reads it back and fills in its parent, so consecutive groups land under the
 * same parent.
 */
package kd.macc.faf.fas;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class FAFIndexGroupEdit extends AbstractBillPlugIn {

    // 保存并新增后沿用缓存的上级分组
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object tree_parent_id = this.getPageCache().get("parent_id");
        if (tree_parent_id != null) {
            // The cache holds the id as a string, so it is converted back to a Long before it is
            // set.
            this.getModel().setValue("parent", Long.valueOf(String.valueOf(tree_parent_id)));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        OperationResult operationResult = args.getOperationResult();
        if (args.getSource() instanceof SaveAndNew && operationResult.isSuccess()) {
            // The parent is read from the record just saved, before the form moves on to the new
            // one.
            Object parent_id = this.getModel().getValue("parent_id");
            this.getPageCache().put("parent_id", String.valueOf(parent_id));
        }
    }
}
