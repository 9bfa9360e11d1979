/*
 * Shows a preview of a model's fields. The field names come in the custom parameter
 * "had_selectField". When new data is created, a text field is filled with the number of fields.
 * After data binding, the grid "preview_entry" gets one column per field, built by a client-side
 * call and not from static metadata.
 */
package kd.macc.faf.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p> 模型字段预览页面 </p>
 */
public class FAFPreviewModelFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The same custom parameter is read again here; the grid columns follow the list's order.
        List<String> headerList =
                (List<String>) this.getView().getFormShowParameter().getCustomParam("had_selectField");
        this.createGrid(headerList, "preview_entry");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        List<String> headerList =
                (List<String>) this.getView().getFormShowParameter().getCustomParam("had_selectField");
        // The message is localized and takes the list size. For example, five field names give a
        // sentence saying the model has 5 fields.
        this.getModel()
                .setValue(
                        "textfield",
                        String.format(
                                ResManager.loadKDString(
                                        "当前分析模型共有%s个字段",
                                        "FAFPreviewModelFormPlugin_0",
                                        "macc-faf-formplugin"), headerList.size()));
    }

    private void createGrid(Collection<String> headersList, String gridKey) {
        // The action payload names the target control, the client method "createGridColumns", and
        // its arguments.
        Map<String, Object> meta = new HashMap<>(3);
        meta.put("key", gridKey);
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>(3);
        args.put("columns", createColumns(headersList));
        // The arguments are wrapped in a one-element array, giving the client method one parameter
        // object that holds the columns.
        meta.put("args", new Map[]{args});
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Queuing an InvokeControlMethod action makes the client run createGridColumns on the grid
        // when this response is applied.
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    public List<Map<String, Object>> createColumns(Collection<String> headersList) {
        // The two extra capacity slots only size the list; it holds exactly one column per header.
        List<Map<String, Object>> cols = new ArrayList(headersList.size() + 2);
        Iterator<String> colIt = headersList.iterator();
        while (colIt.hasNext()) {
            cols.add(createColumn(colIt.next()));
        }
        return cols;
    }


    /**
     * The header text and the data index are both the field name itself, so each column binds to
     * the row value under that name.
     */
    public Map<String, Object> createColumn(String key) {
        Map<String, Object> map = new HashMap<>(3);
        map.put("header", new LocaleString(key));
        map.put("visible", Boolean.TRUE);
        map.put("dataIndex", key);
        return map;
    }
}
