/*
 * Form plugin for editing a report item's calculation formula. Clicking formula2 opens the modal
 * faf_expression form. That form gets a member tree drawn either from the other report items of
 * the same group or from the source entity of the group's dimension, and the tree is cached in the
 * page cache per entity and dimension id. When the form closes, the callback stores the
 * expression, description and formulacom, keeping full text in the _tag fields and at most 255
 * characters in the plain fields. For comptype "1" it also rebuilds the dep entry from the item
 * numbers the formula references. Changing group or comptype clears the formula, and an import
 * rebuilds formulacom and the dependencies.
 */
package kd.macc.faf.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.util.Tuple2;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.report.validate.FAFReportItemValidate;
import kd.macc.faf.util.CalculateUtils;
import kd.macc.faf.util.DimensionDyUtil;
import kd.macc.faf.util.EntityTreeUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 报表项编辑界面
 * </p>
 *
 */
public class FAFReportItemFormplugin extends AbstractBillPlugIn {
    /**
     * 子类为以下类型时需要分类条件[包含逻辑]
     */
    private final String[] needFlCondition = new String[]{"1", "3", "4"};
    /**
     * 子类明细为以下类型时需要明细条件
     */
    private final String[] needMx = new String[]{"0", "1"};

    /**
     * 子类为以下类型时需要层级条件
     */
    private final String[] needCjCondition = new String[]{"4", "5"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes click() receive clicks on formula2, which open the expression editor.
        this.addClickListeners("formula2");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        String formuladesc = (String) model.getValue("formuladesc");

        // dimensionshow is filled from the group's dimension name; a group without a dimension
        // leaves it unchanged.
        DynamicObject groupDynamicObject = (DynamicObject) model.getValue("group");
        if (groupDynamicObject != null) {
            DynamicObject dimension = groupDynamicObject.getDynamicObject("dimension");
            if (dimension != null) {
                model.setValue("dimensionshow", dimension.getString("name"));
            }
        }

        this.setFormula2(formuladesc);
        // Resets the dirty flag so that the values set above during binding do not count as user
        // edits.
        model.setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        String number = this.getModel().getDataEntity().getString("number");
        Long id = (Long) this.getModel().getDataEntity().getPkValue();
        // Number and name become read-only whenever checkBeDepend returns a non-empty result for
        // this item.
        if (!FAFReportItemValidate.checkBeDepend(id, number).isEmpty()) {
            this.getView().setEnable(false, new String[]{"number", "name"});
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key, "formula2")) {
            // 计算依据
            String comptype = (String) this.getModel().getValue("comptype");
            Object group = this.getModel().getValue("group");

            // 检查依据和报表类型
            if ("".equals(comptype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择计算依据", "FAFReportItemFormplugin_0", "macc-faf-formplugin", new Object[0]));
                return;
            }
            if (group == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择报表类型", "FAFReportItemFormplugin_1", "macc-faf-formplugin", new Object[0]));
                return;
            }

            String formula_tag = (String) this.getModel().getValue("formula_tag");
            String formula = (String) this.getModel().getValue("formula");
            // The plain field holds at most 255 characters, with "..." when truncated, while the
            // _tag field holds the full text. Once the tag exceeds 255 characters the full tag is
            // sent to the editor instead of the truncated display value.
            formula = formula_tag.length() <= 255 ? formula : formula_tag;

            String formuladesc_tag = (String) this.getModel().getValue("formuladesc_tag");
            String formuladesc = (String) this.getModel().getValue("formuladesc");
            formuladesc = formuladesc_tag.length() <= 255 ? formuladesc : formuladesc_tag;

            CRFormula crFormula = new CRFormula();
            crFormula.setExpression(formula);
            crFormula.setDescription(new LocaleString(formuladesc));
            this.showConditionForm(crFormula);
        }
    }

    /**
     * Chooses where the tree members come from by comptype: "1" uses report items, "0" uses the
     * dimension's source entity, and any other value returns without opening a form.
     */
    private void showConditionForm(CRFormula crFormula) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String comptype = (String) this.getModel().getValue("comptype");

        // 成员树的查询条件
        QFilter[] qFilter = null;

        // 成员来源实体及树根节点名称
        String entity;
        String treeNodeRootName;

        DynamicObject group = (DynamicObject) model.getValue("group");
        long dimension_id = group.getLong("dimension_id");
        if ("1".equals(comptype)) { // 报表项
            entity = "pa_reportitem";
            treeNodeRootName = new LocaleString(ResManager.loadKDString("报表项", "FAFReportItemFormplugin_2", "macc-faf-formplugin", new Object[0])).toString();
            Object id = this.getModel().getValue("id");
            // The item being edited is left out of the report-item tree, which is limited to the
            // same group; if id is null, no filter is applied.
            if (id != null) {
                qFilter = new QFilter[]{new QFilter("id", "!=", id), new QFilter("group", "=", group.getPkValue())};
            }
        } else if ("0".equals(comptype)) { // 维度
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dimension_id, "pa_dimension");

