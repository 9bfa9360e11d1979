/*
 * Opens a base-data entity in the single-select F7 list form "bos_listf7" as a 960×580 modal
 * lookup, with an optional "in" filter and extra custom params. The chosen row reaches the calling
 * plugin's close callback under actionId.
 */
package kd.macc.faf.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 基础资料工具类
 */
public class BaseDataUtil {

    /**
     * 以单选F7列表打开基础资料，关闭时回调actionId
     *
     * @param plugin       表单插件
     * @param entityNumber 基础资料实体标识
     * @param actionId     回调标识
     * @param filterName   过滤字段名，为空时不过滤
     * @param filterValues 过滤字段的取值
     * @param customParams 自定义参数
     */
    public static void openF7List(AbstractFormPlugin plugin, String entityNumber, String actionId, String filterName,
                                  Collection<Long> filterValues, Map<String, ?> customParams) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(entityNumber);
        lsp.setLookUp(true);
        lsp.setMultiSelect(false);
        lsp.setShowTitle(false);
        // The filter is added only when both a non-empty field name and a non-null value
        // collection are given; otherwise the list is not restricted.
        if (StringUtils.isNotEmpty(filterName) && filterValues != null) {
            lsp.getListFilterParameter().getQFilters().add(new QFilter(filterName, "in", filterValues));
        }
        if (customParams != null) {
            // Caller params are merged into the list's own custom params.
            lsp.getCustomParams().putAll(customParams);
        }
        StyleCss css = new StyleCss();
        css.setHeight("580px");
        css.setWidth("960px");
        lsp.getOpenStyle().setInlineStyleCss(css);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(lsp);
    }
}
