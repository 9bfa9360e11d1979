/*
 * Form plugin for editing a filter or formula condition that can hand its events to a proxy named
 * by the PROXY_CLASS show parameter. initialize builds the proxy reflectively into two fields;
 * afterCreateNewData, click, treeNodeClick, afterBindData and tranExpression call the proxy when
 * the active field is set, otherwise refill it from the copy and run the base behaviour, so
 * clearing the active proxy diverts just the next such event. It also adds a search box that
 * filters the field tree and forwards filter-grid F7 lookups to the proxy.
 */
package kd.macc.faf.verification;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.macc.faf.util.EntityTreeUtil;

/**
 * 条件编辑页面。用于新增或者编辑 条件类型、条件公式类型的过滤条件。
 */
public class FAFConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {


    /**
     * Active proxy; when null, the next delegating handler runs the base logic and refills it from
     * iproxyCopy.
     */
    IFAFConditionEditProxy iproxy;

    IFAFConditionEditProxy iproxyCopy;
    /**
     * 搜索字段时额外的判断条件
     */
    BiFunction<TreeNode, String, Boolean> searchExtraJudge;

    /**
     * Extra predicate applied to each node during search; when it is absent, every text match
     * counts.
     */
    public void setSearchExtraJudge(
            BiFunction<TreeNode, String, Boolean> searchExtraJudge) {
        this.searchExtraJudge = searchExtraJudge;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (iproxy != null) {
            iproxy.afterCreateNewData(e);
        } else {
            iproxy = this.iproxyCopy;
            super.afterCreateNewData(e);
            // The filter grid is bound to an entity only when the caller supplied a non-blank
            // 'entitynumber'.
            String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entitynumber");
            if (StringUtils.isNotBlank(entityNumber)) {
                FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
                filterGrid.setEntityNumber(entityNumber);
            }
        }
    }

    /**
     * Show-parameter key whose value must be the fully qualified name of an IFAFConditionEditProxy
     * subclass.
     */
    public static final String PROXY_CLASS = "PROXY_CLASS";

