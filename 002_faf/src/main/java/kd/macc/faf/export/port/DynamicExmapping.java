/*
 * Abstract export/import step that carries base-data references as codes instead of primary keys.
 * On export, loadData pairs the parent's rows with one DynamicLink array per row, built from the
 * shared link configuration, holding each referenced record's code. On import, deSerialize reads
 * that map back and resolves each code to a primary key in the current system, recursing into
 * entry collections whose entity name is "#". The constructor hands the final config list to the
 * setLinkConfigs hook, which subclasses override to fill it.
 */
package kd.macc.faf.export.port;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.export.DynamicExImport;
import kd.macc.faf.export.DynamicLink;

public  abstract class DynamicExmapping extends DynamicExImport {

    /**
     * Final and shared: configs are added to this list, not replaced, and loadData applies the
     * same list to every row.
     */
    private final List<DynamicLink> linkConfigs = new ArrayList<>();

    public List<DynamicLink> getLinkConfigs() {
        return linkConfigs;
    }

    public void setLinkConfigs(List<DynamicLink> linkConfigs) {
    }

    public DynamicExmapping(Map<String, Map<Object, DynamicObject>> dynMaps, Object pkvalue) {
        super(dynMaps, pkvalue);

        // This overridable call runs inside the superclass constructor, so an override executes
        // before the subclass's own field initializers have run.
        setLinkConfigs(this.linkConfigs);

    }

    /**
     * For example "bcm_model" gives "shownumber" and any other name gives "number"; export reads
     * this field and import filters on it, so both sides match on the same code field.
     */
    public String getNumberKey(String entityname) {
        if("epm_model".equals(entityname)||"bcm_model".equals(entityname)){
            return "shownumber";
        }
        return "number";
    }


    /**
     * 序列化处理，对基础资料进行编码转换
     */
    @Override
    public Object loadData() {
        DynamicObject[] data = (DynamicObject[])super.loadData();
        // Index i of this list belongs to data[i]; deSerialize relies on that pairing.
        List<DynamicLink[]> linkdatas = new ArrayList<>(data.length);
        List<DynamicLink> configs = getLinkConfigs();
        for(DynamicObject dynamic:data){
            linkdatas.add(getDynamicLinkdata(configs,dynamic));
        }
        Map<String,Object> map = new HashMap<>();
        map.put("data",data);
        map.put("link",linkdatas);
        return map;
    }

    private DynamicLink[] getDynamicLinkdata(List<DynamicLink> configs, DynamicObject dynamic) {
        // Slot i holds the result for config i; when no code is found the continue leaves the slot
        // null, which linkDynamicObject skips.
        DynamicLink[] linkdata = new DynamicLink[configs.size()];
        for(int i=0;i<configs.size();i++){
            DynamicLink link = configs.get(i);
            DynamicLink newLink = new DynamicLink(link.getLinkfield(),link.getEntityname());
            newLink.setByImportKey(link.getByImportKey());
            //处理单据体
            if("#".equals(link.getEntityname())){
                List<DynamicLink> _configs = link.getEntryconfigs();
                DynamicObjectCollection collection = dynamic.getDynamicObjectCollection(link.getLinkfield());
                for(DynamicObject _dynamic : collection){
                    DynamicLink [] _linkdata = getDynamicLinkdata(_configs,_dynamic);
                    newLink.getEntrydata().add(_linkdata);
                }
            }else{
                long pkvalue = dynamic.getLong(link.getLinkfield());
                String entityname = link.getEntityname();
                // A "$" prefix means the entity name is read from another field of the row, e.g.
                // "$type" reads the row's "type" field.
                if(entityname.startsWith("$")){
                    entityname = dynamic.getString(entityname.substring(1));
                }
                boolean find = setNumberByPkvalue(newLink,pkvalue,entityname);
                if(!find){
                    continue;
                }
            }
            linkdata[i]=newLink;
        }
        return linkdata;
    }

