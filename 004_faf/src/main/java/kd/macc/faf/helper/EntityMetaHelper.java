/*
 * Reads entity metadata from the platform cache and turns it into field lists, dimension and
 * measure candidates, and a generated list page for an analysis model. Most lookups go through
 * getPropertyInHeadAndEntry, which walks the head properties and one level of entry properties and
 * hands each one to a lambda. The lambda filters the property and collects it into a map, list or
 * DTO. parseEntryeEtityFields instead recurses through entries and referenced basedata types to
 * build dotted field paths, and initEntryEntity writes those paths into a form's entryentity grid.
 * constructMetadataList changes the form and entity metadata inside a CustomizedFormBuilderInfo in
 * place, taking fresh control and operation ids from getMetaDataId.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.id.Base39Coder;
import kd.bos.id.IDService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.BusinessControl;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.entity.operation.SaveParameter;
import kd.bos.metadata.filter.CommonBaseDataFilterColumnAp;
import kd.bos.metadata.filter.CommonDateFilterColumnAp;
import kd.bos.metadata.filter.FastSearchGridViewAp;
import kd.bos.metadata.filter.FilterColumnAp;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeBaseDataFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterColumnAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.CardRowPanelAp;
import kd.bos.metadata.list.DateListColumnAp;
import kd.bos.metadata.list.DecimalListColumnAp;
import kd.bos.metadata.list.ListCardViewAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListFormAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.SchemaDimensionEntryDTO;
import kd.macc.faf.dto.SchemaDimensionEntryUnitDTO;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.DataValueTypeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.MeasureTypeEnum;
import kd.macc.faf.enums.SchemaDimensionTypeEnum;
import kd.macc.faf.util.CustomizedFormBuilderInfo;
import kd.macc.faf.util.IDataValueUtil;

/**
 * Holds only static methods and constants, so callers use it without an instance. Nothing is kept
 * between calls: each lookup asks EntityMetadataCache again for the entity type.
 */
public class EntityMetaHelper {

    /**
     * Receives, at info level, the lists of skipped field numbers that initEntryEntity and
     * parseEntryeEtityFields build during a call.
     */
    private static final Log logger = LogFactory.getLog(EntityMetaHelper.class);

    /**
     * Property-name suffixes that parseEntryeEtityFields leaves out of its field list. The check
     * runs on the prefixed path, which still ends with the bare property name, so the result is
     * the same as checking the name alone.
     */
    private static final String ENDSWITH_LK = "_lk";
    private static final String ENDSWITH_ID = "_id";


    /**
     * Maps each direct property name of the main entity type to its display name, leaving out the
     * property named id and any property whose display name is blank. Only the main type's own
     * properties are read. An entry therefore appears once under its own name, and its child
     * properties are not listed.
     */
    public static Map<String, LocaleString> getHeadPropExcloudId(final String entityNumber) {
        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        final DataEntityPropertyCollection properties = entityType.getProperties();
        // Sized to the property count, since each property adds at most one entry.
        final Map<String, LocaleString> propertyMap = new HashMap<>(properties.size());
        for (final IDataEntityProperty property : properties) {
            final String name = property.getName();
            final LocaleString dispalyName = property.getDisplayName();
            if (!"id".equals(name) && StringUtils.isNotBlank(dispalyName)) {
                propertyMap.put(name, dispalyName);
            }
        }
        return propertyMap;
    }

