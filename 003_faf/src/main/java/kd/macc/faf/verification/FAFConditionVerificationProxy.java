/*
 * Verification-specific proxy for the condition editor, reaching the form's view through the
 * FAFConditionEdit field set by its constructor. On new data it hides the expression tab and,
 * given an 'entitynumber', binds the filter grid to that entity; for verification rules it also
 * removes status and deletion columns from the filterable list. Before an F7 lookup in the filter
 * grid, it reads the 'analysismodel' JSON map of field name to group id and adds a group filter
 * for matching fields.
 */
package kd.macc.faf.verification;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class FAFConditionVerificationProxy extends IFAFConditionEditProxy {
    private static final Log logger = LogFactory.getLog(FAFConditionVerificationProxy.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        FAFConditionEdit.getView().setVisible(false, "tabpageap_expression");
        String entityNumber = (String) FAFConditionEdit.getView().getFormShowParameter().getCustomParam("entitynumber");
        if (StringUtils.isNotBlank(entityNumber)) {
            FilterGrid filterGrid = FAFConditionEdit.getView().getControl("ffiltergrid");
            filterGrid.setEntityNumber(entityNumber);
            colsHandle(FAFConditionEdit.getView(), entityNumber, filterGrid);
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        logger.info("PaConditionVerificationProxy beforeF7Select getRefEntityId " + beforeF7SelectEvent.getRefEntityId());
        // Only assistant-data lookups are narrowed; other reference types pass through unchanged.
        if (!"bos_assistantdata_detail".equals(beforeF7SelectEvent.getRefEntityId())) {
            return;
        }
        Map<String, String> map = JSON.parseObject(
                (String) FAFConditionEdit.getView().getFormShowParameter().getCustomParam("analysismodel"),
                Map.class
        );
        String fieldName = beforeF7SelectEvent.getFieldName();
        // A dotted field name is cut at its first dot, so 'dim1.name' looks up the key 'dim1'.
        if (fieldName.contains(".")) {
            fieldName = fieldName.substring(0, fieldName.indexOf("."));
        }
        logger.info("PaConditionVerificationProxy beforeF7Select map " + map);
        if (map.containsKey(fieldName)) {
            List<QFilter> qFilters = beforeF7SelectEvent.getCustomQFilters();
            // The mapped value is parsed as a Long group id, so a non-numeric value throws
            // NumberFormatException.
            qFilters.add(new QFilter("group", "=", Long.valueOf(map.get(fieldName))));
        }
    }


    public FAFConditionVerificationProxy(FAFConditionEdit FAFConditionEdit) {
        this.FAFConditionEdit = FAFConditionEdit;
    }

    private void colsHandle(IFormView view, String entityNumber, FilterGrid filterGrid) {
        // Column pruning applies only when the caller reports the source bill as
        // pa_verificationrule.
        if ("pa_verificationrule".equals(view.getFormShowParameter().getCustomParam("sourcebill"))) {
            MainEntityType entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType);
            ArrayList<String> objects = new ArrayList<>();
            objects.add("operationstatus");
            objects.add("del");
            objects.add("datastatus");
            // The iterator's remove is used so columns can be dropped while traversing; a column
            // is removed when any of its map values equals one of the three names.
            for (Iterator<Map<String, Object>> iterator = cols.iterator(); iterator.hasNext(); ) {
                Map<String, Object> next = iterator.next();
                for (String object : objects) {
                    if (next.containsValue(object)) {
                        iterator.remove();
                    }
                }
            }
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
    }
}
