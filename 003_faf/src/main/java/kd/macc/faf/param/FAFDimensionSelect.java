/*
 * Drives the dimension picker opened by showDimension. After a model is chosen, it loads all
 * dimensions of that model from the OLAP source named by "systemimport", drops those already
 * mapped for the current analysis system, and fills the entry grid with the rest. The remaining
 * dimensions are also kept as JSON in the page cache under "dimcache". On OK, the chosen dimids
 * are looked up in that cache, rebuilt as dimension objects and saved through
 * DataImportFactoryBuilder.saveDimension, whose result is returned to the parent before the form
 * closes.
 */
package kd.macc.faf.param;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.handle.DataImportFactoryBuilder;
import kd.macc.faf.olap.OlapServerBaseMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;
import kd.macc.faf.util.EntryUtil;

/**
 * 维度成员选择
 *
 */
public class FAFDimensionSelect extends FAFBaseDimOrMeasureSelect {

    /**
     * 维度
     *
     * @param that
     * @param systemImport
     * @param closeCallBackName
     */
    public static void showDimension(AbstractFormPlugin that, String systemImport, String closeCallBackName) {
        // Opens the "faf_dimselectf7" form, whose plugin reads the forwarded "analysis_system" and
        // "systemimport" parameters.
        FAFBaseDimOrMeasureSelect.showDimOrMember(that, "faf_dimselectf7", systemImport, closeCallBackName);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String systemImport = (String) formShowParameter.getCustomParam("systemimport");
        switch (key) {
            case "system":
                // "dimension_system" is one of the action ids the base closedCallBack handles, so
                // the picked model lands in the system fields.
                showSystem(this, "dimension_system");
                break;
            case "btnok":
                Long systemId = (Long) model.getValue("systemid");
                // A missing or zero id means no model is chosen. A tip is shown only for "bcm" or
                // "epm"; for any other source the click returns silently.
                if (systemId == null || systemId == 0) {
                    if ("bcm".equals(systemImport)) {
                        view.showTipNotification(
                                ResManager.loadKDString("请选择合并体系", "FAFBaseDimOrMeasureSelect_5", "macc-faf-formplugin"));
                    } else if ("epm".equals(systemImport)) {
                        view.showTipNotification(
                                ResManager.loadKDString("请选择预算体系", "FAFBaseDimOrMeasureSelect_3", "macc-faf-formplugin"));
                    }
                    return;
                }

                List<Long> list = new ArrayList<>(4);
                // Collects the dimid from each row that EntryUtil.selectToDo hands over. If the
                // result is empty, the click stops with a tip.
                EntryUtil.selectToDo(this, "entryentity", p -> list.add(p.getLong("dimid")));
                if (list.isEmpty()) {
                    view.showTipNotification(ResManager.loadKDString("请至少选择一条数据","FAFBaseDimOrMeasureSelect_2", "macc-faf-formplugin"));
                    return;
                }

                String dimCache = this.getPageCache().get("dimcache");
                // The cache was written by initView, so it holds only the dimensions left after
                // the mapping filter for the current model.
                Map<Long, JSONObject> longOlapServerDimensionMetaInfoMap = JSONObject.parseObject(dimCache, HashMap.class);

                // Ids with no cache entry are dropped by the null filter rather than failing, so
                // the saved list can be shorter than the chosen rows.
                List<OlapServerDimemsionMetaInfo> lst = list.stream().map(longOlapServerDimensionMetaInfoMap::get)
                        .filter(Objects::nonNull)
                        .map(p -> JSONObject.parseObject(p.toString(), OlapServerDimemsionMetaInfo.class))
                        .collect(Collectors.toList());
                Long analysisSystemId = (Long) view.getFormShowParameter().getCustomParam("analysis_system");
                // The model number saved alongside the id comes from "systemnumber", which the
                // base class set when the model was picked.
                ResultDTO resultDTO = DataImportFactoryBuilder.saveDimension(OlapFromServiceEnum.getEnum(systemImport), lst, analysisSystemId, systemId, (String) model.getValue("systemnumber"));
                view.returnDataToParent(resultDTO);
                view.close();
            default:
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        //体系被清空时，清空明细数据
        if ("system".equals(propName)) {
            // Only a null or empty value clears the grid; switching to another model is handled in
            // closedCallBack instead.
            if (newValue == null || String.valueOf(newValue).isEmpty()) {
                this.getModel().deleteEntryData("entryentity");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Runs after every close callback, once the base class has stored any picked model.
        // Whenever systemid holds a non-zero id, the grid is rebuilt for it.
        Long systemId = (Long) this.getModel().getValue("systemid");
        if (systemId != null && systemId != 0) {
            this.initView(systemId);
        }
    }

    private void initView(Long moduleId) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Clears the grid first so a reload never mixes rows from two models. For a source other
        // than EPM or BCM, or when the source returns no dimensions, the grid stays empty.
        model.deleteEntryData("entryentity");
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String systemImport = (String) formShowParameter.getCustomParam("systemimport");
        OlapFromServiceEnum typeEnum = OlapFromServiceEnum.getEnum(systemImport);
        if (OlapFromServiceEnum.EPM != typeEnum && OlapFromServiceEnum.BCM != typeEnum) {
            return;
        }
        Map<String, OlapServerDimemsionMetaInfo> olapServerDimensionMetaInfo = RequestFactoryBuilder.getAllDim(typeEnum, param -> {
            param.setModuleId(moduleId);
            return param;
        });
        if(olapServerDimensionMetaInfo.isEmpty()){
            return;
        }
        // Keys the dimensions by id. Collectors.toMap throws IllegalStateException if two
        // dimensions share an id.
        Map<Long, OlapServerDimemsionMetaInfo> data = olapServerDimensionMetaInfo.values().stream()
                .collect(Collectors.toMap(OlapServerBaseMetaInfo::getId, v -> v));
        Long analysisSystemId = (Long) view.getFormShowParameter().getCustomParam("analysis_system");

        String entityNumber;
        String dimensionField;
        String modelField;
        // EPM mappings live in faf_epmdimmapping with epmdimension and epmmodel columns; BCM
        // mappings live in faf_cmdimmapping with cmdimension and cmmodel.
        if (OlapFromServiceEnum.EPM == typeEnum) {
            entityNumber = "faf_epmdimmapping";
            dimensionField = "epmdimension";
            modelField = "epmmodel";
        } else {
            entityNumber = "faf_cmdimmapping";
            dimensionField = "cmdimension";
            modelField = "cmmodel";
        }
        QFilter filter = new QFilter("analysis_system", "=", analysisSystemId)
                .and(new QFilter(modelField, "=", moduleId));
        DynamicObjectCollection dimMappingCol = QueryServiceHelper.query(entityNumber, dimensionField, filter.toArray());

        Set<Long> dimensionIdSet = new HashSet<>(dimMappingCol.size());
        dimMappingCol.forEach(p -> dimensionIdSet.add(p.getLong(dimensionField)));

        // Removes dimensions already mapped for this analysis system and model. Example: source
        // dimensions with ids 1, 2 and 3 and a mapping row for 2 leave rows for 1 and 3, and only
        // those two go into the cache.
        Iterator<Map.Entry<Long, OlapServerDimemsionMetaInfo>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Long dimensionId = iterator.next().getValue().getId();
            if (dimensionIdSet.contains(dimensionId)) {
                iterator.remove();
            }
        }

        // Saved before the grid is filled, so the OK handler can resolve the dimid of any row
        // shown back to its full dimension data.
        this.getPageCache().put("dimcache", JSONObject.toJSONString(data));

        Collection<OlapServerDimemsionMetaInfo> collect = data.values();
        if (collect.size() > 0) {
            // Rows are created in one batch, then filled by index in the map's iteration order.
            // The writes sit between beginInit and endInit, and the grid is refreshed once
            // afterwards.
            model.batchCreateNewEntryRow("entryentity", collect.size());
            model.beginInit();
            int index = 0;
            for (OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo : collect) {
                model.setValue("dimnumber", olapServerDimemsionMetaInfo.getNumber(), index);
                model.setValue("dimname", olapServerDimemsionMetaInfo.getName(), index);
                model.setValue("dimid", olapServerDimemsionMetaInfo.getId(), index);
                index++;
            }
            model.endInit();
            view.updateView("entryentity");
        }
    }
}
