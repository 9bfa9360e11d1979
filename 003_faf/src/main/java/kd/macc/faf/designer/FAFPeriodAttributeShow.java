/*
 * Supplies two period choices, "year" and "yquarter", each with a localized caption and data type
 * "3", to FAFAggregationAttributeFormPlugin when its entityName parameter is this class's full
 * name. That plugin creates it reflectively, so it relies on the implicit public no-arg
 * constructor.
 */
package kd.macc.faf.designer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class FAFPeriodAttributeShow implements FAFAggregationAttributeFormPlugin.CustomShowFieldInterface {
    @Override
    public List<FAFAggregationAttributeFormPlugin.ShowFieldModel> setShowField() {
        List<FAFAggregationAttributeFormPlugin.ShowFieldModel> list = new ArrayList<>(3);
        list.add(new FAFAggregationAttributeFormPlugin.ShowFieldModel(ResManager.loadKDString("年份","FAFPeriodAttributeShow_0","macc-faf-formplugin",new Object[0]),"year","3"));
        list.add(new FAFAggregationAttributeFormPlugin.ShowFieldModel(ResManager.loadKDString("年季","FAFPeriodAttributeShow_1","macc-faf-formplugin",new Object[0]),"yquarter","3"));

        return list;
    }
}
