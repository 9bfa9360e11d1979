/*
 * Exports and imports the rows that map dimensions of one analysis system to a consolidation model
 * and its dimensions. Each row's system, dimension, model and model dimension travel as codes and
 * are resolved again on import.
 */
package kd.macc.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicLink;

public class DynamicExmappingBCMdimension extends DynamicExmapping {

    public DynamicExmappingBCMdimension(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    @Override
    public String getKey() {
        return "faf_cmdimmapping:";
    }

    @Override
    public String getTip() {
        // Opens each error message raised while resolving codes.
        return "引入的维度对应的合并体系";
    }

    @Override
    public String getEntityName() {
        return "faf_cmdimmapping";
    }
    @Override
    public QFilter getQFilter() {
        // Only mapping rows of the analysis system whose id was given to the constructor.
        return new QFilter("analysis_system", "=",getPkvalue());
    }

    @Override
    public void setLinkConfigs(List<DynamicLink> linkConfigs){
        // cmmodel comes before cmdimension, so on import cmmodel already holds the new model id
        // when the cmdimension filter reads it.
        linkConfigs.add(new DynamicLink("analysis_system",new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("dimension",new DynamicExDimension()));
        linkConfigs.add(new DynamicLink("cmmodel","bcm_model"));
        linkConfigs.add(new DynamicLink("cmdimension","bcm_dimension"));
    }

    @Override
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink linkCompare) {
        // A dimension is matched by its code within the model held in cmmodel, not by code alone.
        if("cmdimension".equals(linkCompare.getLinkfield())){
            return new QFilter("model","=",dynamic.get("cmmodel"))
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
