/*
 * Collects the selected row indexes of an entry grid and, when a callback is given, hands it each
 * selected row's data object in index-array order, returning the indexes either way.
 */
package kd.macc.faf.util;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class EntryUtil {

    /**
     * 选择的行
     */
    public static int[] selectToDo(AbstractFormPlugin abstractFormPlugin, String entityName, Consumer<DynamicObject> comsumer) {
        EntryGrid entryGrid = abstractFormPlugin.getView().getControl(entityName);
        int[] selectedRow = entryGrid.getSelectRows();
        // With no callback the indexes are returned without touching the data model.
        if (null == comsumer) {
            return selectedRow;
        }

        IDataModel model = entryGrid.getModel();
        for (int i = 0; i < selectedRow.length; i++) {
            DynamicObject rowEntity = (DynamicObject) model.getEntryRowEntity(entityName,
                    selectedRow[i]);
            comsumer.accept(rowEntity);
        }
        return selectedRow;
    }
}
