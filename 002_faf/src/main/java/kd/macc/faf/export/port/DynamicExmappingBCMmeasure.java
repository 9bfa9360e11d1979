/*
 * Exports and imports the rows that map measures of one analysis system to a consolidation model.
 * Each row also has entry rows pairing a model dimension with a member, and every reference is
 * carried as a code.
 */
package kd.macc.faf.export.port;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.export.DynamicLink;

public class DynamicExmappingBCMmeasure extends DynamicExmapping {

    public DynamicExmappingBCMmeasure(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);
    }

    @Override
    public String getKey() {
        return "faf_cmmeasuremapping:";
    }

    @Override
    public String getTip() {
        // Opens each error message raised while resolving codes.
        return "引入的度量对应的合并体系";
    }

    @Override
    public String getEntityName() {
        return "faf_cmmeasuremapping";
    }
    @Override
    public QFilter getQFilter() {
        // Only mapping rows of the analysis system whose id was given to the constructor.
        return new QFilter("analysis_system", "=",getPkvalue());
    }
    @Override
    public void setLinkConfigs(List<DynamicLink> linkConfigs){
        linkConfigs.add(new DynamicLink("analysis_system",new DynamicExSystem()));
        linkConfigs.add(new DynamicLink("measure",new DynamicExMeasure()));
        linkConfigs.add(new DynamicLink("cmmodel","bcm_model"));
        // Each entry row links cmdimension, and memberid whose entity name is read from that row's
        // membermodel field.
        DynamicLink entryLink = new DynamicLink("entryentity", "#");
        entryLink.getEntryconfigs().add(new DynamicLink("cmdimension","bcm_dimension"));
        entryLink.getEntryconfigs().add(new DynamicLink("memberid","$membermodel"));
        linkConfigs.add(entryLink);
    }
    @Override
    protected QFilter linkQFilter(DynamicObject dynamic, DynamicLink linkCompare) {
        // For entry rows, getParent() is the header row; its cmmodel is already remapped because
        // header links precede entryentity.
        QFilter qFilter = super.linkQFilter(dynamic, linkCompare);
        if("cmdimension".equals(linkCompare.getLinkfield())){
            qFilter.and(new QFilter("model","=",((DynamicObject)dynamic.getParent()).get("cmmodel")));
        }
        // Members are matched by code among dimensions of that model.
        if("memberid".equals(linkCompare.getLinkfield())) {
            qFilter.and(new QFilter("dimension.model", "=", ((DynamicObject) dynamic.getParent()).get("cmmodel")));
        }
        return qFilter;
    }
    @Override
    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }
}
