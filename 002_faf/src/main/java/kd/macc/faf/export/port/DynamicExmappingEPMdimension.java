/*
 * Exports and imports the rows that map dimensions of one analysis system to a budget model and
 * its dimensions. Each row's system, dimension, model and model dimension travel as codes and are
 * resolved again on import.
 */
package kd.macc.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicLink;

public class DynamicExmappingEPMdimension extends DynamicExmapping {

    public DynamicExmappingEPMdimension(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    @Override
    public String getKey() {
        return "faf_epmdimmapping:";
    }

    @Override
    public String getTip() {
        // Opens each error message raised while resolving codes.
        return "引入的维度对应的预算体系";
    }

    @Override
    public String getEntityName() {
        return "faf_epmdimmapping";
    }
    @Override
    public QFilter getQFilter() {
        // Only mapping rows of the analysis system whose id was given to the constructor.
        return new QFilter("analysis_system", "=",getPkvalue());
    }
    @Override
    public void setLinkConfigs(List<DynamicLink> linkConfigs){
        // epmmodel comes before epmdimension, so on import epmmodel already holds the new model id
        // when the epmdimension filter reads it.
        linkConfigs.add(new DynamicLink("analysis_system",new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("dimension",new DynamicExDimension()));
        linkConfigs.add(new DynamicLink("epmmodel","epm_model"));
        linkConfigs.add(new DynamicLink("epmdimension","epm_dimension"));
    }
    @Override
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink linkCompare) {
        // A dimension is matched by its code within the model held in epmmodel; epm_model codes
        // use shownumber.
        if("epmdimension".equals(linkCompare.getLinkfield())){
            return new QFilter("model","=",dynamic.get("epmmodel"))
                    .and(getNumberKey(linkCompare.getEntityname()),"=",linkCompare.getNumber());
        }
        return super.linkQFilter(dynamic, linkCompare);
    }
    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