    @Override
    public void initialize() {
            Object PROXY_CLASS_OBJ = this.getView().getFormShowParameter().getCustomParam(PROXY_CLASS);
            if (PROXY_CLASS_OBJ instanceof String) {
                Class<? extends IFAFConditionEditProxy> aClass = null;
                try {
                    aClass = (Class<? extends IFAFConditionEditProxy>) Class.forName((String) PROXY_CLASS_OBJ);
                    // A loaded class that is not a proxy type is ignored, leaving both proxy
                    // fields null.
                    if (IFAFConditionEditProxy.class.isAssignableFrom(aClass)) {
                        // The proxy needs a public constructor taking this form, through which it
                        // reaches the view.
                        Constructor<? extends IFAFConditionEditProxy> constructor = aClass.getConstructor(FAFConditionEdit.class);
                        this.iproxy = constructor.newInstance(this);
                        this.iproxyCopy = iproxy;
                    }
                } catch (ClassNotFoundException e) {
                    throw new KDBizException(ResManager.loadKDString("参数PROXY_CLASS需为继承IPaConditionEditProxy的代理类全类名", "FAFConditionEdit_0",
                            "macc-faf-formplugin", new Object[0]));
                } catch (NoSuchMethodException e) {
                    throw new KDBizException(ResManager.loadKDString("代理类需提供入参PaConditionEdit构造方法", "FAFConditionEdit_1",
                            "macc-faf-formplugin", new Object[0]));
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("代理类构造异常", "FAFConditionEdit_2",
                            "macc-faf-formplugin", new Object[0]));
                }
            }
        if (iproxy != null) {
            iproxy.initialize();
        }
        super.initialize();
    }


    @Override
    public void click(EventObject evt) {
        if (iproxy != null) {
            iproxy.click(evt);
        } else {
            iproxy = this.iproxyCopy;
            try {
                super.click(evt);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        if (iproxy != null) {
            iproxy.treeNodeClick(e);
        } else {
            iproxy = this.iproxyCopy;
            String nodeId = e.getNodeId().toString();
            // 'nonFields' is a JSON array of node ids that must not be inserted into the
            // expression.
            String nonFdStr = (String) this.getView().getFormShowParameter().getCustomParam("nonFields");
            if (StringUtils.isNotBlank(nonFdStr)) {
                // 不需要插入的特殊字段
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr,
                        Set.class);
                // Ids in the excluded set are skipped; any other clicked node id goes to
                // FormulaEditHelper.insertExpression.
                if (!nonSet.contains(nodeId)) {
                    FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression",
                            nodeId);
                }
            } else {
                FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", nodeId);
            }
        }
    }


    public void setIproxy(IFAFConditionEditProxy iproxy) {
        this.iproxy = iproxy;
    }

    public IFAFConditionEditProxy getIproxy() {
        return iproxy;
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeF7SelectEvent) {
        // Without a proxy, filter-grid F7 selection is left unchanged, and the copy is not
        // restored here.
        if (iproxy == null) {
            return;
        }
        iproxy.beforeF7Select(beforeF7SelectEvent);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        FilterGrid filterGrid = this.getView().getControl("ffiltergrid");
        filterGrid.addBeforeF7SelectListener(this);

        Search se = this.getControl("searchap");

        se.addEnterListener(searchEvent -> {
            // Text is trimmed only after the emptiness check, so a run of spaces becomes an empty
            // search that every node's text contains.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(searchEvent.getText())) {
                searchTreeNode(searchEvent.getText().toLowerCase().trim());
            } else {
                rebuildTree(null);
            }
        });

    }

    /**
     * 树搜索联动
     */
    private void searchTreeNode(String text) {
        String treeNodeString = (String) this.getView().getFormShowParameter().getCustomParams().get("treenodes");
        // The complete tree is deserialized on every search, so results never build on an earlier
        // filtered view.
        TreeNode node = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);

        List<TreeNode> treeNodes = new ArrayList<>(16);
        // Matches come back as flat copies together with their ancestors, children before parents.
        boolean hasNode = getTreeNodeListByText(node, treeNodes, text);
        TreeView mTree = (TreeView) this.getControl("tv_fields");
        // Old nodes are removed before either outcome, so a search with no hits leaves the tree
        // empty alongside the tip.
        mTree.deleteAllNodes();

        if (hasNode) {
            TreeNode treeNode = EntityTreeUtil.buildBillTree(treeNodes);
            mTree.addNode(treeNode);
            treeNodes.forEach(nod -> {
                List<TreeNode> children = nod.getChildren();
                // Each collected node that has children and is not flagged expanded is opened in
                // the view by its id.
                if (children != null && children.size() > 0 && !nod.isExpend()) {
                    nod.setIsOpened(true);//展开
                    mTree.expand(nod.getId());//实现展开
                }
            });
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("查无结果", "FAFConditionEdit_3",
                    "macc-faf-formplugin", new Object[0]));
        }
    }

    /**
     * 搜索结束重新展示所有树
     */
    private void rebuildTree(TreeNode treeNode) {
        // A null argument means reload the full tree from the 'treenodes' parameter.
        if (treeNode == null) {
            String treeNodeString = (String) this.getView().getFormShowParameter().getCustomParams().get("treenodes");
            treeNode = SerializationUtils.fromJsonString(treeNodeString, TreeNode.class);
        }

        TreeView mTree = (TreeView) this.getControl("tv_fields");
        mTree.deleteAllNodes();
        mTree.addNode(treeNode);
    }

    /**
     * 通过字段名称，递归查询对应的键值树数据
     *
     * @return 是否存在匹配的节点
     */
    private boolean getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        boolean extraJudge = true;
        // The extra predicate is evaluated for every node, even ones kept only because of matching
        // descendants.
        if (searchExtraJudge != null) {
            extraJudge = searchExtraJudge.apply(node, text);

        }

        boolean sftj = false;
        if (node.getChildren() != null) {
            // Every child is visited with no early exit, so matches in all branches are collected.
            for (TreeNode child : node.getChildren()) {
                boolean hasChild = getTreeNodeListByText(child, treeNodes, text);
                sftj = sftj || hasChild;
            }
        }


        // && binds tighter than ||, so a node is kept if a descendant matched, or if its text
        // contains the search text and the extra check passes; searching 'amo' in Bill > Amount
        // adds Amount, then Bill, giving [Amount, Bill].
        if (sftj || node.getText().toLowerCase().contains(text.toLowerCase()) && extraJudge) {
            // Copies carry parent id, id, text and data, but not the original children.
            treeNodes.add(new TreeNode(node.getParentid(), node.getId(), node.getText(), node.getData()));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if (iproxy != null) {
            iproxy.afterBindData(e);
        } else {
            iproxy = this.iproxyCopy;
            try {
                super.afterBindData(e);
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    @Override
    protected String tranExpression(String expression) {
        String tranExpressionReturnData = "";
        if (iproxy != null) {
            tranExpressionReturnData = iproxy.tranExpression(expression);
        } else {
            iproxy = this.iproxyCopy;
            tranExpressionReturnData = super.tranExpression(expression);
        }
        return tranExpressionReturnData;
    }


}
