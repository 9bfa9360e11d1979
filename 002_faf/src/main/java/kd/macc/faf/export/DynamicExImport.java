/*
 * Base class for exporting and importing records of one entity type. Export queries matching ids
 * with getQFilter, loads them limited to the selected properties, and returns them in id-query
 * order. Import deserializes the records and copies each into a brand-new object with a fresh id,
 * resolving base-data links by number. The results are stored in a map of maps shared by all
 * importers, keyed by getKey(), so a later importer can link to objects an earlier one created.
 * Subclasses supply the entity name, selection, filter, order, exclusions and the ref map of
 * dependent importers.
 */
package kd.macc.faf.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Subclasses override the hooks: entity name, select list, filter, order, excluded properties,
 * referenced importers and the two validDynamic checks.
 */
public abstract class DynamicExImport implements IDataExImport {
    protected static final Log logger = LogFactory.getLog(DynamicExImport.class);
    protected static final String ALGO_KEY = "FAFDynamicExImport.load";

    private final boolean byImport;
    private boolean importSuccess;
    private final Object pkvalue;

    /**
     * Holds property names skipped when copying with no custom select. By default these are the
     * creator and modifier user and time fields, which setCommonFields refills.
     */
    private final Set<String> excludeSet = new HashSet<String>();
    /**
     * Caches the field map from putPropertyToCollMap. It is built on first use and read by
     * getSelectProperties and the import copy.
     */
    transient volatile Map<String, IDataEntityProperty> dctFields = null;
    /**
     * Maps a base-data property name to the importer of that referenced entity. Links through such
     * a property resolve to objects imported in the same batch, not to database rows.
     */
    private final Map<String, DynamicExImport> ref = new HashMap();

    /**
     * Shared across importers: outer key is an importer's getKey(), inner map goes from a record's
     * "number" to the new object created for it.
     */
    protected final Map<String, Map<Object, DynamicObject>> dynaMaps;
    private MainEntityType dataEntityType;

