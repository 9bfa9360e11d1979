/*
 * A form plugin for choosing a system, then filling entry rows that each pair one dimension with
 * one or more of its members, and handing the saved result back to the parent form. Clicking
 * "dimension" or "dimmember" opens a picker. closedCallBack matches the picker's action id and
 * writes the choice into the current entry row. propertyChanged clears dependent fields so that a
 * row's members never outlive its dimension, and a new system wipes every row. On OK the rows are
 * checked, then saveMeasure builds DimensionDTOs, reorders them to match a stored measure mapping
 * that has the same dimensions, and saves them.
 */
package kd.macc.faf.param;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.dto.DimensionDTO;
import kd.macc.faf.dto.MemberDTO;
import kd.macc.faf.dto.ResultDTO;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.handle.DataImportFactoryBuilder;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.ParamBuilder;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;

/**
 * 维度和维度成员选择
 */
public class FAFImportDimMember extends FAFBaseDimOrMeasureSelect {

    /**
     * Opens this selection form as "faf_dimmember" through the inherited helper, passing the
     * system type and the parent's callback name through unchanged.
     */
    public static void showMember(AbstractFormPlugin that, String systemImport, String closeBackName) {
        showDimOrMember(that, "faf_dimmember", systemImport, closeBackName);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds the two entry-row controls to whatever listeners the base class registers, so that
        // their clicks reach click below.
        addClickListeners("dimension", "dimmember");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The advconap control stays disabled until a system is chosen, and propertyChanged turns
        // it on or off when "system" changes.
        this.getView().setEnable(Boolean.FALSE, "advconap");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // systemid is null or 0 until a system is picked, and dealClick treats both values as
        // unset.
        Long systemId = (Long) model.getValue("systemid");
        String systemImport = (String) view.getFormShowParameter().getCustomParam("systemimport");
        // "bcm" gets the consolidation-system prompt, and any other value, including null, gets
        // the budget-system prompt.
        String systemEmptyNotification = "bcm".equals(systemImport) ? ResManager.loadKDString("请选择合并体系", "FAFBaseDimOrMeasureSelect_5", "macc-faf-formplugin",
                new Object[0]) : ResManager.loadKDString("请选择预算体系", "FAFBaseDimOrMeasureSelect_3", "macc-faf-formplugin",
                new Object[0]);
        dealClick(view, model, systemId, systemImport, key, systemEmptyNotification);
    }