    /**
     * 初始化字段设计分录
     * @param excludes       字段number
     */
    public static void initEntryEntity(final MainEntityType dataEntityType, final AbstractFormDataModel model, final IFormView view, final List<String> excludes) {
        // Any null argument makes the method return at once without touching the model or the
        // view, so nothing is created or refreshed.
        if (dataEntityType == null) {
            return;
        }
        if (model == null) {
            return;
        }
        if (view == null) {
            return;
        }
        // Flattens the whole entity, including entries and referenced basedata fields, into rows
        // of showname, shownumber and showdatatype. The null prefixes mean that top-level paths
        // start with the bare property name.
        final List<Map<String, String>> returnDataList = parseEntryeEtityFields(dataEntityType, null, null);
        StringBuilder logs = new StringBuilder();

        // beginInit and endInit bracket the row creation as one initialisation batch. The
        // entryentity control is refreshed on the view only after endInit has run.
        model.beginInit();
        // The three addField calls fix the column order, and every addRow call below passes its
        // values in that same order.
        final TableValueSetter vs = new TableValueSetter();
        vs.addField("showname");
        vs.addField("shownumber");
        vs.addField("showdatatype");
        for (final Map<String, String> map : returnDataList) {
            final String showName = map.get("showname");
            final String showNumber = map.get("shownumber");
            final String showdatatype = map.get("showdatatype");
            // A row missing any of the three values is skipped, and its number is added to one
            // shared log line instead of stopping the batch.
            if (StringUtils.isBlank(showName) || StringUtils.isBlank(showNumber) || StringUtils.isBlank(showdatatype)) {
                logs.append(" ");
                logs.append(showNumber);
                continue;
            }
            // excludes is matched against the full dotted shownumber. An entry field is therefore
            // excluded as entryentity.qty, not as qty. A null list excludes nothing.
            if (excludes != null && excludes.contains(showNumber)) {
                logs.append(" ");
                logs.append(showNumber);
                continue;
            }
            vs.addRow(showName, showNumber, showdatatype);
        }
        // The localized prefix is inserted and the line is logged only when at least one field was
        // skipped.
        if (logs.length() > 0) {
            logs.insert(0, ResManager.loadKDString("过滤已选字段或信息不全字段", "EntityMetaHelper_0", "macc-faf-common", new Object[0]));
            logger.info(logs.toString());
        }
        final int count = vs.getCount();
        // When every field was filtered out, the setter has no rows and no entry rows are created.
        // endInit and updateView still run.
        if (count > 0) {
            model.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        view.updateView("entryentity");
    }

    /**
     * Recursively flattens an entity type into rows keyed showname, shownumber and showdatatype,
     * prefixing nested names with the path of their entry or basedata parent. The prefix arguments
     * are null at the top and grow by one level per recursion. For example, entry entryentity
     * shown as Details, holding qty shown as Quantity, yields shownumber entryentity.qty and
     * showname Details.Quantity. Skipped properties are collected per reason and logged after the
     * loop rather than thrown.
     */
    @Deprecated
    public static List<Map<String, String>> parseEntryeEtityFields(final IDataEntityType sourceDataType, final String fullEntryPrefixNum, final String fullEntryPrefixName) {
        final List<Map<String, String>> resultList = new ArrayList<>();
        // A null type, or a type with a blank alias, gives an empty list. This also ends the
        // recursion into a referenced basedata type that has no table alias.
        if (sourceDataType == null) {
            return resultList;
        }
        if (StringUtils.isBlank(sourceDataType.getAlias())) {
            return resultList;
        }
        StringBuilder endsWithLogs = new StringBuilder();
        StringBuilder displayNameLogs = new StringBuilder();
        StringBuilder aliasNameLogs = new StringBuilder();
        for (final IDataEntityProperty prop : sourceDataType.getProperties()) {
            // A null property name becomes an empty string, so the suffix checks and prefixing
            // below never see null.
            String fieldNumber = prop.getName() == null ? "" : prop.getName();
            fieldNumber = addPre(fullEntryPrefixNum, fieldNumber);
            final LocaleString displayName = prop.getDisplayName();
            String fieldName = displayName == null ? "" : displayName.toString();
            fieldName = addPre(fullEntryPrefixName, fieldName);
            // The checks run in a fixed order: suffix, then missing display name, then entry, then
            // blank alias. An entry is therefore expanded even when its own alias is blank, while
            // each of its children still goes through every check.
            if (fieldNumber.endsWith(ENDSWITH_LK) || fieldNumber.endsWith(ENDSWITH_ID)) {
                endsWithLogs.append(" ");
                endsWithLogs.append(fieldNumber);
                continue;
            }
            if (displayName == null) {
                displayNameLogs.append(" ");
                displayNameLogs.append(fieldNumber);
                continue;
            }
            // An entry adds no row of its own. Only its children appear, each prefixed with the
            // entry's number and display name.
            if (prop instanceof EntryProp) {
                //递归调用
                resultList.addAll(parseEntryeEtityFields(((EntryProp)prop).getItemType(), fieldNumber, fieldName));
                continue;
            }
            // An ordinary property with a blank alias is dropped, so only properties with an alias
            // reach the result.
            if (StringUtils.isBlank(prop.getAlias())) {
                aliasNameLogs.append(" ");
                aliasNameLogs.append(fieldNumber);
                continue;
            }
            final Map<String, String> map = new HashMap<>(16);
            // The data type code is stored as text, so every value in the row map is a String.
            // This matches the showdatatype column that initEntryEntity fills.
            final DataValueTypeEnum propertyDataType = IDataValueUtil.getDataType(prop);
            map.put("showname", fieldName);
            map.put("shownumber", fieldNumber);
            map.put("showdatatype", String.valueOf(propertyDataType.getCode()));
            // For a basedata field, the referenced type is flattened too, under this field's path;
            // a field customer yields rows such as customer.name. These child rows go into the
            // result before the basedata field's own row.
            if (DataValueTypeEnum.BaseProp == propertyDataType) {
                final IBasedataField refBaseProp = (IBasedataField)prop;
                //获取基础资料的所有字段
                final List<Map<String, String>> childObjectFields = parseEntryeEtityFields(refBaseProp.getComplexType(), fieldNumber, fieldName);
                if (!childObjectFields.isEmpty()) {
                    resultList.addAll(childObjectFields);
                    childObjectFields.clear();
                }
            }
            resultList.add(map);
        }
        // Each call writes its own three log lines. A recursive call therefore logs its skipped
        // fields separately, under their prefixed names.
        if (endsWithLogs.length() > 0) {
            logger.info(endsWithLogs.insert(0, "忽略显示 _lk或_id结尾的属性字段").toString());
        }
        if (displayNameLogs.length() > 0) {
            logger.info(displayNameLogs.insert(0, "忽略显示名称为空的字段").toString());
        }
        if (aliasNameLogs.length() > 0) {
            logger.info(aliasNameLogs.insert(0, "忽略数据库没有的字段").toString());
        }
        return resultList;
    }

    /**
     * Joins a non-empty prefix and a field with a dot: prefix entryentity and field qty give
     * entryentity.qty. A null or empty prefix returns the field unchanged, which is how top-level
     * properties keep their bare names.
     */
    private static String addPre(String pre, String field) {
        if (pre != null && pre.length() > 0) {
            field = pre + "." + field;
        }
        return field;
    }


    /**
     * Lists head and entry properties that can serve as a dimension of the given type. Each key is
     * the property path and each value is the display path. A property qualifies when isSelect
     * accepts it and neither its display name nor its alias is empty or starts with ##. An entry
     * child is keyed entryname.propname, for example entryentity.material, and its value joins the
     * entry and property display names with a dot in the same way.
     */
    public static Map<String, String> matchDimensionPropertyInHeadAndEntry(final String entityNumber, final DimensionTypeEnum dimensionTypeEnum,
                                                                           final String baseEntityId) {
        final Map<String, String> availableField = new HashMap<>();
        getPropertyInHeadAndEntry(entityNumber, property -> {

            final String name = property.getName();
            final String displayName =
                property.getDisplayName() == null ? null : property.getDisplayName().toString();

            if (isSelect(property, dimensionTypeEnum, baseEntityId) && !isUsed(displayName)
                && !isUsed(property.getAlias())) {
                // Children of an entry have the entry type as parent and get the dotted key. All
                // other properties keep their bare name as key and their display name as value.
                if (property.getParent() instanceof EntryType) {
                    final EntryType parentType = (EntryType)property.getParent();
                    final String parentName = parentType.getName();
                    final String parentDisplayName =
                        parentType.getDisplayName() == null ? null : parentType.getDisplayName().toString();
                    final String subPropertyName = parentName + "." + name;
                    final String subPropertyDisplayName = parentDisplayName + "." + displayName;
                    availableField.put(subPropertyName, subPropertyDisplayName);
                } else {
                    availableField.put(name, displayName);
                }
            }
        });
        return availableField;
    }

    /**
     * Returns true for a null or empty string, or for one that begins with ##. Every caller in
     * this class negates the result, so a property passes only if the tested alias or display name
     * is non-empty and does not start with ##.
     */
    public static boolean isUsed(final String propertyName) {
        return StringUtils.isEmpty(propertyName) || propertyName.startsWith("##");
    }

    /**
     * Decides whether a property fits a dimension type. DATABASE needs a basedata property whose
     * base entity id equals baseEntityId. ASSISTANTDATA needs a basedata property pointing at
     * bos_assistantdata_detail. OTHER and DENUMS accept text or combo properties, and DATE accepts
     * date-time properties. Any other dimension type, such as PERIOD, matches nothing.
     */
    private static boolean isSelect(final IDataEntityProperty property, final DimensionTypeEnum dimensionTypeEnum,
                                    final String baseEntityId) {
        boolean result = false;

        // Flex properties are rejected before the type switch, whatever the dimension type.
        if (property instanceof FlexProp) {
            return result;
        }

        switch (dimensionTypeEnum) {
            case DATABASE:
                result = property instanceof BasedataProp
                    && ((BasedataProp)property).getBaseEntityId().equals(baseEntityId);
                break;
            case ASSISTANTDATA:
                result = property instanceof BasedataProp
                    && ((BasedataProp)property).getBaseEntityId().equals("bos_assistantdata_detail");
                break;
            case OTHER:
            case DENUMS:
                result = property instanceof TextProp || property instanceof ComboProp;
                break;
            case DATE:
                result = property instanceof DateTimeProp;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Collects decimal properties from the head and the entries as combo items for a measure
     * picker, using the same alias and display-name tests as the dimension lookup. Items follow
     * the property order of the entity type, with entry children placed where their entry is
     * declared.
     */
    public static List<ComboItem> matchMeasurePropertyInHeadAndEntry(final String entityNumber) {
        final List<ComboItem> list = new ArrayList<>();
        getPropertyInHeadAndEntry(entityNumber, property -> {
            final String name = property.getName();
            final String displayName =
                property.getDisplayName() == null ? null : property.getDisplayName().toString();

            // A head item reuses the property's own LocaleString as its caption. An entry item
            // gets a new LocaleString built from the joined text: value entryentity.amount,
            // caption Details.Amount.
            if (property instanceof DecimalProp && !isUsed(property.getAlias())
                && !isUsed(displayName)) {
                if (property.getParent() instanceof EntryType) {
                    final EntryType parentType = (EntryType)property.getParent();
                    final String parentName = parentType.getName();
                    final String parentDisplayName =
                        parentType.getDisplayName() == null ? null : parentType.getDisplayName().toString();
                    final String subPropertyName = parentName + "." + name;
                    final String subPropertyDisplayName = parentDisplayName + "." + displayName;
                    final ComboItem item = new ComboItem();
                    item.setValue(subPropertyName);
                    item.setCaption(new LocaleString(subPropertyDisplayName));
                    list.add(item);
                } else {
                    final ComboItem item = new ComboItem();
                    item.setValue(name);
                    item.setCaption(property.getDisplayName());
                    list.add(item);
                }
            }
        });
        return list;
    }

    /**
     * Builds the same path-to-display-path map as the dimension lookup, but with no type filter.
     * Every head and entry property with a usable alias and display name is included, flex
     * properties among them.
     */
    public static Map<String, String> queryPropertyInHeadAndEntry(final String entityNumber) {
        final Map<String, String> availableField = new HashMap<>();
        getPropertyInHeadAndEntry(entityNumber, property -> {
            final String name = property.getName();

            final String displayName =
                property.getDisplayName() == null ? null : property.getDisplayName().toString();
            // Only the alias and display-name tests apply here. Entry children get the dotted key
            // and value exactly as in matchDimensionPropertyInHeadAndEntry.
            if (!isUsed(property.getAlias()) && !isUsed(displayName)) {
                if (property.getParent() instanceof EntryType) {
                    final EntryType parentType = (EntryType)property.getParent();
                    final String parentName = parentType.getName();
                    final String parentDisplayName =
                        parentType.getDisplayName() == null ? null : parentType.getDisplayName().toString();
                    final String subPropertyName = parentName + "." + name;
                    final String subPropertyDisplayName = parentDisplayName + "." + displayName;
                    availableField.put(subPropertyName, subPropertyDisplayName);
                } else {
                    availableField.put(name, displayName);
                }
            }
        });
        return availableField;
    }

    /**
     * Walks the entity's head properties in order and passes each one to consumer, except the head
     * property named id. An entry property is not passed itself; instead, every property of its
     * item type is passed, with no id filter. Only one level is expanded, so an entry nested
     * inside an entry reaches the consumer as a single property. An entity with no properties
     * never calls the consumer.
     */
    public static void getPropertyInHeadAndEntry(final String entityNumber,
                                                 final Consumer<IDataEntityProperty> consumer) {

        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        final DataEntityPropertyCollection properties = entityType.getProperties();

        if (properties == null || properties.isEmpty()) {
            return;
        }

        // The loop uses an explicit iterator only to walk the collection; no property is removed
        // from it.
        final Iterator<IDataEntityProperty> propIterator = properties.iterator();
        while (propIterator.hasNext()) {
            final IDataEntityProperty property = propIterator.next();
            final String name = property.getName();
            if ("id".equals(name)) {
                continue;
            }
            // This branch is why callers see entry columns with an EntryType parent rather than
            // seeing the entry property itself.
            if (property instanceof EntryProp) {
                final EntryProp entryProp = (EntryProp)property;
                final DataEntityPropertyCollection entryProperties =
                    entryProp._collectionItemPropertyType.getProperties();
                for (final IDataEntityProperty subProp : entryProperties) {
                    consumer.accept(subProp);
                }
            } else {
                consumer.accept(property);
            }
        }
    }

    /**
     * Returns the paths of flex properties that have a usable alias, with entry children written
     * as entryname.propname. Unlike the other lookups, the display name is not checked, so a flex
     * field without a caption is still listed.
     */
    public static List<String> matchFlexProperty(final String entityNumber) {
        final List<String> flexProperty = new ArrayList<>(2);
        getPropertyInHeadAndEntry(entityNumber, property -> {
            final String name = property.getName();

            if (!isUsed(property.getAlias()) && property instanceof FlexProp) {
                if (property.getParent() instanceof EntryType) {
                    final EntryType parentType = (EntryType)property.getParent();
                    final String parentName = parentType.getName();
                    final String subPropertyName = parentName + "." + name;
                    flexProperty.add(subPropertyName);
                } else {
                    flexProperty.add(name);
                }
            }
        });
        return flexProperty;
    }

    /**
     * Works like matchFlexProperty, but maps each flex property path to its display path. For
     * entry children both are joined with a dot. Again, only the alias is tested.
     */
    public static Map<String, String> matchFlexPropertyAndName(final String entityNumber) {
        final Map<String, String> flexProperty = new HashMap<>(2);
        getPropertyInHeadAndEntry(entityNumber, property -> {
            final String name = property.getName();
            final String displayName =
                property.getDisplayName() == null ? null : property.getDisplayName().toString();
            if (!isUsed(property.getAlias()) && property instanceof FlexProp) {
                if (property.getParent() instanceof EntryType) {
                    final EntryType parentType = (EntryType)property.getParent();
                    final String parentName = parentType.getName();
                    final String parentDisplayName =
                        parentType.getDisplayName() == null ? null : parentType.getDisplayName().toString();
                    final String subPropertyName = parentName + "." + name;
                    final String subPropertyDisplayName = parentDisplayName + "." + displayName;
                    flexProperty.put(subPropertyName, subPropertyDisplayName);
                } else {
                    flexProperty.put(name, displayName);
                }
            }
        });
        return flexProperty;
    }

    /**
     * Returns flex property names without entry prefixes. Because a set is used, a name that
     * appears in both the head and an entry is kept once.
     */
    public static Set<String> matchFlexPropertyWithoutParent(final String entityNumber) {
        final Set<String> flexProperty = new HashSet<>(2);
        getPropertyInHeadAndEntry(entityNumber, property -> {
            final String name = property.getName();

            if (!isUsed(property.getAlias()) && property instanceof FlexProp) {
                flexProperty.add(name);
            }
        });
        return flexProperty;
    }

    /**
     * Finds the head property named fieldName and, if it is a basedata property, returns the id of
     * the entity it references. A blank entityName gives empty without any lookup. A name that
     * exists only inside an entry, or that belongs to a non-basedata property, also gives empty,
     * since only the main type's direct properties are searched.
     */
    public static Optional<String> getBaseEntityId(final String entityName, final String fieldName) {
        if (StringUtils.isBlank(entityName)) {
            return Optional.empty();
        }
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        return dataEntityType.getProperties().stream()
            .filter(property -> property.getName().equals(fieldName) && property instanceof BasedataProp).findFirst()
            .map(property -> ((BasedataProp)property).getBaseEntityId());
    }

    /**
     * Builds the candidate dimension fields for a data source. Four empty containers are attached
     * to a new DTO and filled from the entity's head and entries. They are then extended with
     * assistant accounting types chosen by sourceType. BIZVOUCHER reads both ai_asstacttype and
     * bd_asstacttype; VOUCHER, TEMPPORARY and GLBALANCE read only bd_asstacttype; any other source
     * adds nothing from those tables.
     */
    public static SchemaDimensionEntryDTO querySchemaDimensionEntryDTO(final String entityNumber,
                                                                       final DataSourceTypeEnum sourceType) {
        final Map<String, List<SchemaDimensionEntryUnitDTO>> baseDataFieldMap = new HashMap<>();
        final Map<String, List<SchemaDimensionEntryUnitDTO>> assistantFieldMap = new HashMap<>();
        final List<SchemaDimensionEntryUnitDTO> textFieldList = new ArrayList<>();
        final List<SchemaDimensionEntryUnitDTO> dateFieldList = new ArrayList<>();

        final SchemaDimensionEntryDTO schemaDimensionEntryDTO = new SchemaDimensionEntryDTO();
        // The containers are attached before filling because both append methods read them back
        // through the DTO getters and add to these same instances.
        schemaDimensionEntryDTO.setBaseDataFieldMap(baseDataFieldMap);
        schemaDimensionEntryDTO.setAssistantFieldMap(assistantFieldMap);
        schemaDimensionEntryDTO.setTextFieldList(textFieldList);
        schemaDimensionEntryDTO.setDateFieldList(dateFieldList);
        appendHeadAndEntryUnitDTO(entityNumber, schemaDimensionEntryDTO);
        // Assistant types are appended after the entity fields, so in any list or map group they
        // share, their units come after the entity's own fields.
        switch (sourceType) {
            case BIZVOUCHER:
                appendAsstactEntryUnitDTO(schemaDimensionEntryDTO, SchemaDimensionTypeEnum.AI_ASSTACTTYPE);
                appendAsstactEntryUnitDTO(schemaDimensionEntryDTO, SchemaDimensionTypeEnum.BD_ASSTACTTYPE);
                break;
            case VOUCHER:
            case TEMPPORARY:
            case GLBALANCE:
                appendAsstactEntryUnitDTO(schemaDimensionEntryDTO, SchemaDimensionTypeEnum.BD_ASSTACTTYPE);
                break;
            default:
                break;
        }
        return schemaDimensionEntryDTO;
    }

    /**
     * Sorts each usable non-flex property into the DTO's containers. A basedata property pointing
     * at bos_assistantdata_detail goes under the key _non_flex_assistant_ in the assistant map.
     * Any other basedata property is grouped by its referenced entity id in the basedata map.
     * Date-time properties go to the date list, and text or combo properties to the text list. All
     * other kinds, decimals for instance, are dropped, and every unit is tagged COMMON.
     */
    private static void appendHeadAndEntryUnitDTO(final String entityNumber,
                                                  final SchemaDimensionEntryDTO schemaDimensionEntryDTO) {
        final Map<String, List<SchemaDimensionEntryUnitDTO>> baseDataFieldMap =
            schemaDimensionEntryDTO.getBaseDataFieldMap();
        final Map<String, List<SchemaDimensionEntryUnitDTO>> assistantFieldMap =
            schemaDimensionEntryDTO.getAssistantFieldMap();
        final List<SchemaDimensionEntryUnitDTO> textFieldList = schemaDimensionEntryDTO.getTextFieldList();
        final List<SchemaDimensionEntryUnitDTO> dateFieldList = schemaDimensionEntryDTO.getDateFieldList();

        getPropertyInHeadAndEntry(entityNumber, property -> {
            final String name = property.getName();
            final String displayName =
                property.getDisplayName() == null ? null : property.getDisplayName().toString();
            // The same usability tests as the other lookups apply, with flex properties excluded
            // up front.
            if (!(property instanceof FlexProp) && !isUsed(property.getAlias()) && !isUsed(displayName)) {
                String nameWithPrefix;
                String displayNameWithPrefix;
                // An entry child gets the entry's name and display name as dotted prefixes for the
                // first two constructor arguments. The third argument is the bare display name in
                // every case.
                if (property.getParent() instanceof EntryType) {
                    final EntryType parentType = (EntryType)property.getParent();
                    final String parentName = parentType.getName();
                    final String parentDisplayName =
                        parentType.getDisplayName() == null ? null : parentType.getDisplayName().toString();
                    nameWithPrefix = parentName + "." + name;
                    displayNameWithPrefix = parentDisplayName + "." + displayName;
                } else {
                    nameWithPrefix = name;
                    displayNameWithPrefix = displayName;
                }
                // The basedata check comes first. A basedata property is never placed in the date
                // or text lists, even if it would match them.
                if (property instanceof BasedataProp) {
                    final String baseEntityId = ((BasedataProp)property).getBaseEntityId();
                    if ("bos_assistantdata_detail".equals(baseEntityId)) {
                        List<SchemaDimensionEntryUnitDTO> assistantEntityDTOs =
                            assistantFieldMap.get("_non_flex_assistant_");
                        // CollectionUtils.isEmpty covers both a missing key and an empty list. A
                        // group list is created on first use and reused by later fields with the
                        // same key.
                        if (CollectionUtils.isEmpty(assistantEntityDTOs)) {
                            assistantEntityDTOs = new ArrayList<>();
                            assistantFieldMap.put("_non_flex_assistant_", assistantEntityDTOs);
                        }
                        assistantEntityDTOs.add(new SchemaDimensionEntryUnitDTO(displayNameWithPrefix,
                            nameWithPrefix, displayName, SchemaDimensionTypeEnum.COMMON));
                    } else {
                        List<SchemaDimensionEntryUnitDTO> baseEntityDTOs = baseDataFieldMap.get(baseEntityId);
                        if (CollectionUtils.isEmpty(baseEntityDTOs)) {
                            baseEntityDTOs = new ArrayList<>();
                            baseDataFieldMap.put(baseEntityId, baseEntityDTOs);
                        }
                        baseEntityDTOs.add(new SchemaDimensionEntryUnitDTO(displayNameWithPrefix, nameWithPrefix,
                            displayName, SchemaDimensionTypeEnum.COMMON));
                    }
                } else if (property instanceof DateTimeProp) {
                    dateFieldList.add(new SchemaDimensionEntryUnitDTO(displayNameWithPrefix, nameWithPrefix,
                        displayName, SchemaDimensionTypeEnum.COMMON));
                } else if (property instanceof TextProp || property instanceof ComboProp) {
                    textFieldList.add(new SchemaDimensionEntryUnitDTO(displayNameWithPrefix, nameWithPrefix,
                        displayName, SchemaDimensionTypeEnum.COMMON));
                }
            }
        });
    }

    /**
     * Queries every row of one assistant accounting type table and adds one unit per row to the
     * DTO, grouped by the value type each row declares. AI_ASSTACTTYPE and BD_ASSTACTTYPE select
     * different tables and columns. Any other enum value throws a KDBizException with a localized
     * message before any query runs.
     */
    private static void appendAsstactEntryUnitDTO(final SchemaDimensionEntryDTO schemaDimensionEntryDTO,
                                                  final SchemaDimensionTypeEnum schemaDimensionTypeEnum) {
        final Map<String, List<SchemaDimensionEntryUnitDTO>> baseDataFieldMap =
            schemaDimensionEntryDTO.getBaseDataFieldMap();
        final Map<String, List<SchemaDimensionEntryUnitDTO>> assistantFieldMap =
            schemaDimensionEntryDTO.getAssistantFieldMap();
        final List<SchemaDimensionEntryUnitDTO> textFieldList = schemaDimensionEntryDTO.getTextFieldList();

        // Both locals are assigned exactly once in the switch, because the default branch throws
        // instead of falling through.
        final String entityTableNumber;
        final String selectNumbers;
        switch (schemaDimensionTypeEnum) {
            case AI_ASSTACTTYPE:
                entityTableNumber = "ai_asstacttype";
                // The ai_asstacttype column spelled flexfiled is aliased to flexfield, so rows
                // from both tables are read with the same row.getString call below.
                selectNumbers = "flexfiled as flexfield,name,datatype,valuesource,assistanttype";
                break;
            case BD_ASSTACTTYPE:
                entityTableNumber = "bd_asstacttype";
                selectNumbers = "number,name,flexfield,valuetype,valuesource,assistanttype";
                break;
            default:
                throw new KDBizException(ResManager.loadKDString("此枚举类型不合法", "EntityMetaHelper_1", "macc-faf-common", new Object[0]));
        }

        // Passing null filters and a null order reads all rows of the table, in no stated order.
        // try-with-resources closes the DataSet even if handling a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("EntityMetaHelper#appendAsstactEntryUnitDTO",
            entityTableNumber, selectNumbers, null, null)) {
            for (final Row row : dataSet) {
                final String number = row.getString("flexfield");
                final String name = row.getString("name");
                final DimensionTypeEnum type;
                // The two tables describe value kinds differently. ai rows carry datatype, which
                // is mapped through BizVoucherHelper.typeMapping; bd rows carry valuetype, which
                // is resolved by DimensionTypeEnum.getEnum.
                if (schemaDimensionTypeEnum == SchemaDimensionTypeEnum.AI_ASSTACTTYPE) {
                    final String dataType = row.getString("datatype");
                    type = BizVoucherHelper.typeMapping(dataType);
                } else {
                    final String valueType = row.getString("valuetype");
                    type = DimensionTypeEnum.getEnum(valueType);
                }

                // Both the display path and the field path use BizVoucherHelper prefixes on name
                // and flexfield. The unit is tagged with the table's enum, which keeps it apart
                // from the COMMON units added from entity fields.
                final SchemaDimensionEntryUnitDTO schemaDimensionEntryUnitDTO =
                    new SchemaDimensionEntryUnitDTO(BizVoucherHelper.addNamePrefix(name),
                        BizVoucherHelper.addPrefix(number), name, schemaDimensionTypeEnum);
                // DATABASE units are grouped by their valuesource entity id and share groups with
                // entity basedata fields that reference the same entity. ASSISTANTDATA units are
                // grouped by the assistanttype id as a string. OTHER units go to the text list.
                // Every other type, DATE included, is dropped.
                switch (type) {
                    case DATABASE: {
                        final String baseEntityId = row.getString("valuesource");
                        List<SchemaDimensionEntryUnitDTO> baseEntityDTOs = baseDataFieldMap.get(baseEntityId);
                        if (CollectionUtils.isEmpty(baseEntityDTOs)) {
                            baseEntityDTOs = new ArrayList<>();
                            baseDataFieldMap.put(baseEntityId, baseEntityDTOs);
                        }
                        baseEntityDTOs.add(schemaDimensionEntryUnitDTO);
                        break;
                    }
                    case ASSISTANTDATA: {
                        final Long assistanttype = row.getLong("assistanttype");
                        List<SchemaDimensionEntryUnitDTO> assistantEntityDTOs = assistantFieldMap.get(assistanttype + "");
                        if (CollectionUtils.isEmpty(assistantEntityDTOs)) {
                            assistantEntityDTOs = new ArrayList<>();
                            assistantFieldMap.put(assistanttype + "", assistantEntityDTOs);
                        }
                        assistantEntityDTOs.add(schemaDimensionEntryUnitDTO);
                        break;
                    }
                    case OTHER:
                        textFieldList.add(schemaDimensionEntryUnitDTO);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Configures a generated basedata form and its entity for an analysis model by changing the
     * metadata held in builderInfo. When the root is a BasedataFormAp, it attaches a full list
     * page with filters, toolbar, grid and card views, and columns for the model's dimensions and
     * measures, and it adjusts field import flags. For any root, it then sets business control,
     * stores the model id as a custom property, and replaces the entity's operations with a fixed
     * set. analysisModel is read for its name, id, dimension_entry and measure_entry.
     */
    public static void constructMetadataList( CustomizedFormBuilderInfo builderInfo, DynamicObject analysisModel) {
        //动态元数据及实体的BizappId
        FormMetadata formMeta = builderInfo.getFormMeta();
        // The same id string is written to the form metadata, the entity metadata and the list
        // metadata created below.
        formMeta.setBizappId("2UK0B8T0A=WJ");
        EntityMetadata entityMeta = builderInfo.getEntityMeta();
        entityMeta.setBizappId("2UK0B8T0A=WJ");
        //动态表单元数据的根控件
        FormAp rootAp = formMeta.getRootAp();
        if (rootAp instanceof BasedataFormAp) {
            // 仅基础资料表单使用动态元数据列表
            BasedataFormAp basedataFormAp = (BasedataFormAp)rootAp;
            // The list caption is a localized pattern filled with the model name in the current
            // language, read from the OrmLocaleValue stored under name.
            LocaleString listName = new LocaleString(String.format(ResManager.loadKDString("%s明细引入列表", "EntityMetaHelper_2", "macc-faf-common", new Object[0]), ((OrmLocaleValue)analysisModel.get("name")).get(Lang.get().toString()) ));
            FormMetadata formMetadata = new FormMetadata();
            formMetadata.setBizappId("2UK0B8T0A=WJ");
            // Each generated control gets a new id from getMetaDataId. Keys, by contrast, are
            // fixed strings that other controls refer to through setParentId.
            formMetadata.setId(getMetaDataId());
            formMetadata.setKey("subformdesigner");
            formMetadata.setModelType("BillListCardViewModel");
            formMetadata.setName(listName);
            List<ControlAp<?>> items = (List<ControlAp<?>>)formMetadata.getItems();
            basedataFormAp.setListMeta(formMetadata);
            // Existing form plugins are cleared, so the form carries only the import plugin added
            // here. Its script number is the analysis model id.
            List<Plugin> formPlugins = basedataFormAp.getPlugins();
            formPlugins.clear();
            Plugin formPlugin = new Plugin();
            formPlugin.setDescription(new LocaleString(ResManager.loadKDString("分析模型通用引入插件", "EntityMetaHelper_3", "macc-faf-common", new Object[0])).toString());
            formPlugin.setClassName("kd.macc.faf.system.FAFDynamicMetaImportPlugin");
            formPlugin.setScriptNumber(String.valueOf(analysisModel.get("id")));
            formPlugin.setEnabled(true);
            formPlugins.add(formPlugin);
            // The list form root shares the key subformdesigner with the list metadata. Its own
            // plugin list is cleared and then holds only the dynamic list plugin.
            ListFormAp listFormAp = new ListFormAp();
            listFormAp.setLanguage(Lang.get().toString());
            listFormAp.setShowType("MainNewTabPage");
            listFormAp.setId(getMetaDataId());
            listFormAp.setAlignItems("stretch");
            listFormAp.setLockStyle(2);
            listFormAp.setName(listName);
            listFormAp.setPkId("2NQBZU//++MS");
            listFormAp.setKey("subformdesigner");
            listFormAp.setDirection("column");
            listFormAp.setWrap(false);
            List<Plugin> plugins = listFormAp.getPlugins();
            plugins.clear();
            Plugin plugin = new Plugin();
            plugin.setDescription(new LocaleString(ResManager.loadKDString("动态元数据列表插件", "EntityMetaHelper_4", "macc-faf-common", new Object[0])).toString());
            plugin.setClassName("kd.macc.faf.system.FAFDynamicBuildMetaListPlugin");
            plugin.setEnabled(true);
            plugins.add(plugin);
            items.add(listFormAp);
            // The keys of the filter container, the toolbar and the bill list are the parents
            // named by later controls. Views sit under _BillList_ and _FilterContainer_, and bar
            // items under _toolbar_. Renaming one of these keys means changing every setParentId
            // that points at it.
            FilterContainerAp filterContainerAp = new FilterContainerAp();
            filterContainerAp.setId("_FilterContainer_");
            filterContainerAp.setKey("_FilterContainer_");
            filterContainerAp.setGrow(0);
            filterContainerAp.setName(listName);
            items.add(filterContainerAp);
            ToolbarAp toolbarAp = new ToolbarAp();
            toolbarAp.setKey("_toolbar_");
            toolbarAp.setId("_toolbar_");
            toolbarAp.setName(new LocaleString(ResManager.loadKDString("列表工具栏", "EntityMetaHelper_5", "macc-faf-common", new Object[0])));
            items.add(toolbarAp);
            // The bill list shows the generated entity, taken from the form metadata's entity id,
            // with query type 1.
            BillListAp billListAp = new BillListAp();
            billListAp.setId("_BillList_");
            billListAp.setName(listName);
            billListAp.setKey("_BillList_");
            billListAp.setEntityId(builderInfo.getFormMeta().getEntityId());
            billListAp.setQueryType("1");
            items.add(billListAp);
            ListGridViewAp listGridViewAp = new ListGridViewAp();
            listGridViewAp.setId("gridview");
            listGridViewAp.setName(new LocaleString(ResManager.loadKDString("表格视图", "EntityMetaHelper_6", "macc-faf-common", new Object[0])));
            listGridViewAp.setKey("gridview");
            listGridViewAp.setParentId("_BillList_");
            items.add(listGridViewAp);
            ListCardViewAp listCardViewAp = new ListCardViewAp();
            listCardViewAp.setAlignItems("flex-start");
            listCardViewAp.setLayoutStyle(2);
            listCardViewAp.setId("cardview");
            listCardViewAp.setName(new LocaleString(ResManager.loadKDString("卡片视图", "EntityMetaHelper_7", "macc-faf-common", new Object[0])));
            listCardViewAp.setKey("cardview");
            listCardViewAp.setParentId("_BillList_");
            items.add(listCardViewAp);
            FastSearchGridViewAp fastSearchGridViewAp = new FastSearchGridViewAp();
            fastSearchGridViewAp.setId("fastsearchgridview");
            fastSearchGridViewAp.setKey("fastsearchgridview");
            fastSearchGridViewAp.setParentId("_FilterContainer_");
            fastSearchGridViewAp.setName(new LocaleString(ResManager.loadKDString("快捷搜索视图", "EntityMetaHelper_8", "macc-faf-common", new Object[0])));
            items.add(fastSearchGridViewAp);
            FilterGridViewAp filterGridViewAp = new FilterGridViewAp();
            filterGridViewAp.setId("filtergridview");
            filterGridViewAp.setKey("filtergridview");
            filterGridViewAp.setParentId("_FilterContainer_");
            filterGridViewAp.setName(new LocaleString(ResManager.loadKDString("常用过滤视图", "EntityMetaHelper_9", "macc-faf-common", new Object[0])));
            items.add(filterGridViewAp);
            SchemeFilterViewAp schemeFilterViewAp = new SchemeFilterViewAp();
            schemeFilterViewAp.setId("schemefilterview");
            schemeFilterViewAp.setKey("schemefilterview");
            schemeFilterViewAp.setParentId("_FilterContainer_");
            schemeFilterViewAp.setName(new LocaleString(ResManager.loadKDString("方案过滤视图", "EntityMetaHelper_10", "macc-faf-common", new Object[0])));
            items.add(schemeFilterViewAp);
            // Toolbar items are ordered by setIndex: viewdata 1, delete 2, refresh 3 and btn_close
            // 4. The importdata button sets no index.
            BarItemAp importData = new BarItemAp();
            importData.setOperationKey("importdata");
            importData.setId(getMetaDataId());
            importData.setKey("importdata");
            importData.setOperationStyle(0);
            importData.setParentId("_toolbar_");
            importData.setName(new LocaleString(ResManager.loadKDString("引入数据", "EntityMetaHelper_11", "macc-faf-common", new Object[0])));
            items.add(importData);
            // The import button's drop-down holds the result and export actions. Each item's
            // operation key names an operation added to the entity at the end, while the item's
            // own key is a separate control key; for example, key exportdata runs operation
            // exportlist. The visible string is a comma-delimited list, with leading and trailing
            // commas, shared by all four items.
            List<DropdownItem> dropdownItems = importData.getDropdownItems();
            String dropdownVisible = ",init,new,edit,view,submit,audit,";
            DropdownItem viewImportResult = new DropdownItem();
            viewImportResult.setVisible(dropdownVisible);
            viewImportResult.setTitle(new LocaleString(ResManager.loadKDString("查看引入结果", "EntityMetaHelper_12", "macc-faf-common", new Object[0])));
            viewImportResult.setOperationKey("importdetails");
            viewImportResult.setIsSwitch(true);
            viewImportResult.setId(getMetaDataId());
            viewImportResult.setKey("importdetails");
            dropdownItems.add(viewImportResult);
            DropdownItem exportListOnImportModel = new DropdownItem();
            exportListOnImportModel.setVisible(dropdownVisible);
            exportListOnImportModel.setTitle(new LocaleString(ResManager.loadKDString("引出数据（按引入模板）", "EntityMetaHelper_13", "macc-faf-common", new Object[0])));
            exportListOnImportModel.setOperationKey("exportlist");
            exportListOnImportModel.setIsSwitch(true);
            exportListOnImportModel.setId(getMetaDataId());
            exportListOnImportModel.setKey("exportdata");
            dropdownItems.add(exportListOnImportModel);
            DropdownItem exportListOnExportModel = new DropdownItem();
            exportListOnExportModel.setVisible(dropdownVisible);
            exportListOnExportModel.setTitle(new LocaleString(ResManager.loadKDString("引出数据（按引出模板）", "EntityMetaHelper_14", "macc-faf-common", new Object[0])));
            exportListOnExportModel.setOperationKey("exportlist_expt");
            exportListOnExportModel.setIsSwitch(true);
            exportListOnExportModel.setId(getMetaDataId());
            exportListOnExportModel.setKey("exportdata_expt");
            dropdownItems.add(exportListOnExportModel);
            DropdownItem viewExportResult = new DropdownItem();
            viewExportResult.setVisible(dropdownVisible);
            viewExportResult.setTitle(new LocaleString(ResManager.loadKDString("查看引出结果", "EntityMetaHelper_15", "macc-faf-common", new Object[0])));
            viewExportResult.setOperationKey("exportdetails");
            viewExportResult.setIsSwitch(true);
            viewExportResult.setId(getMetaDataId());
            viewExportResult.setKey("exportlog");
            dropdownItems.add(viewExportResult);
            BarItemAp viewData = new BarItemAp();
            viewData.setId(getMetaDataId());
            viewData.setKey("viewdata");
            viewData.setOperationStyle(0);
            viewData.setIndex(1);
            viewData.setParentId("_toolbar_");
            viewData.setName(new LocaleString(ResManager.loadKDString("查看数据", "EntityMetaHelper_16", "macc-faf-common", new Object[0])));
            items.add(viewData);
            BarItemAp delete = new BarItemAp();
            delete.setId(getMetaDataId());
            delete.setKey("delete");
            delete.setOperationStyle(0);
            delete.setIndex(2);
            delete.setParentId("_toolbar_");
            delete.setName(new LocaleString(ResManager.loadKDString("删除", "EntityMetaHelper_17", "macc-faf-common", new Object[0])));
            items.add(delete);
            BarItemAp refresh = new BarItemAp();
            refresh.setOperationKey("refresh");
            refresh.setId(getMetaDataId());
            refresh.setKey("refresh");
            refresh.setOperationStyle(0);
            refresh.setIndex(3);
            refresh.setParentId("_toolbar_");
            refresh.setName(new LocaleString(ResManager.loadKDString("刷新", "EntityMetaHelper_18", "macc-faf-common", new Object[0])));
            items.add(refresh);
            BarItemAp close = new BarItemAp();
            close.setOperationKey("btn_close");
            close.setId(getMetaDataId());
            close.setKey("btn_close");
            close.setOperationStyle(0);
            close.setIndex(4);
            close.setParentId("_toolbar_");
            close.setName(new LocaleString(ResManager.loadKDString("退出", "EntityMetaHelper_19", "macc-faf-common", new Object[0])));
            items.add(close);
            CardRowPanelAp cardRowPanelAp = new CardRowPanelAp();
            cardRowPanelAp.setId(getMetaDataId());
            cardRowPanelAp.setName(new LocaleString(ResManager.loadKDString("卡片", "EntityMetaHelper_20", "macc-faf-common", new Object[0])));
            cardRowPanelAp.setKey("cardviewrow");
            cardRowPanelAp.setParentId("cardview");
            items.add(cardRowPanelAp);
            // The sequence column sets no index, import batch uses 1 and create time uses 2. This
            // is why dimension columns start at nextColumnIndex 3.
            ListColumnAp orderColumn = new ListColumnAp();
            orderColumn.setColumnOrderAndFilter("1");
            orderColumn.setSeqColumnType("EntitySeq");
            orderColumn.setId(getMetaDataId());
            orderColumn.setKey("listcolumnap");
            orderColumn.setOrder("NotOrder");
            orderColumn.setParentId("gridview");
            orderColumn.setListFieldId("fseq");
            orderColumn.setName(new LocaleString(ResManager.loadKDString("序号", "EntityMetaHelper_21", "macc-faf-common", new Object[0])));
            items.add(orderColumn);
            ListColumnAp importBatchColumn = new ListColumnAp();
            importBatchColumn.setColumnOrderAndFilter("1");
            importBatchColumn.setSeqColumnType("NotSeq");
            importBatchColumn.setId(getMetaDataId());
            importBatchColumn.setKey("listcolumnap2");
            importBatchColumn.setOrder("NotOrder");
            importBatchColumn.setIndex(1);
            importBatchColumn.setParentId("gridview");
            importBatchColumn.setListFieldId("importbatch");
            importBatchColumn.setName(new LocaleString(ResManager.loadKDString("引入批次号", "EntityMetaHelper_22", "macc-faf-common", new Object[0])));
            items.add(importBatchColumn);
            DateListColumnAp createTimeDateListColumn = new DateListColumnAp();
            createTimeDateListColumn.setColumnOrderAndFilter("1");
            createTimeDateListColumn.setSeqColumnType("NotSeq");
            createTimeDateListColumn.setId(getMetaDataId());
            createTimeDateListColumn.setKey("datelistcolumnap");
            createTimeDateListColumn.setOrder("NotOrder");
            createTimeDateListColumn.setIndex(2);
            createTimeDateListColumn.setParentId("gridview");
            createTimeDateListColumn.setListFieldId("createtime");
            createTimeDateListColumn.setName(new LocaleString(ResManager.loadKDString("创建时间", "EntityMetaHelper_23", "macc-faf-common", new Object[0])));
            items.add(createTimeDateListColumn);
            List<EntityItem<?>> entityMetaItemList = entityMeta.getItems();
            // orgNumber and the four lists are filled by the two loops below. They are read later
            // when setting field flags and building the organisation filters.
            String orgNumber = null;
            List<String> necessityDimensionList = new ArrayList<>(3);
            List<String> ordinaryDimensionList = new ArrayList<>(3);
            int nextColumnIndex = 3;
            // A model with no dimension rows produces no dimension columns and leaves the
            // dimension lists and orgNumber unset.
            DynamicObjectCollection dimCol = analysisModel.getDynamicObjectCollection("dimension_entry");
            if (dimCol == null || dimCol.isEmpty()) {
                //无维度
            } else {
                for (DynamicObject dimensionRow : dimCol) {
                    DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
                    if (dimension == null) {
                        continue;
                    }
                    String fieldNumbers = dimensionRow.getString("field_number_tag");
                    // field_number_tag is a comma-separated list of fields under the dimension. A
                    // null or empty value means no fields were chosen.
                    String[] fieldNumberArr = (fieldNumbers == null || fieldNumbers.isEmpty()) ? null : fieldNumbers.split(",");
                    //未指定字段的基础资料、辅助资料或期间类型维度不生成列
                    String dimensionType = dimension.getString("dimensiontype");
                    // When no fields are chosen, basedata, assistant data and period dimensions
                    // get no column and join neither dimension list. Their entity fields keep
                    // their existing flags.
                    if (fieldNumberArr == null && (DimensionTypeEnum.DATABASE.getCodeString().equals(dimensionType)
                        || DimensionTypeEnum.ASSISTANTDATA.getCodeString().equals(dimensionType)
                        || DimensionTypeEnum.PERIOD.getCodeString().equals(dimensionType))) {
                        continue;
                    }
                    //获取引入模型维度字段名称包
                    String fieldNames = dimensionRow.getString("field_name");
                    String[] fieldNameArr = (fieldNames == null || fieldNames.isEmpty()) ? null : fieldNames.split(",");
                    String name = ((OrmLocaleValue)dimension.get("name")).get(Lang.get().toString());
                    String number = dimension.getString("number");
                    String necessityDim = dimensionRow.getString("necessity_dim");
                    // An empty necessity_dim marks an ordinary dimension. Any other value makes
                    // the dimension required, and the ORG code also records it as orgNumber; if
                    // several rows carry ORG, the last one wins.
                    if (necessityDim == null || necessityDim.isEmpty()) {
                        ordinaryDimensionList.add(number);
                    } else {
                        necessityDimensionList.add(number);
                        if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                            orgNumber = number;
                        }
                    }
                    boolean fieldNumberEmpty = fieldNumberArr == null;
                    boolean fieldNameEmpty = fieldNameArr == null;
                    // With no field numbers, one pass still runs with a null field, giving a
                    // single column bound to the dimension number itself. isNameComplete allows
                    // per-field captions only when both lists exist and have equal length.
                    int size = fieldNumberEmpty ? 1 : fieldNumberArr.length;
                    boolean isNameComplete = !(fieldNumberEmpty || fieldNameEmpty) && fieldNumberArr.length == fieldNameArr.length;
                    List<String> refProps = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        String fieldNumber = fieldNumberEmpty ? null : fieldNumberArr[i];
                        // A field number containing a dot gets no column and is not added to
                        // refProps. Example: dimension org named Org, with fields number,name and
                        // names Code,Name, starting at nextColumnIndex 3, gives listcolumnap3
                        // bound to org.number and captioned Org.Code, then listcolumnap4 bound to
                        // org.name and captioned Org.Name. nextColumnIndex is left at 5.
                        if (fieldNumber == null || !fieldNumber.contains(".")) {
                            ListColumnAp dimensionListColumn = new ListColumnAp();
                            dimensionListColumn.setColumnOrderAndFilter("3");
                            dimensionListColumn.setSeqColumnType("NotSeq");
                            dimensionListColumn.setId(getMetaDataId());
                            dimensionListColumn.setKey("listcolumnap" + nextColumnIndex);
                            dimensionListColumn.setOrder("NotOrder");
                            dimensionListColumn.setIndex(nextColumnIndex);
                            dimensionListColumn.setParentId("gridview");
                            //未指定字段时直接使用维度编码
                            if (fieldNumber == null) {
                                dimensionListColumn.setListFieldId(number);
                                dimensionListColumn.setName(new LocaleString(name));
                            } else {
                                dimensionListColumn.setListFieldId(number + "." + fieldNumber);
                                if (isNameComplete && fieldNameArr.length > i) {
                                    dimensionListColumn.setName(new LocaleString(name + "." + fieldNameArr[i]));
                                } else {
                                    dimensionListColumn.setName(new LocaleString(name));
                                }
                            }
                            items.add(dimensionListColumn);
                            nextColumnIndex++;
                            refProps.add(fieldNumber);
                        }
                    }
                    //在动态元数据实体关系元数据中设置关联属性
                    for (EntityItem<?> entityItem : entityMetaItemList) {
                        if (entityItem instanceof BasedataField) {
                            BasedataField basedataField = (BasedataField)entityItem;
                            if (number.equals(basedataField.getKey())){
                                List<RefProp> currentRefPropList = basedataField.getRefProps();
                                for (RefProp currentProp:currentRefPropList){
                                    String currentPropName = currentProp.getName();
                                    refProps.remove(currentPropName);
                                }
                                for (String refPropName:refProps){
                                    currentRefPropList.add(new RefProp(refPropName));
                                }
                                break;
                            }
                        }
                    }
                }
            }

            List<String> calculationMeasureList = new ArrayList<>(1);
            List<String> ordinaryMeasureList = new ArrayList<>(2);
            int nextMeasureMark = 0;
            DynamicObjectCollection measureCol = analysisModel.getDynamicObjectCollection("measure_entry");
            if (measureCol == null || measureCol.isEmpty()) {
                //无度量成员
            } else {
                // Calculation measures are only recorded and get no column. Ordinary measures are
                // recorded and get a decimal column. A measure of any other type gets a column but
                // joins neither list.
                for (DynamicObject measureRow : measureCol) {
                    DynamicObject measure = measureRow.getDynamicObject("measure");
                    if (measure == null) {
                        continue;
                    }
                    String number = measure.getString("number");
                    String measureType = measure.getString("measuretype");
                    if (measureType.equals(String.valueOf(MeasureTypeEnum.CALCULATION.getCode()))) {
                        calculationMeasureList.add(number);
                        continue;
                    } else if (measureType.equals(String.valueOf(MeasureTypeEnum.ORDINARY.getCode()))) {
                        ordinaryMeasureList.add(number);
                    }
                    String name = ((OrmLocaleValue)measure.get("name")).get(Lang.get().toString());
                    DecimalListColumnAp decimalListColumn = new DecimalListColumnAp();
                    decimalListColumn.setColumnOrderAndFilter("3");
                    decimalListColumn.setSeqColumnType("NotSeq");
                    decimalListColumn.setId(getMetaDataId());
                    // The key suffix is empty for the first measure column and then counts up from
                    // 1: decimallistcolumnap, decimallistcolumnap1, decimallistcolumnap2. The
                    // column index continues after the dimension columns.
                    decimalListColumn.setKey("decimallistcolumnap" + (nextMeasureMark != 0 ? (Integer)nextMeasureMark : ""));
                    decimalListColumn.setOrder("NotOrder");
                    decimalListColumn.setIndex(nextColumnIndex);
                    decimalListColumn.setParentId("gridview");
                    decimalListColumn.setListFieldId(number);
                    decimalListColumn.setName(new LocaleString(name));
                    items.add(decimalListColumn);
                    nextMeasureMark++;
                    nextColumnIndex++;
                }
            }
            // Fields with these keys are made not required and are excluded from import and
            // export. Each field gets only the first rule it matches, in this order: importbatch,
            // these fields, required dimensions, ordinary dimensions and measures, then
            // calculation measures. Fields matching no rule keep their flags.
            List<String> backGroundColumnList = Arrays.asList("operationstatus", "datastatus", "del", "collectstatus", "situationtype", "offstatus", "createtime", "id", "summaryid", "sourceformid", "sourcebillid", "execlogid", "subexeclogid", "execparentbillid","createstamp");
            for (EntityItem<?> entityItem : entityMetaItemList) {
                if (entityItem instanceof Field) {
                    Field<?> field = (Field)entityItem;
                    //提取字段特征，控制字段的引入引出
                    Features features = field.getFeatures();
                    String key = entityItem.getKey();
                    // importbatch is required, and when it is a text field it also gets a
                    // single-space default value. Its import and export flags are left as they
                    // are.
                    if ("importbatch".equals(key)) {
                        if (field instanceof TextField) {
                            TextField textField = (TextField)field;
                            textField.setDefValue(" ");
                        }
                        field.setMustInput(true);
                        continue;
                    }
                    //去除后台字段控制前端必填
                    if (backGroundColumnList.contains(key)) {
                        field.setMustInput(false);
                        features.setImportable(false);
                        features.setExportable(false);
                        continue;
                    }
                    //设置必填引入
                    if (necessityDimensionList.contains(key)) {
                        field.setMustInput(true);
                        continue;
                    }
                    //设置非必填引入
                    if (ordinaryDimensionList.contains(key) || ordinaryMeasureList.contains(key)) {
                        field.setMustInput(false);
                        continue;
                    }
                    //不设置引入
                    if (calculationMeasureList.contains(key)) {
                        field.setMustInput(false);
                        features.setImportable(false);
                    }
                }
            }
            // The import batch quick search is added first, then the organisation and create-time
            // filters in both the common and the scheme filter views. Both organisation filters
            // read orgNumber plus .name against the same fixed base entity id.
            FilterColumnAp importBatch = new FilterColumnAp();
            importBatch.setFieldName("importbatch");
            importBatch.setId(getMetaDataId());
            importBatch.setKey("filtercolumnap");
            importBatch.setParentId("fastsearchgridview");
            importBatch.setName(new LocaleString(ResManager.loadKDString("引入批次号", "EntityMetaHelper_22", "macc-faf-common", new Object[0])));
            items.add(importBatch);
            CommonBaseDataFilterColumnAp orgBaseDataFilter = new CommonBaseDataFilterColumnAp();
            orgBaseDataFilter.setType("text");
            orgBaseDataFilter.setMulti(false);
            orgBaseDataFilter.setId(getMetaDataId());
            orgBaseDataFilter.setName(new LocaleString(ResManager.loadKDString("组织", "EntityMetaHelper_24", "macc-faf-common", new Object[0])));
            orgBaseDataFilter.setFieldName(orgNumber + ".name");
            orgBaseDataFilter.setKey("commonbasedatafiltercolumnap");
            orgBaseDataFilter.setParentId("filtergridview");
            orgBaseDataFilter.setBaseEntityId("73f9bf0200001dac");
            items.add(orgBaseDataFilter);
            CommonDateFilterColumnAp createTimeDateFilter = new CommonDateFilterColumnAp();
            createTimeDateFilter.setType("datetime");
            createTimeDateFilter.setMulti(false);
            createTimeDateFilter.setId(getMetaDataId());
            createTimeDateFilter.setIndex(1);
            createTimeDateFilter.setName(new LocaleString(ResManager.loadKDString("创建时间", "EntityMetaHelper_23", "macc-faf-common", new Object[0])));
            createTimeDateFilter.setFieldName("createtime");
            createTimeDateFilter.setKey("commondatefiltercolumnap");
            createTimeDateFilter.setCustom(true);
            createTimeDateFilter.setParentId("filtergridview");
            items.add(createTimeDateFilter);
            SchemeBaseDataFilterColumnAp orgSchemeFilter = new SchemeBaseDataFilterColumnAp();
            orgSchemeFilter.setId(getMetaDataId());
            orgSchemeFilter.setName(new LocaleString(ResManager.loadKDString("组织", "EntityMetaHelper_24", "macc-faf-common", new Object[0])));
            orgSchemeFilter.setFieldName(orgNumber + ".name");
            orgSchemeFilter.setKey("schemebasedatafiltercolumnap");
            orgSchemeFilter.setParentId("schemefilterview");
            orgSchemeFilter.setBaseEntityId("73f9bf0200001dac");
            items.add(orgSchemeFilter);
            SchemeFilterColumnAp createTimeSchemeFilter = new SchemeFilterColumnAp();
            createTimeSchemeFilter.setFieldName("createtime");
            createTimeSchemeFilter.setId(getMetaDataId());
            createTimeSchemeFilter.setKey("schemefiltercolumnap");
            createTimeSchemeFilter.setIndex(2);
            createTimeSchemeFilter.setParentId("schemefilterview");
            createTimeSchemeFilter.setName(new LocaleString(ResManager.loadKDString("创建时间", "EntityMetaHelper_23", "macc-faf-common", new Object[0])));
            items.add(createTimeSchemeFilter);
        }
        //元数据实体的根对象--根实体
        MainEntity rootEntity = entityMeta.getRootEntity();
        // A new BusinessControl replaces any earlier one, with import enabled and the
        // setQingAnalysis flag turned on.
        BusinessControl businessControl = new BusinessControl();
        businessControl.setEnableImport(true);
        businessControl.setQingAnalysis(true);
        rootEntity.setBusinessControl(businessControl);
        // The custom property map is created when absent, so analysis_model can always be stored.
        // Its value is the analysis model id.
        Map<String, Object> customProperties = rootEntity.getCustomProperties();
        if (customProperties == null) {
            customProperties = new HashMap<>(1);
            rootEntity.setCustomProperties(customProperties);
        }
        customProperties.put("analysis_model", analysisModel.get("id"));
        // Clearing first leaves a fixed set of operations: exportlist, importdata, delete,
        // refresh, importdetails, exportdetails, exportlist_expt, btn_close and save, each with a
        // fresh id. The operation keys used by the toolbar and the drop-down refer to these keys.
        List<Operation> operationList = rootEntity.getOperations();
        operationList.clear();
        Operation exportDataOnImportModelOperation = new Operation();
        exportDataOnImportModelOperation.setName(new LocaleString(ResManager.loadKDString("引出数据（按引入模板）", "EntityMetaHelper_13", "macc-faf-common", new Object[0])));
        exportDataOnImportModelOperation.setOperationType("exportlist");
        exportDataOnImportModelOperation.setId(getMetaDataId());
        exportDataOnImportModelOperation.setKey("exportlist");
        operationList.add(exportDataOnImportModelOperation);
        Operation importDataOperation = new Operation();
        importDataOperation.setName(new LocaleString(ResManager.loadKDString("引入数据", "EntityMetaHelper_11", "macc-faf-common", new Object[0])));
        importDataOperation.setOperationType("importdata");
        importDataOperation.setId(getMetaDataId());
        importDataOperation.setKey("importdata");
        // The import parameter's plugin list is a JSON array read as a localizable resource. It
        // registers one form plugin class, whose description says it runs the summary calculation
        // after a successful import.
        ImportParameter importParameter = new ImportParameter();
        importParameter.setPlugins(ResManager.loadKDString("[{\"FPK\":\"\",\"Type\":0,\"Description\":\"在引入数据完毕后调用汇总计算的插件\",\"RowKey\":0,\"ClassName\":\"kd.macc.faf.system.FAFAfterSuccessfulImportDataFormPlugin\",\"DisplayName\":\"\",\"Enabled\":true,\"BizAppId\":\"\",\"Inherit\":false}]", "EntityMetaHelper_25", "macc-faf-common", new Object[0]));
        importDataOperation.setParameter(importParameter);
        operationList.add(importDataOperation);
        Operation deleteOperation = new Operation();
        // Delete acts on the selected list rows. It carries an operation plugin described as a
        // check on deleting imported data.
        DelParameter delParameter = new DelParameter();
        delParameter.setOperationKey("next");
        delParameter.setListDelScope("seldata");
        deleteOperation.setParameter(delParameter);
        deleteOperation.setName(new LocaleString(ResManager.loadKDString("删除", "EntityMetaHelper_17", "macc-faf-common", new Object[0])));
        deleteOperation.setOperationType("delete");
        deleteOperation.setId(getMetaDataId());
        deleteOperation.setKey("delete");
        Plugin deletePlugin = new Plugin();
        deletePlugin.setDescription(new LocaleString(ResManager.loadKDString("删除引入数据校验", "EntityMetaHelper_26", "macc-faf-common", new Object[0])).toString());
        deletePlugin.setClassName("kd.macc.faf.system.opplugin.FAFImportDataDeleteOp");
        deletePlugin.setEnabled(true);
        deleteOperation.getPlugins().add(deletePlugin);
        operationList.add(deleteOperation);
        Operation refreshOperation = new Operation();
        refreshOperation.setName(new LocaleString(ResManager.loadKDString("刷新", "EntityMetaHelper_18", "macc-faf-common", new Object[0])));
        refreshOperation.setOperationType("refresh");
        refreshOperation.setId(getMetaDataId());
        refreshOperation.setKey("refresh");
        operationList.add(refreshOperation);
        Operation viewImportResultOperation = new Operation();
        viewImportResultOperation.setName(new LocaleString(ResManager.loadKDString("查看引入结果", "EntityMetaHelper_12", "macc-faf-common", new Object[0])));
        viewImportResultOperation.setOperationType("importdetails");
        viewImportResultOperation.setId(getMetaDataId());
        viewImportResultOperation.setKey("importdetails");
        operationList.add(viewImportResultOperation);
        Operation viewExportResultOperation = new Operation();
        viewExportResultOperation.setName(new LocaleString(ResManager.loadKDString("查看引出结果", "EntityMetaHelper_15", "macc-faf-common", new Object[0])));
        viewExportResultOperation.setOperationType("exportdetails");
        viewExportResultOperation.setId(getMetaDataId());
        viewExportResultOperation.setKey("exportdetails");
        operationList.add(viewExportResultOperation);
        Operation exportDataOnExportModelOperation = new Operation();
        exportDataOnExportModelOperation.setName(new LocaleString(ResManager.loadKDString("引出数据（按引出模板）", "EntityMetaHelper_14", "macc-faf-common", new Object[0])));
        exportDataOnExportModelOperation.setOperationType("exportlist_expt");
        exportDataOnExportModelOperation.setId(getMetaDataId());
        exportDataOnExportModelOperation.setKey("exportlist_expt");
        operationList.add(exportDataOnExportModelOperation);
        Operation closeOperation = new Operation();
        closeOperation.setName(new LocaleString(ResManager.loadKDString("关闭页面", "EntityMetaHelper_27", "macc-faf-common", new Object[0])));
        closeOperation.setOperationType("close");
        closeOperation.setId(getMetaDataId());
        closeOperation.setKey("btn_close");
        operationList.add(closeOperation);
        Operation saveOperation = new Operation();
        saveOperation.setName(new LocaleString(ResManager.loadKDString("保存", "EntityMetaHelper_28", "macc-faf-common", new Object[0])));
        saveOperation.setOperationType("save");
        saveOperation.setId(getMetaDataId());
        saveOperation.setKey("save");
        // save gets a new one-plugin list instead of adding to the operation's existing list. Its
        // SaveParameter sets the after-operation to default.
        List<Plugin> plugins = new ArrayList<>(1);
        Plugin saveOpPlugin = new Plugin();
        saveOpPlugin.setDescription("保存前置插件");
        saveOpPlugin.setClassName("kd.macc.faf.system.opplugin.FAFAnalysisImportSaveOp");
        saveOpPlugin.setEnabled(true);
        plugins.add(saveOpPlugin);
        saveOperation.setPlugins(plugins);
        SaveParameter saveParameter = new SaveParameter();
        saveParameter.setAfterOperation("default");
        saveOperation.setParameter(saveParameter);
        operationList.add(saveOperation);
    }



    /**
     * Produces a new metadata id by taking a long from the platform id service and encoding it
     * with Base39Coder. Every control and operation id above comes from a separate call to this
     * method.
     */
    public static String getMetaDataId() {
        return Base39Coder.toString(IDService.get().genLongId());
    }



}
