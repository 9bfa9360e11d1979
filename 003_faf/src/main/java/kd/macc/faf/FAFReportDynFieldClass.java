/*
 * Binds a report's period, organization and account basedata fields to the analysis model chosen
 * in the model field. When the model field changes, the three fields are cleared and the model's
 * necessary dimensions are read. The entity name, F7 filters and default value for each field are
 * then stored in the page cache as base64-serialized maps. Next the basedata properties are
 * re-pointed to those entities and the defaults are written back. getEntityType applies the same
 * cached entities to a clone of the form's entity type, and beforeF7Select passes the cached
 * filters to the subclass. The period is handled through Period (one basedata value) or DateRange
 * (start and end dates), and the choice is kept in the page cache.
 */
package kd.macc.faf;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.IDataDateUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 作用:报表分析模型字段处理类
 **/
public abstract class FAFReportDynFieldClass extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    /***模型ID字段***/
    private final String MODEL;
    /***模型期间维度字段***/
    private final String PERIOD;
    /***模型期间维度,条件中有date类型比较特殊***/
    private final String DATERANGE;
    /***模型科目字段,不需要时可以传null***/
    private final String ACCOUNT;
    /***模型组织字段,不需要时可以传null***/
    private final String ORG;
    /**是否不加载默认方案***/
    private boolean notLoadDefaultScheme = false;

    /**组织是否按权限过滤***/
    private boolean orgNeedAuthority = true;

    /**
     * Page-cache key for the code string of the period dimension type chosen by buildPeriod;
     * getCurrentDimensionType reads it back to rebuild the same period object.
     */
    protected static final String CURRENT_DIMENSION_TYPE = "CurrentDimensionTypeCache";

    /**
     * When false, getFilter stores the model's organization F7 filters without the
     * authorized-organization "id in" filter in front, so it must be set before getFilter runs to
     * affect that call.
     */
    public void setOrgNeedAuthority(boolean orgNeedAuthority) {
        this.orgNeedAuthority = orgNeedAuthority;
    }

    /**
     *
     * @param relatedFieldOfModel 模型字段名称
     * @param ORG 模型条件中组织字段名称
     * @param ACCOUNT 模型条件中科目字段名称
     * @param PERIOD 期间维度字段名称
     * @param DATERANGE 日期范围字段名称
     */
    public FAFReportDynFieldClass(@NotNull String relatedFieldOfModel, String ORG, String ACCOUNT, String PERIOD, String DATERANGE) {
        // ORG, ACCOUNT and PERIOD may be null; registerListener, propertyChanged and getFilter
        // skip any that are null.
        this.MODEL = relatedFieldOfModel;
        this.PERIOD = PERIOD;
        this.DATERANGE = DATERANGE;
        this.ACCOUNT = ACCOUNT;
        this.ORG = ORG;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A listener is attached only for configured field keys, and each control is cast to
        // BasedataEdit, so each configured key must name a basedata control.
        if (this.PERIOD != null) {
            BasedataEdit period = (BasedataEdit) getView().getControl(this.PERIOD);
            period.addBeforeF7SelectListener(this);
        }
        if (this.ORG != null) {
            BasedataEdit org = (BasedataEdit) getView().getControl(this.ORG);
            org.addBeforeF7SelectListener(this);
        }
        if (this.ACCOUNT != null) {
            BasedataEdit account = (BasedataEdit) getView().getControl(this.ACCOUNT);
            account.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only a change to the model field starts the reload; changes to any other property are
        // ignored here.
        if (MODEL.equals(name)) {
            //清空期间,组织,科目
            Long modelPKId = getModelPkID();
            // The old period, organization and account values are cleared before the fields are
            // re-pointed, so no value from the previous model's entity is left in them.
            if (this.PERIOD != null) {
                getModel().setValue(this.PERIOD, "");
            }
            if (this.ORG != null) {
                getModel().setValue(ORG, "");
            }
            if (this.ACCOUNT != null) {
                getModel().setValue(ACCOUNT, "");
            }
            // The order matters: getFilter writes the cache entries that registDynamicProps and
            // setDefaultValue read. When the model id is null, getFilter writes nothing and the
            // two later calls act on whatever an earlier call left in the cache.
            IDefaultValueSet defaultValueSet = getIDefaultValueSet();
            //设置实体过滤
            getFilter(modelPKId, defaultValueSet);
            //刷新实体
            registDynamicProps(getModel().getDataEntityType());
            //刷新实体获取模型默认值
            setDefaultValue();
        }
    }

    /**
     * 设置过滤条件,也可以在表单的beforeF7selected事件中设置(一般用于设置会计核算的项目值/科目)
     * @param evt F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (fieldKey.equals(this.PERIOD) || fieldKey.equals(this.ORG) || fieldKey.equals(this.ACCOUNT)) {
            // The filter map is written by getFilter; before any model has been loaded it is
            // absent, and the subclass then receives an empty map.
            String filter = this.getPageCache().get("filterF7Filter");
            Map<String, QFilter[]> map;
            if (filter == null) {
                map = Collections.emptyMap();
            } else {
                // The map is keyed by field key (ORG, PERIOD or ACCOUNT) and holds that field's F7
                // filters, with the authorized-organization filter first for ORG.
                map = (Map<String, QFilter[]>) SerializationUtils.deSerializeFromBase64(filter);
            }
            // The subclass applies the filters itself, for example by adding map.get(fieldKey) to
            // the event's filter list.
            beforeSelectPeriodOrOrgOrAccount(fieldKey, map, evt);
        }
    }

    /***
     * 模型主键
     */
    public abstract Long getModelPkID();

    /**
     * 选择组织、期间、科目字段返回数据过虑
     */
    public abstract void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> filterMap, BeforeF7SelectEvent evt);

    /***
     * 默认值设置对象
     */
    public IDefaultValueSet getIDefaultValueSet() {
        // The base provider yields no defaults; subclasses override this to return a provider
        // whose hooks supply organization, period or account defaults.
        return new IDefaultValueSet();
    }

    /**
     * 动态修改期间、科目、组织实体
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // The redirected entities are set on a clone rather than on the original type object, and
        // the clone is handed back as the form's new entity type.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // CloneNotSupportedException is checked, so it is wrapped in the platform's unchecked
            // KDException with the cause kept.
            throw new KDException(exp,
                    new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 动态注册维度、期间、会计核算类基础资料实体类型
     *
     * @param newMainType 模型
     */
    public void registDynamicProps(MainEntityType newMainType) {
        registDynamicProps(newMainType, null);
    }

    public void registDynamicProps(MainEntityType newMainType, Map<String, String> map) {
        //获取属性维度字段实体
        if (map == null) {
            // Until getFilter has stored "filterEntity", there is nothing to apply and the
            // properties keep their designed entities.
            String filterEntity = getPageCache().get("filterEntity");
            if (filterEntity == null) {
                return;
            }
            // The map is keyed by field key and maps to the base entity name taken from the
            // model's dimension.
            map = (Map<String, String>) SerializationUtils.deSerializeFromBase64(filterEntity);
        }

        // A field with no dimension entry gets null here, which changeEntity treats as "leave the
        // property unchanged".
        String orgEntityName = map.get(ORG);
        String periodEntityName = map.get(PERIOD);
        String accountEntityName = map.get(ACCOUNT);

        DynamicProperty org = newMainType.getProperty(this.ORG);
        changeEntity(org, orgEntityName);

        DynamicProperty account = newMainType.getProperty(this.ACCOUNT);
        changeEntity(account, accountEntityName);

        DynamicProperty period = newMainType.getProperty(this.PERIOD);
        changeEntity(period, periodEntityName);
    }

    // 修改基础资料属性的实体
    private void changeEntity(DynamicProperty dynamicProperty, String entityName) {
        // A null entity name keeps the property's existing entity.
        if (entityName == null) {
            return;
        }
        // For a single basedata property, the entity id and the complex type are both set, so that
        // the metadata used for the value matches the new entity.
        if (dynamicProperty instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) dynamicProperty;
            basedataProp.setBaseEntityId(entityName);
            basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(entityName));
        } else if (dynamicProperty instanceof MulBasedataProp) {
            MulBasedataProp mulBasedataProp = (MulBasedataProp) dynamicProperty;
            mulBasedataProp.setBaseEntityId(entityName);
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(entityName);
            ((BasedataProp) mulBasedataProp.getRefBaseProp()).setBaseEntityId(entityName);
            ((BasedataProp) mulBasedataProp.getRefBaseProp()).setComplexType(dt);
        }
    }


    /**
     *根据维度类型生成期间对象
     * @param dimensionTypeEnum 维度类型枚举
     */
    protected AbstractPeriod<?> buildPeriod(DimensionTypeEnum dimensionTypeEnum) {
        //所有期间类控件做隐藏处理
        this.getView().setVisible(false, PERIOD,DATERANGE);
        // Before this point both period controls are hidden; only the one matching the dimension
        // type is shown again below.
        AbstractPeriod<?> period;
        // DATABASE, PERIOD and ASSISTANTDATA all use the single basedata period field, and DATE
        // uses the date range. Any other type, including null, throws a business exception.
        if (dimensionTypeEnum == DimensionTypeEnum.DATABASE || dimensionTypeEnum == DimensionTypeEnum.PERIOD
                || dimensionTypeEnum == DimensionTypeEnum.ASSISTANTDATA) {
            period = new Period(FAFReportDynFieldClass.this);
        } else if (dimensionTypeEnum == DimensionTypeEnum.DATE) {
            period = new DateRange(FAFReportDynFieldClass.this);
        } else {
            throw new KDBizException(ResManager.loadKDString("模型中标记的时间期间必要维度的类型目前只支持基础资料、期间维度、辅助资料、时间",
                    "FAFReportDynFieldClass_0", "macc-faf-formplugin"));
        }
        // The type code is cached so that later requests can rebuild the same kind of period
        // through getCurrentDimensionType.
        this.getPageCache().put(CURRENT_DIMENSION_TYPE, dimensionTypeEnum.getCodeString());
        //将使用中的期间控件打开
        this.getView().setVisible(Boolean.TRUE, period.getControlKey());
        return period;
    }

    public AbstractPeriod<?> getCurrentDimensionType() {
        // This calls buildPeriod again, so besides returning the period object it also resets
        // control visibility and rewrites the cache key.
        String currentDimensionType = this.getPageCache().get(CURRENT_DIMENSION_TYPE);
        return buildPeriod(DimensionTypeEnum.getCode(currentDimensionType));
    }


    /**
     * 维度和过滤对象存入页面缓存以便日后使用
     * @param modelPkValue 模型ID
     */
    public void getFilter(Long modelPkValue) {
        // The subclass's default-value provider from getIDefaultValueSet is used.
        getFilter(modelPkValue, getIDefaultValueSet());
    }

    public void getFilter(Long modelPkValue, IDefaultValueSet defaultValueSet) {
        // With no model id, nothing is built and none of the three cache entries is written or
        // replaced.
        if (modelPkValue == null) {
            return;
        }
        if (defaultValueSet == null) {
            defaultValueSet = new IDefaultValueSet();
        }
        //生成期间对象
        DimensionTypeEnum dimensionTypeFromNess = DimensionDyUtil.getDimensionTypeFromNess(modelPkValue, DimensionNecessityEnum.PERIOD);
        buildPeriod(dimensionTypeFromNess);
        //定义Map接收实体：字段的实体缓存 防止选择期间、组织、科目添加过滤，默认值、删除默认值
        Map<String, String> filterEntity = new HashMap<>(3);
        Map<String, Object> filterDefaultValue = new HashMap<>(1);
        Map<String, QFilter[]> filterF7filter = new HashMap<>(3);
        //循环获取实体、默认过滤字段
        Map<DimensionNecessityEnum, Tuple2<String, QFilter[]>> dimensionNecessityEnumTuple2Map = DimensionDyUtil.loopDoDimensionNecessity(modelPkValue, DimensionDyUtil::getDimensionSourceNumberFromDimension);
        // A local copy that is not reassigned is needed because the lambda cannot capture the
        // reassigned parameter.
        IDefaultValueSet finalDefaultValueSet = defaultValueSet;
        dimensionNecessityEnumTuple2Map.forEach((k, v) -> {
            if (v != null) {
                String entity = v.t1;
                QFilter[] f7Filters = v.t2;
                // A dimension is applied only when the matching field key was given to the
                // constructor.
                if (k == DimensionNecessityEnum.ORG && ORG != null) {
                    //组织实体
                    filterEntity.put(ORG, entity);
                    //过滤数据权限
                    if (orgNeedAuthority){
                        //获取已授权组织
                        Set<Long> permOrgSet = OrgHelper.getPermOrgSet(this.getModel().getDataEntityType().getName(), this.getView().getFormShowParameter().getAppId());
                        //合并filter
                        QFilter[] qFilters = new QFilter("id", "in", permOrgSet).toArray();
                        // The authorized-organization filter is placed first and the model's own
                        // filters follow; a null f7Filters array leaves just the permission
                        // filter.
                        f7Filters = (QFilter[]) ArrayUtils.addAll(qFilters, f7Filters);
                    }
                    filterF7filter.put(ORG, f7Filters);
                    // The default hook receives the merged filters, so a default it derives from
                    // them is drawn from authorized organizations only.
                    Object defaultValue = finalDefaultValueSet.orgDefaultSet(entity, f7Filters);
                    if (defaultValue != null) {
                        //组织默认值
                        filterDefaultValue.put(ORG, defaultValue);
                    }
                } else if (k == DimensionNecessityEnum.PERIOD && PERIOD != null) {
                    //期间实体
                    filterEntity.put(PERIOD, entity);
                    //过滤基础资料
                    filterF7filter.put(PERIOD, f7Filters);
                    Object defaultValue = finalDefaultValueSet.periodDefaultSet(entity, f7Filters);
                    if (defaultValue != null) {
                        //期间默认值
                        filterDefaultValue.put(PERIOD, defaultValue);
                    }
                } else if (k == DimensionNecessityEnum.ACCOUNT && ACCOUNT != null){
                    //会计核算实体
                    filterEntity.put(ACCOUNT, entity);
                    //过滤基础资料
                    filterF7filter.put(ACCOUNT, f7Filters);
                    Object defaultValue = finalDefaultValueSet.accountDefaultSet(entity, f7Filters);
                    if (defaultValue != null) {
                        //会计核算默认值
                        filterDefaultValue.put(ACCOUNT, defaultValue);
                    }
                }
            }
        });
        // All three maps are written as base64 strings and fully replace the previous model's
        // entries. They are read back by registDynamicProps, setDefaultValue and beforeF7Select.
        this.getPageCache().put("filterEntity", SerializationUtils.serializeToBase64(filterEntity));
        this.getPageCache().put("filterDefaultValue", SerializationUtils.serializeToBase64(filterDefaultValue));
        this.getPageCache().put("filterF7Filter", SerializationUtils.serializeToBase64(filterF7filter));

    }

    /**
     * 设置取维度类型实体中的DefaultValueSet
     */
    private void setDefaultValue() {
        //获取模型默认值
        String filterDefaultValue = this.getPageCache().get("filterDefaultValue");
        // Without a cached default map nothing is set.
        if (filterDefaultValue == null) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(filterDefaultValue);
        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
        IDataModel model = this.getModel();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            Object value = next.getValue();
            // Each cached default is written into its field (ORG, PERIOD or ACCOUNT) after the
            // fields were re-pointed to the model's entities.
            model.setValue(key, value);
        }
    }

    /**
     * 利用类解决期间控件之间控件类型不同带来的差异与使用便利
     * @param <T>
     */
    public static abstract class AbstractPeriod<T> implements Serializable {
        /**
         * Shared by Period and DateRange, so callers can read the value, build a query filter and
         * render a display message without knowing which control is in use. The plugin reference
         * gives access to the view's data model.
         */
        private static final long serialVersionUID = -1137107245220234210L;
        /***控件标识***/
        String controlKey;
        /***控件名称***/
        String controlName;
        /***期间控件是否必填***/
        boolean isMustInput;
        /***表单对象***/
        AbstractFormPlugin abstractFormPlugin;

        /**
         * Both subclasses pass true for isMustInput and a localized control name.
         */
        public AbstractPeriod(AbstractFormPlugin abstractFormPlugin, String controlKey, String controlName, boolean isMustInput) {
            this.abstractFormPlugin = abstractFormPlugin;
            this.controlKey = controlKey;
            this.controlName = controlName;
            this.isMustInput = isMustInput;
        }

        /**
         * 获取期间值,一般为Long、Tuple2<Date, Date>
         */
        public abstract T getValue();

        public abstract void setValue(Object value);

        /**
         * The argument is the name of the field to filter on in the queried data, compared against
         * the control's current value.
         */
        public abstract QFilter getQFilter(String periodNumber);

        /**
         * 获取过滤消息,一般为日期期间[～]、名称
         */
        public abstract String getQFilterShowMessage();

        public String getControlKey() {
            return controlKey;
        }

        public boolean isMustInput() {
            return isMustInput;
        }

        public String getControlName() {
            return controlName;
        }
    }

    //期间类
    public class Period extends AbstractPeriod<Long> {
        private static final long serialVersionUID = -2083069583270752838L;

        /**
         * The period object is bound to the PERIOD field key; the single-period control is marked
         * required and carries the localized name "期间".
         */
        public Period(AbstractFormPlugin abstractFormPlugin) {
            super(abstractFormPlugin, PERIOD, ResManager.loadKDString("期间", "FAFReportDynFieldClass_1",
                    "macc-faf-formplugin"), true);
        }

        @Override
        public Long getValue() {
            // The field holds a basedata object; its primary key is returned and is expected to be
            // a Long.
            DynamicObject dynamicObject = (DynamicObject) abstractFormPlugin.getView().getModel().getValue(PERIOD);
            if (dynamicObject == null) {
                return null;
            }
            return (Long) dynamicObject.getPkValue();
        }

        @Override
        public void setValue(Object value) {
            // Only Long or Integer values are written as the primary key; any other value, null
            // included, clears the field.
            if (((value instanceof Long) || (value instanceof Integer))) {
                abstractFormPlugin.getView().getModel().setValue(PERIOD, value);
            } else{
                abstractFormPlugin.getView().getModel().setValue(PERIOD, null);
            }
        }

        @Override
        public QFilter getQFilter(String periodNumber) {
            // If no period is selected, the filter compares the field with null.
            return new QFilter(periodNumber, "=", this.getValue());
        }

        @Override
        public String getQFilterShowMessage() {
            DynamicObject dynamicObject = (DynamicObject) abstractFormPlugin.getView().getModel().getValue(PERIOD);
            if (dynamicObject == null) {
                return "";
            }
            // The selected period's name is used for display; an empty string is returned when
            // nothing is selected.
            return dynamicObject.getString("name");
        }
    }

    /**
     * 日期类
     */
    public class DateRange extends AbstractPeriod<Tuple2<Date, Date>> {
        private static final long serialVersionUID = -8002793396894584598L;

        public DateRange(AbstractFormPlugin abstractFormPlugin) {
            // The control key is DATERANGE, but the values are read from and written to the
            // "startdate" and "enddate" fields.
            super(abstractFormPlugin, DATERANGE, ResManager.loadKDString("日期范围", "FAFReportDynFieldClass_2",
                    "macc-faf-formplugin"), true);
        }

        @Override
        public Tuple2<Date, Date> getValue() {
            Date startdate = (Date) abstractFormPlugin.getView().getModel().getValue("startdate");
            Date enddate = (Date) abstractFormPlugin.getView().getModel().getValue("enddate");
            // null is returned only when both dates are missing, so the tuple may hold one null
            // bound.
            if (startdate == null && enddate == null) {
                return null;
            }
            return new Tuple2<>(startdate, enddate);
        }

        @Override
        public void setValue(Object object) {
            // A JSONObject is first converted to Tuple2 through fastjson, so both serialized and
            // native pairs are accepted.
            if (object instanceof JSONObject) {
                object = JSONObject.parseObject(object.toString(), Tuple2.class);
            }
            if (object instanceof Tuple2) {
                Tuple2<?, ?> tuple2 = (Tuple2<?, ?>) object;
                // Each bound goes through getDate; an unsupported value type becomes null and
                // clears that date field.
                abstractFormPlugin.getView().getModel().setValue("startdate", getDate(tuple2.t1));
                abstractFormPlugin.getView().getModel().setValue("enddate", getDate(tuple2.t2));
            }
        }
        public Date getDate(Object object) {
            Date date = null;
            // Strings are parsed with the compact yyyyMMdd pattern and Date values pass through;
            // anything else yields null.
            if (object instanceof String) {
                date = IDataDateUtil.stringToDate((String) object, "yyyyMMdd");
            } else if (object instanceof Date) {
                date = (Date) object;
            }
            return date;
        }
        @Override
        public QFilter getQFilter(String periodNumber) {
            Tuple2<Date, Date> value = getValue();
            // The always-true "1 = 1" filter is the neutral result when no dates are set, and the
            // base for an end-only range.
            QFilter qFilter = new QFilter("1", "=", 1);
            if (value == null) {
                return qFilter;
            }
            Date t1 = value.t1;
            Date t2 = value.t2;
            // A start date replaces the neutral filter with an inclusive lower bound.
            if (t1 != null) {
                qFilter = new QFilter(periodNumber, ">=", t1);
            }
            if (t2 != null) {
                // The end date becomes an exclusive bound one day later, in the system default
                // zone. For an end date at midnight of day D, the filter is "< D+1 00:00", so
                // records at any time on D are included. With only an end date, the result is "1 =
                // 1 AND < D+1".
                LocalDateTime localDateTime = LocalDateTime.ofInstant(t2.toInstant(), ZoneId.systemDefault());
                localDateTime = localDateTime.plusDays(1);
                Date to = Date.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
                QFilter qFilter2 = new QFilter(periodNumber, "<", to);
                qFilter = qFilter.and(qFilter2);
            }
            return qFilter;
        }

        @Override
        public String getQFilterShowMessage() {
            Tuple2<Date, Date> value = getValue();
            if (value == null) {
                return "";
            }
            // Three display forms are possible (end only, start only, or both), because getValue
            // returns null when both dates are missing.
            if (value.t1 == null && value.t2 != null) {
                return IDataDateUtil.dateToString(value.t2) + String.format(ResManager.loadKDString("以前~%s", "FAFReportDynFieldClass_3",
                        "macc-faf-formplugin"), IDataDateUtil.dateToString(value.t2));
            } else if (value.t1 != null && value.t2 == null) {
                return String.format(ResManager.loadKDString("%1$s~$2$s以后", "FAFReportDynFieldClass_4",
                        "macc-faf-formplugin"), IDataDateUtil.dateToString(value.t1), IDataDateUtil.dateToString(value.t1));
            } else {
                return IDataDateUtil.dateToString(value.t1) + "~" + IDataDateUtil.dateToString(value.t2);
            }
        }
    }

    /**
     * 默认值接口
     */
    public static class IDefaultValueSet {

        /**
         * Each hook returns null by default, which getFilter treats as "store no default for this
         * field".
         */
        public Object orgDefaultSet(String entity, QFilter[] f7Filters) {
            return null;
        }
        public Object periodDefaultSet(String entity, QFilter[] f7Filters) {
            return null;
        }
        public Object accountDefaultSet(String entity, QFilter[] f7Filters) {
            return null;
        }
    }

    /**
     * The flag is only set and read through these accessors in the code shown.
     */
    public boolean isNotLoadDefaultScheme() {
        return notLoadDefaultScheme;
    }

    public void setNotLoadDefaultScheme(boolean notLoadDefaultScheme) {
        this.notLoadDefaultScheme = notLoadDefaultScheme;
    }

    public String getMODEL() {
        return MODEL;
    }

    public String getPERIOD() {
        return PERIOD;
    }

    public String getDATERANGE() {
        return DATERANGE;
    }

    public String getACCOUNT() {
        return ACCOUNT;
    }

    public String getORG() {
        return ORG;
    }
}
