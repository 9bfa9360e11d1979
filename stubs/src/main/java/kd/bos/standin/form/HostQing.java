// Stand-in for the Kingdee Cosmic platform: the Qing analysis page of a form whose plug-in is a Qing data provider.
package kd.bos.standin.form;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.standin.db.Sql;

/**
 * Opening the page asks the provider for its meta and then its data (rows from 1, at most {@link #LIMIT}) and prints
 * them. Saving the analysis stores a row of t_qing_bill: its filter is the JSON of the form's application (AppId) and
 * the page's custom parameters (CustomParams), as Qing keeps them for a saved analysis.
 */
final class HostQing {

    private static final int LIMIT = 100;

    private HostQing() {
    }

    static IQingDataProvider provider(HostView view) {
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (plugin instanceof IQingDataProvider) {
                return (IQingDataProvider) plugin;
            }
        }
        return null;
    }

    static void show(HostView view) {
        IQingDataProvider provider = provider(view);
        if (provider == null) {
            return;
        }
        QingMeta meta = provider.getMeta(view.getPageId());
        StringJoiner columns = new StringJoiner(" | ");
        for (Field field : meta.getColumns()) {
            columns.add(field.getKey() + " " + field.getName());
        }
        print("[qing] " + view.getEntityId() + " columns: " + columns);
        QingData data = provider.getData(view.getPageId(), 1, LIMIT);
        List<Object[]> rows = data.getRows();
        print("[qing] " + rows.size() + " row(s)");
        for (int i = 0; i < rows.size(); i++) {
            StringJoiner cells = new StringJoiner("  ");
            for (Field field : meta.getColumns()) {
                Integer index = data.getDataindex().get(field.getKey().toLowerCase());
                cells.add(field.getKey() + "=" + Texts.value(index == null || index >= rows.get(i).length ? null : rows.get(i)[index]));
            }
            print("  " + i + ": " + cells);
        }
    }

    /** Saves the analysis; false when the form is no Qing page. */
    static boolean save(HostView view) {
        if (provider(view) == null) {
            return false;
        }
        Map<String, Object> customParams = new LinkedHashMap<>();
        view.getFormShowParameter().getCustomParams().forEach((key, value) -> customParams.put(key, value == null ? null : value.toString()));
        Map<String, Object> filter = new LinkedHashMap<>();
        filter.put("AppId", view.json.getString("appId"));
        filter.put("CustomParams", customParams);
        long id = IDService.get().genLongId();
        Sql.execute("INSERT INTO t_qing_bill (fid, ffilter) VALUES (?, ?)",
                new Object[] {id, JSON.toJSONString(filter).getBytes(StandardCharsets.UTF_8)});
        print("[result] Qing analysis saved (t_qing_bill " + id + ")");
        return true;
    }

    private static void print(String line) {
        Host.get().print(line);
    }
}