    /**
     * This instance never calls init, so dataEntityType and dynaMaps stay null.
     */
    public DynamicExImport() {
        dynaMaps = null;
        pkvalue = null;
        byImport = true;
        dataEntityType = null;
    }

    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue) {
        this(maps, pkvalue, true);
    }

    public DynamicExImport(Map<String, Map<Object, DynamicObject>> maps, Object pkvalue, boolean byImport) {
        this.dynaMaps = maps;
        this.pkvalue = pkvalue;
        this.byImport = byImport;
        // The importer's own empty inner map is registered before anything runs, because
        // putDynamic writes into it without checking for null. maps must therefore be non-null and
        // mutable.
        this.dynaMaps.put(getKey(), new HashMap<>());
        // init runs inside the constructor, so subclass overrides of getEntityName,
        // fillExcludeProperties and fillRef run before subclass fields are initialised.
        this.init();
    }

    protected final void init() {
        dataEntityType = EntityMetadataCache.getDataEntityType(getEntityName());
        this.fillExcludeProperties(excludeSet);
        this.fillRef(ref);
    }

    public String getEntityName() {
        return "";
    }

    protected String getSelect() {
        return "";
    }

    public String getSelectProperties() {
        String select = getSelect();
        if (StringUtils.isBlank(select)) {
            // With no custom select, every key of the field map is used, including
            // "parent.property" keys for properties of other levels.
            return String.join(",", getAllFields().keySet());
        }
        return select;
    }

    public QFilter getQFilter() {
        return null;
    }

    public boolean byImport() {
        return byImport;
    }

    public Object getPkvalue() {
        return pkvalue;
    }

    public String orderBy() {
        return "";
    }


    protected Map<String, DynamicExImport> getRef() {
        return ref;
    }

    public boolean isImportSuccess() {
        return importSuccess;
    }

    public void setImportSuccess(boolean importSuccess) {
        this.importSuccess = importSuccess;
    }

    protected DynamicObject getDynamic(String key, Object number) {
        Map<Object, DynamicObject> ref = dynaMaps.get(key);
        return ref != null ? ref.get(number) : null;
    }

    protected void putDynamic(DynamicObject newDyn) {
        putDynamic(null, newDyn);
    }

    protected void putDynamic(DynamicObject importDyn, DynamicObject newDyn) {
        if (newDyn != null) {
            dynaMaps.get(getKey()).put(newDyn.get("number"), newDyn);
        }
    }

    protected void fillExcludeProperties(Set<String> excludeSet) {
        excludeSet.add("creator");
        excludeSet.add("createtime");
        excludeSet.add("modifier");
        excludeSet.add("modifytime");
    }

    protected void fillRef(Map<String, DynamicExImport> ref) {
    }

    protected DynamicObject validDynamic(DynamicObject importDyn) {
        return importDyn;
    }

    protected DynamicObject validDynamic(DynamicObject importDyn, DynamicObject newDynamic) {
        return newDynamic;
    }

    @Override
    public Object loadData() {
        QFilter qFilter = getQFilter();
        // A missing filter, or one with a null value, means nothing to export and yields null.
        if (qFilter == null || qFilter.getValue() == null) {
            return null;
        }
        List<Object> idList = new ArrayList<>();
        try (DataSet ds = ORM.create()
                .queryDataSet(ALGO_KEY, getEntityName(), "id", qFilter.toArray(), orderBy(), -1, WithEntityEntryDistinctable.get())) {
            ds.forEach(row -> idList.add(row.get(0)));
        }
        DynamicObjectType type = getSubEntityType(getEntityName(), getSelectProperties());
        DynamicObject[] load = BusinessDataReader.load(idList.toArray(), type, Boolean.TRUE);
        if (load != null) {
            for (DynamicObject dynamicObject : load) {
                // Each loaded object is marked as not coming from the database.
                dynamicObject.getDataEntityState().setFromDatabase(false);
            }
            // The loaded array is not guaranteed to follow idList, so it is reordered to match the
            // query.
            return orderBy(load, idList, orderBy());
        }
        return null;
    }

    private DynamicObject[] orderBy(DynamicObject[] objs, List<Object> idList, String orderBy) {
        // Reordering is done only when an order is set and there are at least two ids. For
        // example, idList [5,3,9] and loaded [3,5,9] give [5,3,9]. Ids with no loaded object are
        // dropped.
        if (!StringUtils.isBlank(orderBy) && idList.size() > 1) {
            Map<Object, DynamicObject> maps = new HashMap<>(objs.length);
            for (DynamicObject dynamicObject : objs) {
                maps.put(dynamicObject.getPkValue(), dynamicObject);
            }
            List<DynamicObject> listDyn = new ArrayList<>(objs.length);
            for (Object id : idList) {
                DynamicObject dynamicObject = maps.get(id);
                if (dynamicObject != null) {
                    listDyn.add(dynamicObject);
                }
            }
            return listDyn.toArray(new DynamicObject[0]);
        }
        return objs;
    }

    private DynamicObjectType getSubEntityType(String entityName, String selectProperties) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (StringUtils.isNotEmpty(selectProperties)) {
            // Names are split on commas and trimmed, so "id, number" selects "id" and "number". An
            // empty list falls back to the full entity type.
            String[] properties = selectProperties.split(",");
            Set<String> select = new HashSet<>(properties.length);
            for (String prop : properties) {
                select.add(prop.trim());
            }
            return dataEntityType.getSubEntityType(select);
        } else {
            return dataEntityType;
        }
    }

    @Override
    public void parseImport(String dynbase64) {
        if (StringUtils.isNotBlank(dynbase64)) {
            try {
                // Each record passes a first validDynamic check, where null skips it. It is then
                // copied to a new object, and a second validDynamic may swap or drop the copy.
                // putDynamic ignores a null copy.
                DynamicObject[] dyns = (DynamicObject[]) deSerialize(dynbase64);
                if (dyns == null) return;
                for (DynamicObject importDyn : dyns) {
                    DynamicObject validDynamic = validDynamic(importDyn);
                    if (validDynamic != null) {
                        DynamicObject newDynamic = importDynmicObjectToNew(validDynamic);
                        DynamicObject putDynamic = validDynamic(validDynamic, newDynamic);
                        putDynamic(validDynamic, putDynamic);
                    }
                }
            } catch (KDBizException ex) {
                // Business exceptions pass through unchanged, and other platform exceptions are
                // rewrapped with their message. Anything else, such as a bad serialized string, is
                // logged and reported as an unreadable file.
                throw ex;
            } catch (KDException ex) {
                throw new KDBizException(ex.getMessage());
            } catch (Exception ex) {
                logger.info("解析导入文件发生错误:" + getTip(), ex);
                throw new KDBizException("无法解析引入的文件，请检查文件内容是否被修改过。");
            }
        }
    }

    private DynamicObject importDynmicObjectToNew(DynamicObject importDyn) {
        DynamicObject newDyn = BusinessDataServiceHelper.newDynamicObject(getEntityName());
        // The copy always gets a new global id, so imported records never reuse ids from the
        // source.
        newDyn.set("id", DB.genGlobalLongId());
        List<IDataEntityProperty> fields = getFields();
        Map<String, IDataEntityProperty> allFields = getAllFields();
        for (IDataEntityProperty property : fields) {

            if (property instanceof ICollectionProperty) {
                DynamicObjectCollection imprtDynColl = importDyn.getDynamicObjectCollection(property.getName());
                DynamicObjectCollection newDynColl = newDyn.getDynamicObjectCollection(property.getName());
                for (int i = 0; i < imprtDynColl.size(); i++) {
                    DynamicObject importCollDyn = (DynamicObject) imprtDynColl.get(i);
                    DynamicObject newCollDyn = newDynColl.addNew();
                    IDataEntityType itemType = ((ICollectionProperty) property).getItemType();
                    if (property instanceof EntryProp) {
                        DataEntityPropertyCollection properties = itemType.getProperties();
                        for (IDataEntityProperty dp : properties) {
                            // Entry sub-properties are matched by the key "collection
                            // name.sub-property name". Only selected ones are copied, and an
                            // unselected "seq" is renumbered from 1 by row position.
                            if (allFields.containsKey(property.getName() + "." + dp.getName())) {
                                setDynamicObjectValue(newCollDyn, importCollDyn, dp);
                            } else if ("seq".equals(dp.getName())) {
                                dp.setValueFast(newCollDyn, i + 1);
                            }
                        }
                    } else if (property instanceof MulBasedataProp) {
                        if (allFields.containsKey(property.getName())) {
                            // For a multi-select base-data collection, only the linked base-data
                            // id of each row is copied, and only when the collection itself is
                            // selected.
                            IDataEntityProperty fbasedataid = itemType.getProperties().get("fbasedataid");
                            setDynamicObjectValue(newCollDyn, importCollDyn, fbasedataid);
                        }
                    }
                }
            } else {
                setDynamicObjectValue(newDyn, importDyn, property);
            }
        }
        // The creator and modifier fields are filled after copying, so they hold the current user
        // and time whatever the import held.
        setCommonFields(newDyn);
        return newDyn;
    }

    private void setCommonFields(DynamicObject newDyn) {
        DataEntityPropertyCollection properties = newDyn.getDynamicObjectType().getProperties();
        long userId = RequestContext.get().getCurrUserId();
        // Properties the type lacks come back null here and are skipped by setValueFast.
        setValueFast(properties.get("creator"), newDyn, userId);
        setValueFast(properties.get("createtime"), newDyn, new Date());
        setValueFast(properties.get("modifier"), newDyn, userId);
        setValueFast(properties.get("modifytime"), newDyn, new Date());
    }

    private void setValueFast(IDataEntityProperty property, DynamicObject newDyn, Object obj) {
        if (property != null) {
            property.setValueFast(newDyn, obj);
        }
    }

    private Map<String, IDataEntityProperty> getAllFields() {
        createDctFields();
        return dctFields;
    }

    private void createDctFields() {
        if (dctFields == null) {
            // Builds the map under the instance lock and publishes it through the volatile field
            // only when complete.
            synchronized (this) {
                Map<String, IDataEntityProperty> collMap = new LinkedHashMap<>();
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                String cusSelect = getSelect();
                if (StringUtils.isNotBlank(cusSelect)) {
                    // With a custom select, names are looked up in the type's full field map and
                    // kept in select order, because the map is linked.
                    String[] split = cusSelect.split(",");
                    for (String field : split) {
                        IDataEntityProperty property = allFields.get(field);
                        putPropertyToCollMap(collMap, property);
                    }
                } else {
                    Collection<IDataEntityProperty> values = allFields.values();
                    for (IDataEntityProperty property : values) {
                        putPropertyToCollMap(collMap, property);
                    }
                }
                dctFields = collMap;
            }
        }
    }

    private void putPropertyToCollMap(Map<String, IDataEntityProperty> collMap, IDataEntityProperty property) {
        IDataEntityType parent = property.getParent();
        // A property of the main entity is keyed by its own name, any other by "parent.name", e.g.
        // "entryentity.remark". A large-text property also brings its companion "_tag" property
        // under the same scheme.
        if (parent.getName().equals(getEntityName())) {
            collMap.put(property.getName(), property);
            if (property instanceof LargeTextProp) {
                IDataEntityProperty tagProperty = parent.getProperties().get(property.getName() + "_tag");
                collMap.put(tagProperty.getName(), tagProperty);
            }
        } else {
            collMap.put(parent.getName() + "." + property.getName(), property);
            if (property instanceof LargeTextProp) {
                IDataEntityProperty tagProperty = parent.getProperties().get(property.getName() + "_tag");
                collMap.put(parent.getName() + "." + tagProperty.getName(), tagProperty);
            }
        }
    }

    private List<IDataEntityProperty> getFields() {

        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        String cusSelect = getSelect();
        // With a custom select, only top-level properties named in it are kept, in the type's
        // property order, and the exclusion set does not apply.
        if (StringUtils.isNotBlank(cusSelect)) {
            String[] split = cusSelect.split(",");
            Set<String> set = Arrays.stream(split).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            return properties.stream()
                    .filter(property -> set.contains(property.getName()))
                    .collect(Collectors.toList());
        } else {
            Map<String, IDataEntityProperty> fields = dataEntityType.getFields();
            // Without a select, locale properties are dropped, collections and plain fields kept,
            // and excluded names removed.
            return properties.stream()
                    .filter(property -> !(property instanceof DynamicLocaleProperty))
                    .filter(property -> property instanceof ICollectionProperty || fields.containsKey(property.getName()))
                    .filter(property -> !excludeSet.contains(property.getName()))
                    .collect(Collectors.toList());
        }
    }

    private void setDynamicObjectValue(DynamicObject newDyn, DynamicObject importDyn, IDataEntityProperty property) {
        // Collections are copied row by row by the caller, never here.
        if (property instanceof ICollectionProperty) {
            return;
        }
        IDataEntityProperty importProp = importDyn.getDynamicObjectType().getProperties().get(property.getName());
        Object value;
        if (importProp == null) {
            // If the imported type lacks the property, its default value is used when one exists.
            // Otherwise the new object keeps its own value.
            if (property.hasDefaultValue() && property instanceof DynamicProperty) {
                value = ((DynamicProperty) property).getDefaultValue();
            } else {
                return;
            }
        } else {
            value = importDyn.get(property.getName());
        }

        if ((property instanceof MuliLangTextProp)) {
            // Multi-language text is stored as its String.valueOf form.
            property.setValueFast(newDyn, value == null ? null : String.valueOf(value));
        } else if (property instanceof LargeTextProp) {
            property.setValueFast(newDyn, value);
        } else if (property instanceof BasedataProp) {
            DynamicObject val = (DynamicObject) value;
            // For the "fbasedataid" of a multi-select row, the referenced importer is looked up by
            // the collection's item type name, not by the property name.
            String refKey = "fbasedataid".equals(property.getName()) ? property.getParent().getName() : property.getName();
            DynamicExImport exImport = getRef().get(refKey);
            if (exImport != null && val != null) {
                String number = val.getString("number");
                if (StringUtils.isNotEmpty(number)) {
                    // The link resolves to the object created earlier in this batch with the same
                    // number. If none was created it becomes null, and a blank number leaves the
                    // property untouched.
                    DynamicObject dynamic = getDynamic(exImport.getKey(), number);
                    property.setValueFast(newDyn, dynamic);
                }
            } else {
                // Without a registered importer, the link is resolved against existing data by
                // number.
                DynamicObject link = loadDynamic((DynamicObject) value);
                property.setValueFast(newDyn, link);
                //ItemClassProp condition
                if (value == null && property instanceof ItemClassProp) {
                    // An item-class property with no value still carries its type id over from the
                    // import.
                    IDataEntityProperty refIdProp = ((ItemClassProp) property).getRefIdProp();
                    Object refId = importDyn.get(refIdProp.getName());
                    refIdProp.setValueFast(newDyn, refId);
                }
            }

        } else {
            property.setValueFast(newDyn, value);
        }
    }


    private DynamicObject loadDynamic(DynamicObject value) {
        if (value == null) {
            return null;
        }
        DynamicObjectType objectType = value.getDynamicObjectType();
        String entityname = objectType.getName();
        String number = value.getString("number");
        // A link with no number resolves to null rather than failing.
        if (StringUtils.isEmpty(number)) {
            return null;
        }
        DynamicObject[] fromByNumber = BusinessDataServiceHelper.load(entityname, "number", new QFilter("number", "=", number).toArray());
        // One match by number is used directly. With several, the object with the original primary
        // key is taken from cache if its number matches. Otherwise, or with no match, the import
        // stops with a business error naming the entity's caption.
        if (fromByNumber.length == 1) {
            return fromByNumber[0];
        } else if (fromByNumber.length > 1) {
            DynamicObject fromSystem = BusinessDataServiceHelper.loadSingleFromCache(value.getPkValue(), objectType);
            if (fromSystem != null && StringUtils.equals(number, fromSystem.getString("number"))) {
                return fromSystem;
            }
            throw new KDBizException(String.format("%1$s:导入数据关联属性,编码为%2$s的基础资料(%3$s)找到多个,无法关联", getTip(), number, getEntityCaption(entityname)));
        } else {
            throw new KDBizException(String.format("%1$s:导入数据关联属性缺失,编码为%2$s的基础资料(%3$s)无法找到", getTip(), number, getEntityCaption(entityname)));
        }
    }

    protected String getEntityCaption(String entityname) {
        // Returns the entity's form caption in the current locale, used in the link error
        // messages.
        return FormMetadataCache.getFormConfig(entityname).getCaption().getLocaleValue();
    }

}
