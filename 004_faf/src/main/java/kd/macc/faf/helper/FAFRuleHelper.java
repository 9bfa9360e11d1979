/*
 * Static helpers for rule setup. One builds a filter for analysis models with a period-necessity
 * dimension whose type is not "4". The other turns a query result into combo box items.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFRuleHelper {
    private static final String VIEW_LISTF7_BASEDATA = "bos_listf7";
    private static final String VIEW_LISTF7_ASSISTANT = "bos_assistantdata_detail";

    public static QFilter getAnalysisPeriodFilter() {
        QFilter filter = new QFilter("dimension_entry.necessity_dim", "=", "1");
        filter.and("dimension_entry.dimension.dimensiontype", "!=", "4");
        return filter;
    }

    public static List<ComboItem> getComboItems(String entityName, QFilter filter) {
        // Rows come back sorted by number and the items keep that order. Each item's caption is
        // the name and its value is the id as a string. A null or empty result gives an empty
        // list.
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityName, "id,name,number,enable", filter.toArray(), "number");
        if (dataCol != null && !dataCol.isEmpty()) {
            List<ComboItem> comboItems = new ArrayList<>(dataCol.size());

            for (DynamicObject obj : dataCol) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(obj.getString("name")));
                item.setValue(String.valueOf(obj.getLong("id")));
                item.setItemVisible(true);
                comboItems.add(item);
            }

            return comboItems;
        } else {
            return Collections.emptyList();
        }
    }
}
