/*
 * Runs a modal dialog that lists candidate fields as rows of an entry grid and sends the picked
 * fields back to the caller. A caller uses openBy, which passes a number-to-name map of available
 * fields and a comma-separated string of numbers already chosen. afterCreateNewData builds one row
 * per map entry, and afterBindData then pre-selects the rows whose number is in that string.
 * Pressing OK reads the grid's selected rows into a new number-to-name map and returns it to the
 * parent view under the action id given to openBy.
 */
package kd.macc.faf.designer;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FAFSelectFieldDialogPlugin extends AbstractFormPlugin {

    /**
     * Form id of the dialog that openBy opens; the grid rows are read and written through
     * FIELD_FIELD_ENTRY.
     */
    private static final String FORMID = "pa_fieldselect_dialog";
    private static final String FIELD_FIELD_ENTRY = "field_entry";

    /**
     * Custom parameter keys shared by openBy, which writes them, and the load handlers, which read
     * them back.
     */
    public static final String PARAM_HAD_SELECTFIELD = "had_selectField";
    public static final String PARAM_AVAILABLE_FIELD = "param_available_field";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners(new String[] { "btnok" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        // Map key is the field number and value is its display name, in the shape openBy received
        // it.
        Map<String, String> availableFields = (Map<String, String>) fsp.getCustomParam(PARAM_AVAILABLE_FIELD);
        Set<Map.Entry<String, String>> entries = availableFields.entrySet();
        if (entries.size() > 0) {
            // All rows are created in one batch and filled while the model is in init mode;
            // updateView afterwards redraws the grid with the new rows.
            model.beginInit();
            model.batchCreateNewEntryRow(FIELD_FIELD_ENTRY, entries.size());
            DynamicObjectCollection entryEntity = model.getEntryEntity(FIELD_FIELD_ENTRY);
            int i = 0;
            // Rows are filled in the map's iteration order, so row i takes the i-th entry: key
            // goes to "number" and value to "name".
            for (Map.Entry<String, String> entry : entries) {
                DynamicObject dynamicObject = entryEntity.get(i);
                dynamicObject.set("name", entry.getValue());
                dynamicObject.set("number", entry.getKey());
                i++;
            }
            model.endInit();
            this.getView().updateView(FIELD_FIELD_ENTRY);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String hadSelectField = (String) fsp.getCustomParam(PARAM_HAD_SELECTFIELD);
        if (StringUtils.isNotEmpty(hadSelectField)) {
            IDataModel model = this.getModel();
            int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
            // A set drops repeated numbers, so "a,a,b" counts as two wanted fields.
            Set<String> selectFieldSet = new HashSet<>(Arrays.asList(hadSelectField.split(",")));
            EntryGrid entryGrid = this.getControl(FIELD_FIELD_ENTRY);
            // Sized to the number of distinct wanted fields; j counts how many rows actually
            // matched. For "a,b,x" with "a" on row 0 and "b" on row 2, the array ends as [0,2,0],
            // j is 2, and the copy below passes [0,2].
            int[] selectIdx = new int[selectFieldSet.size()];
            int j = 0;
            for (int i = 0; i < entryRowCount; i++) {
                if (selectFieldSet.contains((String) model.getValue("number", i))) {
                    selectIdx[j++] = i;
                }
            }
            // only the rows actually found, so unmatched fields do not select row 0
            entryGrid.selectRows(Arrays.copyOf(selectIdx, j), 0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if ("btnok".equals(key)) {
            int entryRowCount = model.getEntryRowCount(FIELD_FIELD_ENTRY);
            EntryGrid entry = this.getControl(FIELD_FIELD_ENTRY);
            int[] selectRows = entry.getSelectRows();
            // Built fresh from the grid's current selection, so rows preselected and then
            // deselected are left out; no selection returns an empty map.
            Map<String, String> choiceFields = new HashMap<String, String>(entryRowCount);
            for (int selectRow : selectRows) {
                Object number = model.getValue("number", selectRow);
                Object name = model.getValue("name", selectRow);
                choiceFields.put(number.toString(), name.toString());
            }

            // The dirty flag is cleared so the close right after is not taken as leaving unsaved
            // edits.
            model.setDataChanged(false);
            view.returnDataToParent(choiceFields);
            view.close();
        }
    }

    public static void openBy(AbstractFormPlugin plugin, Map<String, String> availableField, String selectField, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(FORMID);
        fsp.setCaption(ResManager.loadKDString("请选择", "FAFSelectFieldDialogPlugin_0", "macc-faf-formplugin", new Object[0]));
        fsp.setCustomParam(PARAM_AVAILABLE_FIELD, availableField);
        fsp.setCustomParam(PARAM_HAD_SELECTFIELD, selectField);
        // The parent plugin gets the returned map through its close callback, told apart from
        // other dialogs by actionId.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));

        plugin.getView().showForm(fsp);
    }
}