    protected boolean setNumberByPkvalue(DynamicLink newLink,long pkvalue,String entityname){
        if(StringUtils.isEmpty(entityname)) {
            return false;
        }
        // Loads only the code field; an empty entity name or a missing record returns false.
        DynamicObject fromCache = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, entityname, getNumberKey(entityname));
        if(fromCache!=null){
            newLink.setNumber(fromCache.getString(getNumberKey(entityname)));
            return true;
        }
        return false;
    }

    /**
     * 反序列化处理，对基础资料进行编码转换
     */
    @Override
    public DynamicObject[] deSerialize(String dynbase64) {
        HashMap<String, Object> map = (HashMap<String, Object>) super.deSerialize(dynbase64);
        DynamicObject[] data = (DynamicObject[]) map.get("data");
        List<DynamicLink[]> linkdatas = FAFUtils.cast(map.get("link"));
        // Assumes linkdatas holds at least data.length arrays in the same order as at export.
        for(int i=0;i<data.length;i++){
            DynamicObject dynamic = data[i];
            DynamicLink[] linkdata = linkdatas.get(i);
            linkDynamicObject(dynamic,linkdata);
        }
        return data;
    }

    private void linkDynamicObject(DynamicObject dynamic, DynamicLink[] linkdata) {
        for(DynamicLink link:linkdata){
            // 未找到编码的关联在序列化时留空，跳过
            if(link==null){
                continue;
            }
            String entityname = link.getEntityname();
            if("#".equals(entityname)){
                DynamicObjectCollection collection = dynamic.getDynamicObjectCollection(link.getLinkfield());
                List<DynamicLink[]> entrydata = link.getEntrydata();
                // Entry rows are matched to entrydata by position, so the entry collection must
                // keep the count and order it had at export.
                for(int i=0;i<collection.size();i++){
                    DynamicObject _dynamic = collection.get(i);
                    linkDynamicObject(_dynamic,entrydata.get(i));
                }
            }else if(StringUtils.isNotEmpty(link.getByImportKey())){
                DynamicObject dyna = getDynamic(link.getByImportKey(), link.getNumber());
                if(dyna == null){
                    throw new KDBizException(String.format("%1$s：编码为%2$s的基础资料(%3$s)不存在，请检查系统配置。",getTip(),link.getNumber(),getEntityCaption(link.getEntityname())));
                }
                dynamic.set(link.getLinkfield(),dyna.getPkValue());
            }else{
                linkdata(dynamic,link);
            }
        }
    }
    private void linkdata(DynamicObject dynamic,DynamicLink link){
        String entityname = link.getEntityname();
        // Rewrites the link's entity name in place with the row's value, so the query and error
        // messages below use the concrete entity.
        if(entityname.startsWith("$")){
            link.setEntityname(dynamic.getString(entityname.substring(1)));
        }
        // Asks for at most 2 keys, which is enough to tell none, exactly one, or several matches
        // apart.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(link.getEntityname(), linkQFilter(dynamic,link).toArray(), null, 2);
        if(ids.size()==0){
            throw new KDBizException(String.format("%1$s：编码为%2$s的基础资料(%3$s)不存在，请检查系统配置。",getTip(),link.getNumber(),getEntityCaption(link.getEntityname())));
        }else if(ids.size()>1){
            throw new KDBizException(String.format("%1$s：编码为%2$s的基础资料(%3$s)存在多个，请检查系统配置。",getTip(),link.getNumber(),link.getEntityname()));
        }
        dynamic.set(link.getLinkfield(),ids.get(0));
    }

    /**
     * The default filter matches the code field only; subclasses can override it to add conditions
     * taken from the row.
     */
    protected QFilter linkQFilter(DynamicObject dynamic,DynamicLink linkCompare){
        return new QFilter(getNumberKey(linkCompare.getEntityname()), "=",linkCompare.getNumber());
    }


    @Override
    protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
        // Maps the imported primary key to the new object under this step's key; a null on either
        // side records nothing.
        if(importDyn!=null&&newDyn!=null) {
            dynaMaps.get(getKey()).put(importDyn.getPkValue(), newDyn);
        }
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