            Tuple2<String, QFilter[]> entityFilter = DimensionDyUtil.getDimensionSourceNumberFromDimension(dynamicObject);
            // A null result means the dimension's type has no source entity; the message is
            // formatted with the dimension name.
            if (entityFilter == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("只支持维度类型为“基础资料”、“辅助资料”、“期间维度”的维度添加公式",
                        "FAFReportItemFormplugin_3", "macc-faf-formplugin", new Object[0]), dynamicObject.getString("name")));
            }
            entity = entityFilter.t1;
            qFilter = entityFilter.t2;
            treeNodeRootName = dynamicObject.getString("name");
        } else {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCaption(new LocaleString(ResManager.loadKDString("公式表达式", "FAFReportItemFormplugin_4", "macc-faf-formplugin", new Object[0])).toString());
        showParameter.setFormId("faf_expression");
        showParameter.getCustomParams().put("formula", SerializationUtils.toJsonString(crFormula));

        // 成员树只初始化一次
        IPageCache pageCache = this.getPageCache();
        String treeNodeString;
        // The cache key joins the entity number and dimension id, so the query and tree build run
        // once per page for each key; later clicks reuse the cached JSON.
        if (pageCache.get("treenodes" + entity + dimension_id) != null) {
            treeNodeString = pageCache.get("treenodes" + entity + dimension_id);
        } else {
            // The pa_formulasetting row whose number equals the entity supplies the leaf, parent
            // and group field names and the showform mode. When no row exists, none of these are
            // used.
            DynamicObject setting = BusinessDataServiceHelper.loadSingle("pa_formulasetting",
                    "leaffield,parentfield,groupfield,showform",
                    new QFilter[]{new QFilter("number", "=", entity)});

            StringBuilder selectFieldsB = new StringBuilder("id");
            // 必须包含名称和编码字段，不存在的情况下用 id 字段冗余
            boolean isExistName = this.checkExistProperty(entity, "name");
            boolean isExistNumber = this.checkExistProperty(entity, "number");
            if (isExistNumber) {
                selectFieldsB.append(", number");
            } else {
                selectFieldsB.append(", id as number");
            }
            if (isExistName) {
                selectFieldsB.append(", name");
            } else if (isExistNumber) {
                selectFieldsB.append(", number as name");
            } else {
                selectFieldsB.append(", id as name");
            }
            // 配置了层级、分类字段的实体取配置字段，否则取空字符串
            String showform = "2";
            if (setting != null) {
                String leaffield = setting.getString("leaffield");
                String parentfield = setting.getString("parentfield");
                String groupfield = setting.getString("groupfield");
                showform = setting.getString("showform");
                // With showform "0" or "1" and a configured leaf field, only rows whose leaf field
                // equals "1" are queried; the new filter is appended to any existing ones.
                if (ArrayUtils.contains(needMx, showform) && StringUtils.isNoneEmpty(leaffield)) {
                    if (qFilter == null) {
                        qFilter = new QFilter[]{new QFilter(leaffield, "=", "1")};
                    } else {
                        QFilter[] qFilters = new QFilter[qFilter.length + 1];
                        System.arraycopy(qFilter, 0, qFilters, 0, qFilter.length);
                        qFilters[qFilters.length - 1] = new QFilter(leaffield, "=", "1");
                        qFilter = qFilters;
                    }
                }
                if (StringUtils.isEmpty(parentfield)) {
                    // An unconfigured parent or group field is selected as an empty string
                    // constant. dyCollection2TreeNodeString rejects that "" when the showform mode
                    // needs the field, so the user is asked to configure it.
                    parentfield = "'' as parentfield";
                } else {
                    parentfield = parentfield + "  as parentfield";
                }
                if (StringUtils.isEmpty(groupfield)) {
                    groupfield = "'' as groupfield";
                } else {
                    // The group field's name is selected too, as groupfield_name, to label the
                    // category nodes.
                    groupfield = groupfield + "  as groupfield," + groupfield + ".name as groupfield_name";
                }
                if (StringUtils.isEmpty(showform)) {
                    // An empty showform is treated as "0", which only enables the leaf filter.
                    showform = "0";
                }
                selectFieldsB.append(",").append(parentfield);
                selectFieldsB.append(",").append(groupfield);
            }
            // 如果实体存在有使用状态字段，则在成员树中不显示已禁用的数据
            if (checkExistProperty(entity, "enable")) {
                // ArrayUtils.add also accepts a null array and then returns a one-element array
                // holding the enable filter.
                qFilter = (QFilter[]) ArrayUtils.add(qFilter, new QFilter("enable", "=", "1"));
            }
            DynamicObjectCollection datas = QueryServiceHelper.query(entity, selectFieldsB.toString(), qFilter);
            treeNodeString = this.dyCollection2TreeNodeString(datas, treeNodeRootName, showform);
            pageCache.put("treenodes" + entity + dimension_id, treeNodeString);
        }
        showParameter.getCustomParams().put("treenodes", treeNodeString);
        // fextraexpression carries the current formulacom. The callback id must match the case in
        // closedCallBack for the result to be applied.
        showParameter.getCustomParams().put("fextraexpression", model.getValue("formulacom"));
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.macc.faf.verification.FAFReportItemProxy");
        showParameter.setCloseCallBack(new CloseCallBack(this, "calculationruleCallback"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(showParameter);
    }

    /**
     * True only when the entity type has the property and that property's alias is non-empty; any
     * other case is treated as absent.
     */
    private boolean checkExistProperty(String entity, String property) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entity);
        DynamicProperty enable = dataEntityType.getProperty(property);
        if (enable == null) {
            return false;
        }
        return !StringUtils.isEmpty(enable.getAlias());
    }

    /**
     * Builds a flat node list and lets EntityTreeUtil.buildBillTree nest it. The root has id "0".
     * Category nodes hang under "0" with the group id as their id. A member's id is flid + id, and
     * its parent is flid + cjId, or "0" when both are empty. For example, category 100 with member
     * id 7 and parent member 5 gives node "1007" under "1005".
     */
    private String dyCollection2TreeNodeString(DynamicObjectCollection datas, String treeNodeRootName, String showForm) {
        // 构建basedata树
        List<TreeNode> rootNode = new ArrayList<>(Collections.singleton(new TreeNode("", "0", treeNodeRootName)));
        boolean needFl = ArrayUtils.contains(needFlCondition, showForm);
        boolean needCj = ArrayUtils.contains(needCjCondition, showForm);
        Set<String> itemTypeSet = new HashSet<>(16);
        String flid = "";
        Set<String> treeNodeIdSet = new HashSet<>(16);
        Set<String> treeNodeNumberSet = new HashSet<>(16);
        for (DynamicObject data : datas) {
            // 需要分类时按分类字段生成分类节点
            if (needFl) {
                Object groupfield = data.get("groupfield");
                // A Long means the group field is configured and set. The first row of each
                // category adds a category node, named by groupfield_name. The "" constant means
                // the field was never configured.
                if (groupfield instanceof Long) {
                    flid = String.valueOf(groupfield);
                    if (itemTypeSet.add(flid)) {
                        String flname = data.getString("groupfield_name");
                        rootNode.add(new TreeNode("0", flid, flname));
                    }
                } else if ("".equals(groupfield)) {
                    throw new KDBizException(ResManager.loadKDString("请在成员展示页面配置该实体对象分类字段", "FAFReportItemFormplugin_5", "macc-faf-formplugin", new Object[0]));
                }
            }
            // 需要的配置层级字段
            String cjId = "";
            if (needCj) {
                Object parentfield = data.get("parentfield");
                if (parentfield instanceof Number) {
                    cjId = String.valueOf(parentfield);
                    // A parent value of 0 marks a top-level member. Such a member attaches to its
                    // category node, or to the root when there is no category.
                    if ("0".equals(cjId)) {
                        cjId = "";
                    }
                } else if ("".equals(parentfield)) {
                    throw new KDBizException(ResManager.loadKDString("请在成员展示页面配置该实体对象层级字段", "FAFReportItemFormplugin_6", "macc-faf-formplugin", new Object[0]));
                }
            }
            String number = data.getString("number");
            String name = data.getString("name");
            Long id = data.getLong("id");
            String parentId = "0";
            if (!"".equals(flid + cjId)) {
                parentId = flid + cjId;
            }
            // 节点id和编码前拼接分类id（flid），并按id和编码去重
            String treeNodeId = flid + id;
            String treeNumber = flid + number;
            // A node is added only when both its id and its number are unseen within the category
            // prefix. Because && short-circuits, a duplicate id does not record the number, while
            // a new id with a duplicate number still records the id.
            if (treeNodeIdSet.add(treeNodeId) && treeNodeNumberSet.add(treeNumber)) {
                rootNode.add(new TreeNode(parentId, treeNodeId, number + " " + name, number));
            }
        }

        TreeNode treeNode = EntityTreeUtil.buildBillTree(rootNode);
        return SerializationUtils.toJsonString(treeNode);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // No return data means the editor closed without a result, and the stored formula stays as
        // it was.
        if (returnData == null) {
            return;
        }
        switch ((String) closedCallBackEvent.getActionId()) {
            case "calculationruleCallback":
                // The editor returns JSON with the keys expression, fextraexpression and
                // description.
                JSONObject jsonObject = JSON.parseObject((String) returnData);
                String expression = jsonObject.getString("expression");
                String formulacom = jsonObject.getString("fextraexpression");
                String description = jsonObject.getString("description");
                this.setFormula(expression, description, formulacom);
                this.setFormula2(description);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "group":
            case "comptype":
                // The tree's members depend on group and comptype, so a change to either discards
                // the existing formula and its dependencies.
                this.clearFormula();
                break;
            case "formula2":
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                // 判断是不是改为空字符了
                if (StringUtils.isBlank(newValue)) {
                    clearFormula();
                }
                break;
            default:
                break;
        }
    }

    private void clearFormula() {
        // All formula fields, including formula2, are emptied inside a beginInit/endInit block,
        // followed by updateView so the view shows the cleared values.
        this.getModel().beginInit();
        this.getModel().setValue("formuladesc_tag", "");
        this.getModel().setValue("formuladesc", "");
        this.getModel().setValue("formula_tag", "");
        this.getModel().setValue("formula", "");
        this.getModel().setValue("formulacom_tag", "");
        this.getModel().setValue("formulacom", "");
        this.getModel().setValue("formula2", "");
        // Removes every dep row; setFormula calls this before creating new rows, so the row
        // indices start at 0.
        this.getModel().deleteEntryData("dep");
        this.getModel().endInit();
        this.getView().updateView();
    }

    private void setFormula(String expression,String description,String formulacom) {
        // Clearing first empties the dep entry, so the rows created by parseFormula2Entry occupy
        // indices 0 to size-1.
        this.clearFormula();
        this.setFormula("formuladesc", description);
        this.setFormula("formula", expression);
        this.setFormula("formulacom", formulacom);
        // 生成依赖项
        this.parseFormula2Entry(this.getModel(),formulacom);
    }

    private void setFormula(String properiesName, String value) {
        // For a 300-character value, the _tag field gets all 300 characters and the plain field
        // gets the first 252 plus "..." (255 in total). At 255 characters or fewer, both fields
        // get the same value.
        String formulacomJy = value.length() > 255 ? value.substring(0, 252) + "..." : value;
        if (value.length() > 255) {
            this.getModel().setValue(properiesName + "_tag", value);
            this.getModel().setValue(properiesName, formulacomJy);
        } else {
            this.getModel().setValue(properiesName + "_tag", value);
            this.getModel().setValue(properiesName, value);
        }
    }

    private void setFormula2(String description) {
        // formula2 shows the description with the same 255-character truncation as setFormula.
        String jy = description.length() > 255 ? description.substring(0, 252) + "..." : description;
        this.getModel().setValue("formula2", jy);
    }

    private void parseFormula2Entry(IDataModel model, String formulacom) {
        String comptype = (String) model.getValue("comptype");
        // For any comptype other than "1", the dep entry is left as it is.
        if ("1".equals(comptype)) { // 只有报表项进行依赖项计算
            // Splits on runs of + - * / ( ) and whitespace. For example, "A01 + (B02*2)" gives
            // A01, B02 and 2, so numeric constants also become entries. A leading delimiter yields
            // an empty first token, which the check below skips.
            String[] split = formulacom.trim().split("[\\+\\-\\*/\\()\\s]+");
            // The set drops duplicate tokens, and its iteration order (and so the row order) is
            // not defined.
            Set<String> set = new HashSet<>(split.length);
            for (int i=0;i<split.length;i++) {
                String forulaItem = split[i];
                if (!"".equals(forulaItem)) {
                    set.add(forulaItem);
                }
            }
            if (!set.isEmpty()) {
                // 动态创建分录，设置成员编码
                int size = set.size();
                // Creates one dep row per distinct token, then writes itemnumber row by row by
                // index.
                model.batchCreateNewEntryRow("dep", size);
                int index = 0;
                for(String item : set) {
                    model.setValue("itemnumber", item, index);
                    index++;
                }
            }
        }
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        IDataModel model = (IDataModel)e.getSource();
        String formula = (String)model.getValue("formula");
        String formula_tag = (String)model.getValue("formula_tag");
        // 公式未超长时以 formula 为准，并转换生成 formulacom 字段
        if (formula_tag == null || formula_tag.length() <= 255) {
            formula_tag = formula;
        }
        model.setValue("formula2", formula);
        model.setValue("formulacom_tag", CalculateUtils.formulaItemFormat(formula_tag, false));
        model.setValue("formulacom", CalculateUtils.formulaItemFormat(formula, false));
        // Dependencies are parsed from the full formula text rather than from the formatted
        // formulacom.
        this.parseFormula2Entry(model,formula_tag);
        super.afterImportData(e);
    }
}