    private void dealClick(IFormView view, IDataModel model, Long systemId, String systemImport, String key, String systemEmptyNotification) {
        switch (key) {
            case "system":
                // The "member_system" callback id is not handled by this class's switch, so only
                // super.closedCallBack can act on it.
                showSystem(this, "member_system");
                break;
            case "btnok":
                if (systemId == null || systemId == 0) {
                    view.showTipNotification(systemEmptyNotification);
                    return;
                }
                int entryRowCount = model.getEntryRowCount("entryentity");
                if (entryRowCount == 0) {
                    view.showTipNotification(ResManager.loadKDString("请至少选择一条数据", "FAFBaseDimOrMeasureSelect_2", "macc-faf-formplugin",
                            new Object[0]));
                    return;
                }

                // Collects the 1-based numbers of incomplete rows with a leading comma. For
                // example, if rows at index 0 and 2 are incomplete, the builder holds ",1,3" and
                // substring(1) shows "1,3".
                StringBuilder emptyRowBuilder = new StringBuilder();
                Long dimId;
                String dimMember;
                for (int i = 0; i < entryRowCount; i++) {
                    dimId = (Long) model.getValue("dimid", i);
                    dimMember = (String) model.getValue("dimmember", i);
                    // A row needs a nonzero dimid and non-empty member text. memberjson is not
                    // checked here, but saveMeasure skips any row that lacks it.
                    if (dimId == null || dimId == 0 || dimMember == null || dimMember.isEmpty()) {
                        emptyRowBuilder.append(',').append(i + 1);
                    }
                }

                if (emptyRowBuilder.length() > 0) {
                    view.showTipNotification(
                            String.format(ResManager.loadKDString("请填写第%s行维度和维度成员", "FAFImportDimMember_1", "macc-faf-formplugin", new Object[0]),
                                    emptyRowBuilder.substring(1)));
                    return;
                }

                // analysis_system is a custom parameter supplied by the opener, and it scopes the
                // measure-mapping lookup in saveMeasure.
                Long analysisSystemId = (Long) view.getFormShowParameter().getCustomParam("analysis_system");
                ResultDTO result = saveMeasure(systemImport, analysisSystemId, systemId, model);

                // The parent receives a result even when saveMeasure found no dimension metadata
                // and returned an empty ResultDTO.
                view.returnDataToParent(result);
                view.close();
                break;
            case "dimension":
                if (systemId == null || systemId == 0) {
                    view.showTipNotification(systemEmptyNotification);
                    return;
                }
                showDimension(systemId);
                break;
            case "dimmember":
                if (systemId == null || systemId == 0) {
                    view.showTipNotification(systemEmptyNotification);
                    return;
                }
                // Members are picked for the focused row. The row must already have both a
                // dimension name and number, which closedCallBack sets.
                int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                String dimName = (String) model.getValue("dimension", rowIndex);
                String dimNumber = (String) model.getValue("dimnumber", rowIndex);
                if (StringUtils.isEmpty(dimName) || StringUtils.isEmpty(dimNumber)) {
                    view.showTipNotification(ResManager.loadKDString("请先选择维度", "FAFBaseDimOrMeasureSelect_4", "macc-faf-formplugin",
                            new Object[0]));
                    return;
                }

                // The request is scoped to the system's OLAP type, the chosen system as module,
                // and the row's dimension number. The selector then answers under callback id
                // "dimmember".
                OlapFromServiceEnum anEnum = OlapFromServiceEnum.getEnum(systemImport);
                OlapRequestParam olapRequestParam = ParamBuilder.getParam(anEnum);
                olapRequestParam.setModuleId(systemId);
                olapRequestParam.setDimNumber(dimNumber);
                FAFMemberSelect.openF7(this, anEnum, dimName, olapRequestParam, "dimmember");
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        // The row index is read when the picker closes, so the values go to whichever row is
        // current at that moment.
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        switch (key) {
            case "dimension":
                if (returnData instanceof ListSelectedRowCollection) {
                    // Only the first selected row is used, which matches the single-select list
                    // opened by showDimension.
                    ListSelectedRow row = ((ListSelectedRowCollection) returnData).get(0);
                    // Setting the dimension first lets propertyChanged's dimension branch drop the
                    // old members. Because the new value is not empty, that branch leaves dimid
                    // and dimnumber alone, and they are written next.
                    model.setValue("dimension", row.getName(), rowIndex);// 维度
                    model.setValue("dimid", row.getPrimaryKeyValue(), rowIndex);// 维度id
                    model.setValue("dimnumber", row.getNumber(), rowIndex);// 维度编码
                }
                break;
            case "dimmember":
                if (returnData instanceof String) {
                    // The selector returns a JSON array. Names are joined for display (members A
                    // and B become "A,B"), while id, number and name are kept in memberjson for
                    // saving.
                    List<FAFF7Return> returnResultList = JSON.parseArray((String) returnData, FAFF7Return.class);
                    StringBuilder nameBuilder = new StringBuilder();
                    List<MemberDTO> memberList = new ArrayList<>(returnResultList.size());
                    for (FAFF7Return row : returnResultList) {
                        nameBuilder.append(',').append(row.getName());
                        memberList.add(new MemberDTO(row.getId(), row.getNumber(), row.getName()));
                    }

                    model.setValue("dimmember", nameBuilder.substring(1), rowIndex);
                    model.setValue("memberjson", JSON.toJSONString(memberList), rowIndex);
                }
                break;
        }
    }

    private void showDimension(Long systemId) {
        ListShowParameter bsp = new ListShowParameter();
        // Opens the standard list lookup form as a modal of 960 by 580 pixels that allows one
        // selection, answering under callback id "dimension".
        bsp.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setHeight("580px");
        css.setWidth("960px");
        bsp.getOpenStyle().setInlineStyleCss(css);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setShowTitle(false);
        bsp.setLookUp(true);
        bsp.setMultiSelect(false);

        bsp.setCloseCallBack(new CloseCallBack(this, "dimension"));
        // Only dimensions of the chosen system are listed. For "bcm" and "epm", each sets its own
        // dimension form and excludes its fixed dimension numbers. Any other value sets no bill
        // form and keeps only the system filter.
        QFilter filter = new QFilter("model", "=", systemId);
        IFormView view = this.getView();
        String systemImport = (String) view.getFormShowParameter().getCustomParam("systemimport");
        if ("bcm".equals(systemImport)) {
            bsp.setBillFormId("bcm_dimension");
            filter.and(new QFilter("number", "not in", Arrays.asList("Entity", "Year", "Period", "Account")));
        } else if ("epm".equals(systemImport)) {
            bsp.setBillFormId("epm_dimension");
            filter.and(new QFilter("number", "not in", Arrays.asList("Account", "BudgetPeriod", "Entity")));
        }
        bsp.getListFilterParameter().getQFilters().add(filter);

        view.showForm(bsp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the first change-set entry is read. A value counts as empty when it is null or its
        // string form is empty.
        Object newValue = e.getChangeSet()[0].getNewValue();
        boolean newValueIsEmpty = newValue == null || String.valueOf(newValue).isEmpty();
        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
        if ("dimension".equals(propName)) {
            // Any change of dimension drops the row's members, because they belong to the old
            // dimension. Clearing the dimension also drops its number and id, so OK will flag the
            // row.
            model.setValue("dimmember", null, rowIndex);
            model.setValue("memberjson", null, rowIndex);
            if (newValueIsEmpty) {
                model.setValue("dimnumber", null, rowIndex);
                model.setValue("dimid", null, rowIndex);
            }
        } else if ("dimmember".equals(propName)) {
            // Clearing the member text also drops the JSON. Any other edit of the text leaves the
            // stored members as they were.
            if (newValueIsEmpty) {
                model.setValue("memberjson", null, rowIndex);
            }
        } else if ("system".equals(propName)) {
            // A new system invalidates the system id, the system number and all rows. When a
            // system is set, one blank row is created so the user can start filling it in.
            model.setValue("systemid", null);
            model.setValue("systemnumber", null);
            model.deleteEntryData("entryentity");
            if (newValueIsEmpty) {
                view.setEnable(Boolean.FALSE, "advconap");
            } else {
                view.setEnable(Boolean.TRUE, "advconap");
                model.createNewEntryRow("entryentity");
            }
        }
    }

    /**
     * Fetches every dimension's metadata for the system. If that map is null nothing is saved and
     * an empty ResultDTO is returned. Otherwise each row with members becomes a DimensionDTO, and
     * the list may be reordered before saving.
     */
    private ResultDTO saveMeasure(String systemImport, Long analysisSystemId, Long systemId, IDataModel model) {
        OlapFromServiceEnum typeEnum = OlapFromServiceEnum.getEnum(systemImport);
        // The callback only sets the chosen system as the module id on the request that getAllDim
        // builds.
        Map<String, OlapServerDimemsionMetaInfo> dimMap = RequestFactoryBuilder.getAllDim(typeEnum, param -> {
            param.setModuleId(systemId);
            return param;
        });
        if (dimMap != null) {
            String systemNumber = (String) model.getValue("systemnumber");
            int entryRowCount = model.getEntryRowCount("entryentity");
            List<DimensionDTO> dimensionList = new ArrayList<>(entryRowCount);
            List<Long> currentDimIdList = new ArrayList<>(entryRowCount);
            String memberJson;
            for (int i = 0; i < entryRowCount; i++) {
                Long dimensionId = (Long) model.getValue("dimid", i);
                currentDimIdList.add(dimensionId);
                String dimensionNumber = (String) model.getValue("dimnumber", i);
                String dimensionName = (String) model.getValue("dimension", i);
                // The dimension entity name comes from the metadata keyed by dimension number, and
                // stays null when the system has no such dimension.
                OlapServerDimemsionMetaInfo info = dimMap.get(dimensionNumber);
                String dimEntityName = null;
                if (info != null) {
                    dimEntityName = info.getDimEntityName();
                }
                memberJson = (String) model.getValue("memberjson", i);
                // A row without memberjson still adds its id to currentDimIdList but adds no DTO.
                if (memberJson != null && !memberJson.isEmpty()) {
                    List<MemberDTO> memberList = JSON.parseArray(memberJson, MemberDTO.class);
                    DimensionDTO dimensionDTO = new DimensionDTO(dimensionId, dimensionNumber,
                            dimensionName, dimEntityName, memberList);
                    dimensionList.add(dimensionDTO);
                }
            }

            // Reordering only matters when there are two or more rows.
            if (currentDimIdList.size() > 1) {
                // EPM uses the epm mapping entity and fields, and every other type, BCM included,
                // uses the cm ones.
                String measureMappingEntity = OlapFromServiceEnum.EPM == typeEnum ? "faf_epmmeasuremapping" : "faf_cmmeasuremapping";
                String modelField = OlapFromServiceEnum.EPM==typeEnum ? "epmmodel" : "cmmodel";
                String dimensionField = OlapFromServiceEnum.EPM==typeEnum ? "epmdimension" : "cmdimension";
                QFilter filter = new QFilter("analysis_system", "=", analysisSystemId)
                        .and(new QFilter(modelField, "=", systemId));
                Map<Object, DynamicObject> measureMappings = BusinessDataServiceHelper.loadFromCache(
                        measureMappingEntity, filter.toArray());
                if (measureMappings != null && !measureMappings.isEmpty()) {
                    List<Long> mappingDimIdList;
                    for (Map.Entry<Object, DynamicObject> mapping : measureMappings.entrySet()) {
                        DynamicObjectCollection measureMappingEntry = mapping.getValue().getDynamicObjectCollection("entryentity");
                        mappingDimIdList = measureMappingEntry.stream().map(entry -> entry.getLong(dimensionField))
                                .collect(Collectors.toList());// 映射

                        // 维度集合一致时，按映射中的维度顺序排列
                        if (currentDimIdList.containsAll(mappingDimIdList)
                                && mappingDimIdList.containsAll(currentDimIdList)) {
                            // The containment check above compares the mapping's and the rows'
                            // dimension ids as sets, ignoring order and duplicates; if they match,
                            // this list rebuilds the rows in mapping order. For example, rows [B,
                            // A] with mapping [A, B] become [A, B]. An id with no DTO, such as a
                            // row without members, is skipped.
                            List<DimensionDTO> sortedDimensionList = new ArrayList<>(dimensionList.size());
                            for (Long mappingDimId : mappingDimIdList) {
                                for (DimensionDTO dimensionDTO : dimensionList) {
                                    if (mappingDimId.equals(dimensionDTO.getId())) {
                                        sortedDimensionList.add(dimensionDTO);
                                        break;
                                    }
                                }
                            }
                            dimensionList = sortedDimensionList;
                            // The first mapping whose dimension set matches wins. If none matches,
                            // the entry order is kept.
                            break;
                        }
                    }
                }
            }

            // The ordered dimensions, together with the analysis system, the system id and the
            // system number, go to the saver for this system type.
            return DataImportFactoryBuilder.saveMeasure(typeEnum, dimensionList, analysisSystemId, systemId, systemNumber);
        }
        return new ResultDTO();
    }
}
