/*
 * Modal picker for choosing properties of an entity from a field tree. The chosen leaf fields are
 * mirrored as rows of "ftargetprops", with ftname holding the node id and ftdisplayname holding
 * the node text. openF7 passes the entity number, the preselected ids in "value" and the locked
 * ids in "lockValues". afterCreateNewData builds the tree, checks and lists the preselected nodes,
 * and stores the tree JSON and the checked ids in the page cache. treeNodeCheck compares the
 * tree's current checked ids with the cached ones to add or delete rows, then re-caches them.
 * Removal refuses locked rows, and "btnok" returns a map whose "RefProps" entry lists the ftname
 * values.
 */
package kd.macc.faf.designer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;

public class FAFRefPropsEdit extends AbstractFormPlugin implements RowClickEventListener, TreeNodeCheckListener {
    private static final String F_TARGET_PROPS = "ftargetprops";
    private static final String FIELD_TREE = "FieldTree";
    private static final String CHECK_NODES = "checkNodes";
    private static final String FTNAME = "ftname";

    /**
     * Row clicks are registered so that a double-click on the grid removes rows. Tree check events
     * keep the grid in step with the tree.
     */
    public void initialize() {
        this.addClickListeners(new String[]{"btnok", "btnremove"});
        EntryGrid grid = (EntryGrid)this.getControl("ftargetprops");
        grid.addRowClickListener(this);
        TreeView fieldtree = (TreeView)this.getView().getControl("fieldtree");
        fieldtree.addTreeNodeCheckListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setCurrentEntity(entityNumber);
        option.setIncludeChildEntity(false);
        option.setIncludeBDPropPK(true);
        option.setIncludeEntryEntityAsKeyPrefix(true);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        TreeNode root = FormTreeBuilder.buildDynamicPropertyTree(dataEntityType, option);
        // An entity whose tree root has no children leaves the tree and the grid empty and writes
        // nothing to the page cache.
        if (root.getChildren() != null) {
            List<TreeNode> childrenId = new ArrayList(root.getChildren().size());
            childrenId.addAll(root.getChildren());
            // Each top-level child is given the root's id as its parent id before the root is
            // added to the control.
            for (TreeNode node : childrenId) {
                node.setParentid(root.getId());
            }

            TreeView tree = (TreeView)this.getView().getControl("FieldTree");
            tree.addNode(root);
            Object value = this.getView().getFormShowParameter().getCustomParams().get("value");
            // A missing or blank "value" becomes an empty list. Otherwise it is used as a list of
            // node id strings.
            if (value == null || StringUtils.isBlank(value)) {
                value = new ArrayList();
            }

            List<String> refProps = (List)value;
            List<String> checkNodeIds = new ArrayList();
            List<TreeNode> checkNodes = new ArrayList();
            for (String nodeId : refProps) {
                if (nodeId != null) {
                    checkNodeIds.add(nodeId);
                    checkNodes.add(root.getTreeNode(nodeId, 16));
                }
            }

            tree.checkNodes(checkNodes);
            // Later events rebuild the tree from this JSON and compare check states against the
            // cached id list, so both entries must be written here.
            this.getPageCache().put("FieldTree", SerializationUtils.toJsonString(root));
            this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(checkNodeIds));
            IDataModel model = this.getModel();
            // Existing rows are cleared so the grid matches the "value" list exactly. An id with
            // no node in the tree gets no row.
            model.deleteEntryData("ftargetprops");
            for (String name : refProps) {
                TreeNode node = root.getTreeNode(name, 16);
                if (node != null) {
                    int rowindex = model.createNewEntryRow("ftargetprops");
                    model.setValue("ftname", node.getId(), rowindex);
                    model.setValue("ftdisplayname", node.getText(), rowindex);
                }
            }

            List<TreeNode> children = root.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    tree.expand(child.getId());
                }
            }

            // Nodes listed in "lockValues" are disabled in the tree, so the user cannot change
            // their check state there.
            this.defaultLockNodes(root);
        }
    }

    private void defaultLockNodes(TreeNode root) {
        Object lockValues = this.getView().getFormShowParameter().getCustomParams().get("lockValues");
        if (lockValues == null || StringUtils.isBlank(lockValues)) {
            lockValues = new ArrayList();
        }

        List<String> lockNodeNumber = this.getDefaultNodeNumbers();
        for (String nodeNumber : lockNodeNumber) {
            TreeNode node = root.getTreeNode(nodeNumber, 16);
            if (node != null) {
                node.setDisabled(Boolean.valueOf(true));
            }
        }

    }

    /**
     * Returns the "lockValues" parameter as a list of ids, or an empty list when it is missing or
     * blank.
     */
    private List<String> getDefaultNodeNumbers() {
        Object lockValues = this.getView().getFormShowParameter().getCustomParams().get("lockValues");
        if (lockValues == null || StringUtils.isBlank(lockValues)) {
            lockValues = new ArrayList();
        }

        return (List)lockValues;
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        Control source = (Control)evt.getSource();
        if ("ftargetprops".equals(source.getKey())) {
            this.delete();
        }

    }

    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if ("btnremove".equals(key)) {
            this.delete();
        } else if ("btnok".equals(key)) {
            this.returnData();
        }

    }

    /**
     * For an uncheck, for example cached [a,b,c] and current [a], removeAll leaves [b,c]. Nodes
     * with children are then dropped, and rows whose ftname is b or c are deleted. For a check,
     * for example cached [a] and current [a,b], currChecks becomes [b], and only leaf nodes get
     * new rows.
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeNode root = (TreeNode)SerializationUtils.fromJsonString(this.getPageCache().get("FieldTree"), TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl("FieldTree");
        List<String> currChecks = tree.getTreeState().getCheckedNodeIds();
        List<String> checkNodes = (List)SerializationUtils.fromJsonString(this.getPageCache().get("checkNodes"), List.class);
        IDataModel model = this.getModel();
        // 取消勾选时删除对应分录行，勾选时为新增的叶子节点追加分录行
        if (!evt.getChecked()) {
            // Continues when nothing remains checked or when removing the current ids changed the
            // cached list.
            if (currChecks.isEmpty() || checkNodes.removeAll(currChecks)) {
                for(int i = 0; i < checkNodes.size(); ++i) {
                    TreeNode node = root.getTreeNode((String)checkNodes.get(i), 16);
                    if (node != null && node.getChildren() != null) {
                        checkNodes.remove(i);
                    }
                }

                List<Integer> list = new ArrayList();

                // Row indexes are collected from the last row to the first before a single
                // deleteEntryRows call.
                for(int i = model.getEntryRowCount("ftargetprops") - 1; i >= 0; --i) {
                    if (checkNodes.contains(model.getValue("ftname", i))) {
                        list.add(i);
                    }
                }

                int[] rows = list.stream().mapToInt(Integer::valueOf).toArray();
                model.deleteEntryRows("ftargetprops", rows);
            }
        } else if (checkNodes.isEmpty() || currChecks.removeAll(checkNodes)) {
            for (String id : currChecks) {
                TreeNode node = root.getTreeNode(id, 16);
                if (node != null && node.getChildren() == null) {
                    int row = model.createNewEntryRow("ftargetprops");
                    model.setValue("ftname", node.getId(), row);
                    model.setValue("ftdisplayname", node.getText(), row);
                }
            }
        }

        // The cached set is replaced on every check event, whichever branch ran, so the next event
        // compares against this state.
        this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
    }

    protected void returnData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("ftargetprops");
        // The returned ids follow the grid's row order, not the order in the tree.
        List<String> fieldList = (List)entryEntity.stream().map((field) -> {
            return field.getString("ftname");
        }).collect(Collectors.toList());
        Map<String, Object> para = new HashMap();
        para.put("RefProps", fieldList);
        this.getView().returnDataToParent(para);
        this.getView().close();
    }

    private void delete() {
        AbstractGrid grid = (AbstractGrid)this.getView().getControl("ftargetprops");
        int[] rows = grid.getEntryState().getSelectedRows();
        if (rows != null && rows.length != 0) {
            List<String> defaultNodeNumbers = this.getDefaultNodeNumbers();
            // If any one of the selected rows holds a locked id, the whole removal is refused and
            // no row is deleted.
            OptionalInt defaultRowIndex = Arrays.stream(rows).filter((rowIndex) -> {
                return defaultNodeNumbers.contains(this.getModel().getValue("ftname", rowIndex));
            }).findAny();
            if (defaultRowIndex.isPresent()) {
                this.getView().showTipNotification("当前维度已被引用，分析模型显示字段允许新增，不允许删除。");
            } else {
                IDataModel model = this.getModel();
                List<String> nodeIds = new ArrayList();
                // The ids are read before the rows are deleted, because the row indexes no longer
                // match once deletion has run.
                for (int row : rows) {
                    if (row >= 0) {
                        nodeIds.add((String)model.getValue("ftname", row));
                    }
                }

                model.deleteEntryRows("ftargetprops", rows);
                TreeView tree = (TreeView)this.getView().getControl("FieldTree");
                // Unchecking the nodes and re-caching the checked set keeps the tree, the grid and
                // the page cache consistent for the next treeNodeCheck.
                tree.uncheckNodes(nodeIds);
                this.getPageCache().put("checkNodes", SerializationUtils.toJsonString(tree.getTreeState().getCheckedNodeIds()));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择移除的行", "FAFRefPropsEdit_0", "macc-faf-formplugin", new Object[0]));
        }
    }

    public static void openF7(AbstractFormPlugin plugin, String caption, String entityNumber, List<String> value, List<String> lockValues, String actionId) {
        // When the entity number is empty, no form is opened.
        if (!StringUtils.isEmpty(entityNumber)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(caption);
            showParameter.setFormId("pa_basepropertyref");
            showParameter.setCustomParam("value", value);
            showParameter.setCustomParam("lockValues", lockValues);
            showParameter.setCustomParam("entityNumber", entityNumber);
            showParameter.setParentFormId(plugin.getView().getEntityId());
            // The caller uses actionId to recognise this picker in its close callback, which
            // receives the map carrying "RefProps".
            CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
    }
}
