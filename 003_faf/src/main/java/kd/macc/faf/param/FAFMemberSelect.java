/*
 * Lets a user pick members of one OLAP dimension in a modal tree form and returns the picks to the
 * calling form as JSON. A caller uses the static openF7, which validates the request and fetches
 * dimension metadata, caching it in the caller's page cache. It then passes the serialized
 * request, its concrete class name, the dimension name, the service code and the preselected ids
 * as custom parameters. When the form binds data, initView rebuilds the request and loads all
 * members, then fills the tree entry with one synthetic root row followed by one row per member,
 * ticking the preselected ones. Listeners registered in initialize keep the grid selection and the
 * side selected-items list in step, and the OK button returns every selected member row.
 */
package kd.macc.faf.param;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;
import kd.macc.faf.olap.OlapServerDimemsionMetaInfo;
import kd.macc.faf.olap.driver.OlapRequestParam;
import kd.macc.faf.olap.driver.RequestFactoryBuilder;
import kd.macc.faf.util.EntryUtil;

import org.apache.commons.lang3.ArrayUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 维度成员选择界面(F7)
 */
public class FAFMemberSelect extends AbstractFormPlugin {
  /**
   * Custom-parameter keys; DIMENSION_NAME and INIT_MEMBER_IDS are written by openF7 and read back
   * in initView.
   */
  public static String MODULE_ID = "MODULEID";
  public static String DIMENSION_NAME = "DIMENSION_NAME";
  public static String INIT_MEMBER_IDS = "INIT_MEMBER_IDS";
  /** 选中项 */
  private static final String F7SELECTEDLISTAP = "f7selectedlistap";
  /** 树型结构界面 */
  private static final String MENBERF7VIEW_TREEID = "treeentryentity";
  /** 成员缓存键 */
  private static final String MEMBERLIST = "PAMultipleMemberF7BasePlugin_MEMBERLIST_CACHE";
  /**
   * Page-cache keys that carry the root row's id, name and number from initView to setMemberTree.
   */
  private static final String MEMBER_ROOT_ID = "memberRootId";
  private static final String MEMBER_ROOT_NAME = "memberRootName";
  private static final String MEMBER_ROOT_NUMBER = "memberRootNumber";
  /**
   * The request travels as JSON under OLAP_REQUEST_PARAM, and its runtime class name travels under
   * OLAP_REQUEST_PARAM_ClASS, so initView can parse it back into the same OlapRequestParam
   * subclass that openF7 received.
   */
  private static final String OLAP_REQUEST_PARAM = "OLAP_REQUEST_PARAM";
  private static String OLAP_REQUEST_PARAM_ClASS = "OLAP_REQUEST_PARAM_CLASS";


  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Only the OK button is wired, and click acts on no other key.
    this.addClickListeners("btnok");
  }

  @Override
  public void afterBindData(EventObject e) {
    this.initView();
  }

  @Override
  public void initialize() {
    super.initialize();
    EntryGrid entryGrid = this.getControl(MENBERF7VIEW_TREEID);
    F7SelectedList f7selectedlistap = getControl(F7SELECTEDLISTAP);
    // Grid to list direction: each change to the row selection rebuilds what is added to the
    // selected-items list.
    entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
      @Override
      public void selectRowsChange(SelectRowsEvent e) {
        List<Integer> newRows = e.getNewRows();
        F7SelectedList f7selectedlistap = getControl(F7SELECTEDLISTAP);
        // Row 0 is the synthetic root, so it is filtered out. Each remaining row becomes an item
        // whose value is the row's seq and whose text is its name; selecting rows [0,3] yields a
        // single item for row 3.
        List<ValueTextItem> collect = newRows.stream().filter(p -> p != 0)
                .map(newRow -> getModel().getEntryRowEntity(MENBERF7VIEW_TREEID, newRow))
                .map(entryRowEntity -> new ValueTextItem(String.valueOf(entryRowEntity.getInt("seq")), entryRowEntity.getString("name")))
                .collect(Collectors.toList());
        // If the new selection holds no member rows (nothing, or only the root), the list is
        // emptied so no stale items remain.
        if(collect.size() > 0){
          f7selectedlistap.addItems(collect);
        }else {
          f7selectedlistap.removeAllItems();
        }
      }
    });
    // List to grid direction: removing an item deselects its row. The item value is the seq, which
    // this code treats as row index plus one, so value "4" deselects row 3.
    f7selectedlistap.addF7SelectedListRemoveListener(event -> {
      int seq = Integer.parseInt((String) event.getParam());
      int[] selectRows = entryGrid.getSelectRows();
      int[] ints = ArrayUtils.removeElements(selectRows, new int[]{seq - 1});
      // The existing focus row is passed back so deselecting does not move the grid focus.
      int oldfocusRow = entryGrid.getEntryState().getFocusRow();
      entryGrid.selectRows(ints, oldfocusRow);
    });
    // Clearing the whole list clears the grid's entry state, which includes its selection.
    f7selectedlistap.addF7SelectedListRemoveAllListener(event -> entryGrid.clearEntryState());
  }

  /**
   * Rebuilds the request, loads members and prepares the tree. An empty load, or a load holding
   * only the dimension entry, just clears the tree entry.
   */
  private void initView() {
    IFormView view = getView();
    FormShowParameter fsp = view.getFormShowParameter();
    IPageCache pageCache = getPageCache();
    String olapRequestParamClass = (String) fsp.getCustomParam(OLAP_REQUEST_PARAM_ClASS);
    OlapRequestParam olapRequestParam;
    try {
      // An unknown class name ends in a business exception instead of a half-built request.
      olapRequestParam = (OlapRequestParam) JSON.parseObject((String) fsp.getCustomParam(OLAP_REQUEST_PARAM),Class.forName(olapRequestParamClass));
    } catch (ClassNotFoundException e) {
      throw new KDBizException("请求成员数据时参数不正确，请联系管理员");
    }
    String dimensionName = (String) fsp.getCustomParam(DIMENSION_NAME);
    // openF7 always supplies this set, empty when no ids were given, with the ids as strings so
    // they compare with String.valueOf of member ids in setMemberTree.
    Set<String> ids = new HashSet<>((Collection<String>) fsp.getCustomParam(INIT_MEMBER_IDS));
    Map<String, OlapServerDimMemberMetaInfo> treeValue = loadDimensionMembers(olapRequestParam);
    if (treeValue.size() == 0) {
      cleanTree();
      return;
    }
    // The entry stored under the dimension number stands for the dimension itself. Members whose
    // long number equals the dimension number are excluded from the rows, and when this entry
    // exists it supplies the root row's identity.
    OlapServerDimMemberMetaInfo root = treeValue.get(olapRequestParam.getDimNumber());
    List<OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfoList = treeValue.values().stream().filter(p -> !p.getLongNumber().equals(olapRequestParam.getDimNumber())).collect(Collectors.toList());
    if (olapServerDimMemberMetaInfoList.size() == 0) {
      cleanTree();
      return;
    }
    //第一项返回lognumber为维度的值，需要特殊处理
    if (root != null) {
      pageCache.put(MEMBER_ROOT_ID,root.getId().toString());
      pageCache.put(MEMBER_ROOT_NUMBER,root.getNumber());
      pageCache.put(MEMBER_ROOT_NAME,root.getName());
    }else {
      // Without such an entry, the root takes the dimension number and name. Its id is the first
      // member's parent when that member is at level 2, otherwise the placeholder "noParentId".
      OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = olapServerDimMemberMetaInfoList.get(0);
      if (olapServerDimMemberMetaInfo.getLevel() == 2) {//筛掉虚拟节点
        pageCache.put(MEMBER_ROOT_ID,olapServerDimMemberMetaInfo.getParent().toString());
      } else {
        pageCache.put(MEMBER_ROOT_ID,"noParentId");
      }
      pageCache.put(MEMBER_ROOT_NUMBER, olapRequestParam.getDimNumber());
      pageCache.put(MEMBER_ROOT_NAME, dimensionName);
    }
    // The filtered member list is also kept as JSON in the page cache under MEMBERLIST.
    pageCache.put(MEMBERLIST, SerializationUtils.toJsonString(olapServerDimMemberMetaInfoList));
    setMemberTree(olapServerDimMemberMetaInfoList,ids);
  }


  /**
   * 将获取到的数据设置进树形结构，并进行勾选
   * @param olapServerDimMemberMetaInfoList 需要设置进树形结构的数据
   * @param ids 需要勾选的id
   */
  private void setMemberTree(List<OlapServerDimMemberMetaInfo> olapServerDimMemberMetaInfoList, Set<String> ids) {
    int size = olapServerDimMemberMetaInfoList.size();
    if (size > 0) {
      // One extra row is created ahead of the members for the root, so member i lands in row i+1;
      // three members give rows 0 to 3. Field writes sit between beginInit and endInit, and
      // updateView then refreshes the grid.
      int[] ints = this.getModel().batchCreateNewEntryRow(MENBERF7VIEW_TREEID, size + 1);
      getModel().beginInit();
      DynamicObject root = this.getModel().getEntryRowEntity(MENBERF7VIEW_TREEID,0);
      root.set("number",getPageCache().get(MEMBER_ROOT_NUMBER));
      root.set("name",getPageCache().get(MEMBER_ROOT_NAME));
      // An empty pid marks the root, and click relies on it to leave the root out of the result.
      root.set("pid","");
      root.set("id",getPageCache().get(MEMBER_ROOT_ID));
      List<Integer> res = new ArrayList<>(ids.size());
      List<ValueTextItem> valueTextItems = new ArrayList<>(ids.size());
      for (int i = 0; i < olapServerDimMemberMetaInfoList.size(); i++) {
        OlapServerDimMemberMetaInfo olapServerDimMemberMetaInfo = olapServerDimMemberMetaInfoList.get(i);
        DynamicObject mem = this.getModel().getEntryRowEntity(MENBERF7VIEW_TREEID,ints[i+1]);
        mem.set("number",olapServerDimMemberMetaInfo.getNumber());
        mem.set("name",olapServerDimMemberMetaInfo.getName());
        mem.set("aggoprt",olapServerDimMemberMetaInfo.getAggoprt());
        mem.set("storagetype",olapServerDimMemberMetaInfo.getStorageType());
        mem.set("pid",olapServerDimMemberMetaInfo.getParent());
        mem.set("id",olapServerDimMemberMetaInfo.getId());
        if (ids.contains(String.valueOf(olapServerDimMemberMetaInfo.getId()))) {
          // The row index i+1 is recorded for selection. The item built from the row's seq matches
          // what the selection listener would add for the same row.
          res.add(i+1);
          valueTextItems.add(new ValueTextItem(String.valueOf(mem.getInt("seq")),olapServerDimMemberMetaInfo.getName()));
        }
      }
      getModel().endInit();
      getView().updateView(MENBERF7VIEW_TREEID);
      if (res.size() > 0) {
        EntryGrid entryGrid = this.getControl(MENBERF7VIEW_TREEID);
        int[] ints1 = res.stream().mapToInt(Integer::intValue).toArray();
        // The first ticked row also becomes the focus row.
        entryGrid.selectRows(ints1, ints1[0]);
        F7SelectedList f7selectedlistap = getControl(F7SELECTEDLISTAP);
        f7selectedlistap.addItems(valueTextItems);
      }
    }
  }

  /**
   * Removes every row of the tree entry, leaving an empty tree.
   */
  private void cleanTree() {
    this.getModel().deleteEntryData(MENBERF7VIEW_TREEID);
  }

  /**
   * 获取成员数据
   * @param olapRequestParam 成员数据请求参数
   * @return 成员数据集合
   */
  private Map<String, OlapServerDimMemberMetaInfo> loadDimensionMembers(OlapRequestParam olapRequestParam) {
    // The service code that openF7 stored under "systemimport" chooses the OLAP service; the
    // lambda ignores its argument and always supplies the already-built request.
    String systemImport = (String) getView().getFormShowParameter().getCustomParam("systemimport");
    OlapFromServiceEnum typeEnum = OlapFromServiceEnum.getEnum(systemImport);
    return RequestFactoryBuilder.getAllMemberOfDim(typeEnum, param -> olapRequestParam);
  }

  /**
   * Overload without preselected ids, so INIT_MEMBER_IDS becomes an empty set.
   */
  public static void openF7(AbstractFormPlugin that, OlapFromServiceEnum typeEnum, String title, OlapRequestParam param, String closeCallBackName) {
    openF7(that, typeEnum, title, param, closeCallBackName,null);
  }

  /**
   * Looks up dimension metadata in the calling view's page cache under a key that joins the module
   * id and the dimension number. On a miss it queries the service chosen by systemImport and
   * stores the JSON, so later opens for the same dimension in that page skip the request.
   */
  private static OlapServerDimemsionMetaInfo getOlapServerDimemsionMetaInfo(AbstractFormPlugin that, String systemImport, OlapRequestParam param) {
    String olapServerDimemsionMetaInfoCache = "olapServerDimemsionMetaInfo_" + param.getModuleId() + param.getDimNumber();
    String olapServerDimemsionMetaInfoString = that.getView().getPageCache().get(olapServerDimemsionMetaInfoCache);
    OlapServerDimemsionMetaInfo dimMeta;
    if (olapServerDimemsionMetaInfoString == null) {
      OlapFromServiceEnum typeEnum = OlapFromServiceEnum.getEnum(systemImport);
      dimMeta = RequestFactoryBuilder.getDimensioin(typeEnum, par -> param);
      that.getView().getPageCache().put(olapServerDimemsionMetaInfoCache,SerializationUtils.toJsonString(dimMeta));
    }else {
      dimMeta = SerializationUtils.fromJsonString(olapServerDimemsionMetaInfoString,OlapServerDimemsionMetaInfo.class);
    }
    return dimMeta;
  }

  /**
   * 打开成员选择界面
   * @param that 来源插件类
   * @param typeEnum OLAP服务来源
   * @param title 框题
   * @param param 维度数据请求参数
   * @param closeCallBackName 父页面接收数据的名称
   * @param initIds 选中项的id集合
   */
  public static void openF7(AbstractFormPlugin that, OlapFromServiceEnum typeEnum, String title, @NotNull OlapRequestParam param, String closeCallBackName,Set<Long> initIds) {
    // Validation runs before any service call, so a request missing its module id or dimension
    // number fails with a business exception.
    check(param);
    OlapServerDimemsionMetaInfo olapServerDimemsionMetaInfo = getOlapServerDimemsionMetaInfo(that, typeEnum.getCode(), param);
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.setFormId("faf_memberselectf7");
    // The request is completed with the dimension entity name and id from the metadata before it
    // is serialized, so the form's member load carries both.
    param.setDimensionEntityName(olapServerDimemsionMetaInfo.getDimEntityName());
    param.setDimId(olapServerDimemsionMetaInfo.getId());
    formShowParameter.setCustomParam(OLAP_REQUEST_PARAM_ClASS,param.getClass().getName());
    formShowParameter.setCustomParam(OLAP_REQUEST_PARAM,JSON.toJSONString(param));
    formShowParameter.setCustomParam(DIMENSION_NAME, olapServerDimemsionMetaInfo.getName());
    formShowParameter.setCustomParam("systemimport", typeEnum.getCode());
    // Ids become strings to match the comparison in setMemberTree.
    Set<String> initIdstrs = initIds == null ? Collections.emptySet() : initIds.stream().map(Object::toString).collect(Collectors.toSet());
    formShowParameter.setCustomParam(INIT_MEMBER_IDS, initIdstrs);
    // Without a title the form keeps its default caption.
    if (title != null) {
      formShowParameter.setCaption(String.format( ResManager.loadKDString("成员选择 - %s", "PAMemberSelect_1", "fi-pa-formplugin"), title));
    }
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    // The calling plugin receives the returned JSON in its close callback under closeCallBackName.
    CloseCallBack closeCallBack = new CloseCallBack(that,closeCallBackName);
    formShowParameter.setCloseCallBack(closeCallBack);
    that.getView().showForm(formShowParameter);
  }

  private static void check(OlapRequestParam param) {
    if (param.getModuleId() == null || param.getDimNumber() == null) {
      throw new KDBizException("请求成员数据时参数不正确，请联系管理员");
    }
  }

  @Override
  public void click(EventObject evt) {
    super.click(evt);
    String key = ((Control) evt.getSource()).getKey();
    if ("btnok".equals(key)) {
      List<FAFF7Return> returnResult = new ArrayList<>(16);
      // The callback for the tree entry skips rows whose pid is empty (the root) or "0". Each kept
      // row contributes its id parsed as a long, its name and its number.
      EntryUtil.selectToDo(this, MENBERF7VIEW_TREEID, dynamicObject -> {
        String pid = dynamicObject.getString("pid");
        if (StringUtils.isNotEmpty(pid) && !"0".equals(pid)) {
          String id = dynamicObject.getString("id");
          returnResult.add(new FAFF7Return(Long.parseLong(id), dynamicObject.getString("name"), dynamicObject.getString("number")));
        }
      });
      IFormView view = this.getView();
      // An empty result keeps the form open with a tip instead of returning.
      if (returnResult.isEmpty()) {
        view.showTipNotification(ResManager.loadKDString("请至少选择一条数据", "FAFBaseDimOrMeasureSelect_2", "macc-faf-formplugin"));
        return;
      }
      // The list goes back as a JSON array string, and then the form closes.
      view.returnDataToParent(JSON.toJSONString(returnResult));
      view.close();
    }
  }


}
