/*
 * Edits a mapping relationship between source and target dimensions, whose detail rows live in a
 * child form shown inside the flex_mapping_setting container and found again through its page id
 * in the page cache. Before the child form is rebuilt, the current child rows, and on import the
 * Excel rows, are snapshotted as index-aligned source and target JSON arrays in the page cache;
 * the rebuild then opens the child form with initializeWithPageCache set to TRUE. On save, every
 * child row becomes one source JSON and one target JSON keyed by dimension number. Those rows are
 * checked for blank or repeated source combinations and written into this form's entry with a
 * CRC32 of the source JSON. The downloadable Excel template carries the scheme number and
 * dimension numbers in its first two rows, and an upload is checked against them before its data
 * rows are resolved to ids or enum values.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.macc.faf.dto.FAFMappingDimensionDTO;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.RelationShipMappingDimensionEnum;
import kd.macc.faf.helper.FAFDimensionHelper;
import kd.macc.faf.helper.FAFMappingRelationShipDataHelper;
import kd.macc.faf.util.CRC32CodeUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Bill plugin that also receives F7 selection on the two dimension fields and uploads from the
 * tbmain toolbar; it has only static fields, so everything carried between events goes through the
 * page cache.
 */
public class FAFMappingRelationshipConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, UploadListener {

    private static final Log logger = LogFactory.getLog(FAFMappingRelationshipConfigEdit.class);

    /**
     * Page cache key for the page id of the child form currently shown; shutHistorySubPage reads
     * it to close that form before another is opened, and getSubPageView uses it to find the live
     * one.
     */
    private static final String SUB_PAGE_ID = "subPageId";
    /**
     * Page cache key for a JSON array of per-row source JSON strings, written before the child
     * form is rebuilt from the cache (after an F7 selection and after an import).
     */
    public static final String HISTORY_SUB_PAGE_SOURCE_JSONS = "historySubPageSourceJsonList";
    /**
     * Same as the source key but for target JSON; element i of both arrays describes the same row.
     */
    public static final String HISTORY_SUB_PAGE_TARGET_JSONS = "historySubPageTargetJsonList";
    /**
     * ENTRY_ENTITY and SUB_PAGE_ENTRY_ENTITY are the same string but name entries in different
     * models: this form's model and the child form's model.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String SUB_PAGE_ENTRY_ENTITY = "entryentity";


    /**
     * Wires the two multi-select dimension fields to beforeF7Select, the downloadtemplate item to
     * itemClick, and uploads from tbmain to upload.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        MulBasedataEdit sourceDim = this.getControl("sourcedim");
        MulBasedataEdit targetDim = this.getControl("targetdim");

        // 绑定过滤事件
        sourceDim.addBeforeF7SelectListener(this);
        targetDim.addBeforeF7SelectListener(this);

        this.addClickListeners(new String[]{"sourcedim", "targetdim"});
        this.addItemClickListeners("downloadtemplate");
        Toolbar toolbar = this.getControl("tbmain");
        //绑定上传监听
        toolbar.addUploadListener(this);
    }

    /**
     * A positive anaSystemId custom parameter from the opener presets the analysis system on a new
     * record; null or non-positive values leave the field empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0) {
            this.getModel().setValue("anasystem", anaSystemId);
        }
    }

    /**
     * Locks the analysis system when the opener fixed it, builds the child form from stored data
     * (initializeWithPageCache FALSE), and for a saved record (pk above 0) that is referenced
     * disables the flex_base control.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Long anaSystemId = (Long) getView().getFormShowParameter().getCustomParam("anaSystemId");
        if (anaSystemId != null && anaSystemId > 0) {
            getView().setEnable(Boolean.FALSE, "anasystem");
        }
        initMappingRelationShipSubPage(Boolean.FALSE);

        // 如果目前映射规则被引用,基础资料控件禁用
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue > 0 && BaseDataRefrenceHelper.isRefrenced("pa_mappingrelationship", pkValue)) {
            getView().setEnable(Boolean.FALSE, "flex_base");
        }
    }

    /**
     * A change to either dimension field rebuilds the child form from the snapshot taken in
     * beforeF7Select, so rows already entered are carried over; with no child form loaded the
     * change is not handled further.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("sourcedim".equals(propertyName) || "targetdim".equals(propertyName)) {
            IDataModel subPageModel = getSubPageModel();
            if (subPageModel == null) {
                return;
            }
            if (validateSourceAndTargetDimension()) {
                initMappingRelationShipSubPage(Boolean.TRUE);
            } else {
                // 如果源或目标的维度被修改且与另一端重复,则回退该操作
                getModel().beginInit();
                // Restores the value from the first change-set entry; beginInit/endInit make this
                // an init-mode write instead of a new user edit, and updateView refreshes the
                // field on the client. Example: with source {1,2}, changing target from {3} to
                // {2,1} rolls target back to {3}.
                getModel().setValue(propertyName, e.getChangeSet()[0].getOldValue());
                getModel().endInit();
                getView().updateView(propertyName);
                getView().showTipNotification(ResManager.loadKDString("源维度与目标维度完全相同，请重新选择。", "FAFMappingRelationshipConfigEdit_17", "macc-faf-formplugin"));
            }
        } else if ("anasystem".equals(propertyName)) {
            // Dimensions already chosen were picked from the old system's list, since
            // beforeF7Select filters by the system on this form, so both selections are cleared.
            getModel().setValue("sourcedim", null);
            getModel().setValue("targetdim", null);
        }
    }


    /**
     * @Description: 源和目标维度整体性判断
     * @return: true 校验通过,源和目标维度不相同  false 源和目标维度相同
     */
    private boolean validateSourceAndTargetDimension() {
        List<FAFMappingDimensionDTO> sourceDimensionList = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimensionList = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);

        if (CollectionUtils.isEmpty(sourceDimensionList) || CollectionUtils.isEmpty(targetDimensionList)) {
            return true;
        }

        List<Long> sourceDimensionIds = sourceDimensionList.stream().map(FAFMappingDimensionDTO::getPkId).collect(Collectors.toList());
        List<Long> targetDimensionIds = targetDimensionList.stream().map(FAFMappingDimensionDTO::getPkId).collect(Collectors.toList());

        // Passes when either side is empty; fails only when both sides have the same size and
        // every target id is among the source ids. Example: source [1,2] with target [2,1] fails,
        // source [1,2] with target [1] passes.
        return sourceDimensionIds.size() != targetDimensionIds.size() || !sourceDimensionIds.containsAll(targetDimensionIds);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save is handled: a referenced record must keep its basic fields, the child form
        // must be loaded, and the child rows are rewritten into this form's entry before saving
        // proceeds; every failed check cancels the save.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("save".equals(operateKey)) {
            // 如果当前映射关系被引用,保存时检查与原数据对比不能修改基础信息
            if (isReferencedAndChangeBaseData()) {
                getView().showTipNotification("当前映射关系被引用，不能修改基本信息。");
                args.setCancel(true);
                return;
            }
            // Without a loaded child form there are no rows to write back, so the save is
            // cancelled with no message.
            IDataModel subPageModel = getSubPageModel();
            if (subPageModel == null) {
                args.setCancel(true);
                return;
            }
            IDataModel model = this.getModel();
            DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
            // An empty child entry clears this form's entry and cancels the save, so nothing is
            // written to the database.
            if (CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
                // 从子页面中回传的entry中是空数据
                this.getModel().deleteEntryData(ENTRY_ENTITY);
                args.setCancel(true);
                return;
            }
            // Both lists follow the child row order, one source and one target JSON per row.
            List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
            List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);
            List<String> sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            List<String> targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);

            // CRC32 of the UTF-8 bytes of each source JSON, stored per row next to the JSON text,
            // so equal source combinations give equal codes.
            List<Long> sourceDimCRC32List = sourceDimJsonList.stream()
                    .map(jsonStr -> CRC32CodeUtils.encode(jsonStr.getBytes(StandardCharsets.UTF_8)))
                    .collect(Collectors.toList());
            // 判断json维度数据中源是否为空或有重复
            boolean isValidated = validate(sourceDimJsonList, getEmptyDimJsonStr(sourceDimDTOs));

            if (isValidated) {
                // The parent entry is replaced only when every row passes; count is the child row
                // count, which is also the length of all three lists.
                PostBackMappingEntryFromSubAsJson(
                        sourceDimCRC32List,
                        sourceDimJsonList,
                        targetDimJsonList,
                        currentSubPageEntryEntity.size());
            } else {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // The parent page is refreshed through the analysis system form's helper only after a
        // successful save.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            FAFAnalysisSystemConfigEdit.refreshParentPageAfterSave(getView());
        }
    }


    /**
     * @Description: json形式的源维度组合是否为空或有重复
     * @return: true:表示json维度数据通过校验,源维度无重复  false:json维度数据未通过校验,源维度为空或有重复
     */
    private boolean validate(List<String> sourceDimJsonList, String emptySourceDimJsonStr) {
        // Scans rows in order and stops at the first problem: a blank source combination is
        // reported with its 1-based row, otherwise the first JSON seen twice is reported with its
        // first and last positions. Example: rows [X, Y, X] report rows 1 and 3; rows [X, blank]
        // report row 2.
        String repeatedJson = null;
        HashSet<String> set = new HashSet<>();
        for (String json : sourceDimJsonList) {
            // Plain string equality is enough because getEmptyDimJsonStr and
            // transferDimEntry2JsonList both fill a LinkedHashMap in dimDTOs order and serialize
            // it with the same JSON library.
            if (json.equals(emptySourceDimJsonStr)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("第%s条映射关系源维度不能为空,请修改后再进行保存", "FAFMappingRelationshipConfigEdit_0", "macc-faf-formplugin"), sourceDimJsonList.indexOf(json)+1));
                return false;
            }
            boolean succeed = set.add(json);
            if (!succeed) {
                repeatedJson = json;
                break;
            }
        }

        if (repeatedJson != null) {
            int first = sourceDimJsonList.indexOf(repeatedJson);
            int last = sourceDimJsonList.lastIndexOf(repeatedJson);
            getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s条和第%2$s条映射关系源维度重复,请修改后再进行保存", "FAFMappingRelationshipConfigEdit_1", "macc-faf-formplugin"), first + 1, last + 1));
            return false;
        }

        return true;
    }

    /**
     * Builds the JSON of a row whose every dimension is unset, in the key order used by
     * transferDimEntry2JsonList. Base data uses an empty string when the referenced entity's
     * primary key is a String and 0 otherwise, assistant data uses 0, and text or enum dimensions
     * use an empty string; unknown types are skipped. Example: a Long-keyed base data dimension A
     * and an enum dimension B give {"A":0,"B":""}.
     */
    private String getEmptyDimJsonStr(List<FAFMappingDimensionDTO> dimDTOs) {
        LinkedHashMap<String, Object> emptyDimJsonMap = new LinkedHashMap<>();
        for (FAFMappingDimensionDTO dimDTO : dimDTOs) {
            String number = dimDTO.getNumber();
            DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimDTO.getType());
            String entityId = dimDTO.getBaseDataSourceNumber();
            if (type == null) {
                continue;
            }
            switch (type) {
                case DATABASE:
                    // The primary key type comes from the metadata of the dimension's base data
                    // source entity.
                    Class<?> propertyType = EntityMetadataCache.getDataEntityType(entityId).getPrimaryKey().getPropertyType();
                    if (String.class.isAssignableFrom(propertyType)) {
                        emptyDimJsonMap.put(number, "");
                    } else {
                        emptyDimJsonMap.put(number, 0L);
                    }
                    break;
                case ASSISTANTDATA:
                    emptyDimJsonMap.put(number, 0L);
                    break;
                case OTHER:
                case DENUMS:
                    emptyDimJsonMap.put(number, "");
                    break;
                default:
                    throw new KDBizException("不支持的维度类型");
            }

        }
        return JSON.toJSONString(emptyDimJsonMap);
    }


    /**
     * @Description: 从子页面回传每行数据的维度组合json给父页面的entry
     */
    private void PostBackMappingEntryFromSubAsJson(
            List<Long> sourceDimCRC32List,
            List<String> sourceDimJsonList,
            List<String> targetDimJsonList,
            int count) {

        // Replaces this form's entry wholesale: old rows are deleted, count new rows are created,
        // and row i receives the CRC, source JSON and target JSON at index i, so each list must
        // hold at least count items.
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRY_ENTITY);

        // Rows are created and filled between beginInit and endInit, writing through setValueFast
        // on the entry's properties rather than setValue per field.
        model.beginInit();
        model.batchCreateNewEntryRow(ENTRY_ENTITY, count);

        DynamicObjectCollection dynamicObjects = model.getEntryEntity(ENTRY_ENTITY);
        DynamicProperty sourceDimCRC = dynamicObjects.getDynamicObjectType().getProperty("sourcedimcrc");
        DynamicProperty sourceDimJson = dynamicObjects.getDynamicObjectType().getProperty("sourcedimtext");
        DynamicProperty targetDimJson = dynamicObjects.getDynamicObjectType().getProperty("targetdimtext");
        for (int i = 0; i < count; i++) {
            DynamicObject entry = dynamicObjects.get(i);
            sourceDimCRC.setValueFast(entry, sourceDimCRC32List.get(i));
            sourceDimJson.setValueFast(entry, sourceDimJsonList.get(i));
            targetDimJson.setValueFast(entry, targetDimJsonList.get(i));
        }

        model.endInit();
    }


    /**
     * @Description: 将当前映射entry中的每行数据按照字段顺序重新转换为json形式
     */
    private List<String> transferDimEntry2JsonList(DynamicObjectCollection currentSubPageEntryEntity, List<FAFMappingDimensionDTO> dimDTOs) {
        // For each child row, fills a LinkedHashMap keyed by dimension number in dimDTOs order and
        // serializes it; base data and assistant data take the row's '<field>_id' value, text and
        // enum take the field as a string. Example: dimensions A (base data, field f1) and B
        // (enum, field f2) on a row with f1_id 101 and f2 "x" give {"A":101,"B":"x"}.
        int size = currentSubPageEntryEntity.size();
        List<String> dimJsonList = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            Map<String, Object> dimJsonMap = new LinkedHashMap<>();
            DynamicObject subPageEntryDynamicObject = currentSubPageEntryEntity.get(i);
            for (FAFMappingDimensionDTO dimensionDTO : dimDTOs) {
                String number = dimensionDTO.getNumber();
                String fieldNumber = dimensionDTO.getFieldNumber();
                DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimensionDTO.getType());
                switch (type) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        Object baseDataId = subPageEntryDynamicObject.get(fieldNumber + "_id");
                        dimJsonMap.put(number, baseDataId);
                        break;
                    case OTHER:
                    case DENUMS:
                        String textValue = subPageEntryDynamicObject.getString(fieldNumber);
                        dimJsonMap.put(number, textValue);
                        break;
                    default:
                        throw new KDBizException("不支持的维度类型");
                }
            }
            dimJsonList.add(JSON.toJSONString(dimJsonMap));
        }
        return dimJsonList;
    }


    /**
     * @Description: 获取子页面dataModel
     * @return: kd.bos.entity.datamodel.IDataModel
     */
    private IDataModel getSubPageModel() {
        // Null when no child form is shown; callers then either return early or cancel.
        IFormView view = getSubPageView();
        if (view == null) {
            return null;
        }
        return view.getModel();
    }

    /**
     * @Description: 获取子页面view
     * @return: null 尚未加载（子页面必须作为父页面上一个容器的子页面形式加载）
     */
    private IFormView getSubPageView() {
        // The id read here is the one stored by initMappingRelationShipSubPage.
        return getView().getView(getPageCache().get(SUB_PAGE_ID));
    }


    /**
     * @Description: 初始化子页面的视图（子页面为列表控件）
     */
    private void initMappingRelationShipSubPage(boolean initializeWithPageCache) {
        // Closes any earlier child form so only one is open, then opens pa_anasystemmappingsett
        // inside the flex_mapping_setting container. The flag tells the new form whether to load
        // rows from the page cache or from stored data.
        shutHistorySubPage();

        // 新的子页面
        FormShowParameter subFormShowParameter = new FormShowParameter();
        subFormShowParameter.setFormId("pa_anasystemmappingsett");
        subFormShowParameter.getOpenStyle().setTargetKey("flex_mapping_setting");
        subFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);

        // 是否通过pageCache初始化,在第一次打开表单时,此标志为false(表示从数据库初始化明细维度内容),否则为true(表示从pageCache初始化明细内容)
        if (initializeWithPageCache) {
            subFormShowParameter.setCustomParam("initializeWithPageCache", Boolean.TRUE);
        } else {
            subFormShowParameter.setCustomParam("initializeWithPageCache", Boolean.FALSE);
        }

        // The new page id is cached before showForm so the next event's getSubPageView finds this
        // instance.
        getPageCache().put(SUB_PAGE_ID, subFormShowParameter.getPageId());
        getView().showForm(subFormShowParameter);
    }


    /**
     * @Description: 关闭子页面
     */
    private void shutHistorySubPage() {
        // Uses the cached id of the last child form; after close(), sendFormAction sends that
        // view's pending actions, including the close, through this form.
        String subPageId = getPageCache().get(SUB_PAGE_ID);
        if (StringUtils.isNotBlank(subPageId)) {
            IFormView subView = getView().getView(subPageId);
            subView.close();
            getView().sendFormAction(subView);
        }
    }

    // 选择源或目标维度时按分析系统进行过滤
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Restricts both F7 lists to dimensions of the analysis system chosen on this form and
        // applies the dimensiontype filter below; the snapshot taken here is what the rebuild in
        // propertyChanged loads.
        MulBasedataProp prop = (MulBasedataProp) beforeF7SelectEvent.getProperty();
        String entityId = prop.getName();
        if ("sourcedim".equals(entityId) || "targetdim".equals(entityId)) {
            QFilter systemFilter = new QFilter("system", "=", this.getModel().getValue("anasystem_id"));
            // 不选择日期维
            QFilter nonDateDimension = new QFilter("dimensiontype", "!=", "5");
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(systemFilter.and(nonDateDimension));

            // 点击源和目标条件时保存下来此时的子页面内容（key-value）
            saveSubPageEntryInPageCache();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the template button is handled here; uploads from the same toolbar arrive through
        // upload.
        if ("downloadtemplate".equals(itemKey)) {
            downLoadTemplate();
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // Only the first URL is read; its extension, taken from the last dot, selects HSSF for
        // .xls and XSSF for .xlsx, and any other extension leaves workbook null and raises the
        // format error.
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String) urls[0];
            FileService service = FileServiceFactory.getAttachmentFileService();
            Workbook workbook = null;
            try {
                InputStream is = service.getInputStream(url);

                // A URL with no dot makes substring throw inside the try, which is then reported
                // as an import failure with that exception's message.
                String extStr = url.substring(url.lastIndexOf("."));
                if (".xls".equals(extStr)) {
                    workbook = new HSSFWorkbook(is);
                } else if (".xlsx".equals(extStr)) {
                    workbook = new XSSFWorkbook(is);
                }
            } catch (Exception e) {
                throw new KDBizException(String.format(ResManager.loadKDString("映射规则导入Excel数据失败 :%s",
                        "FAFMappingRelationshipConfigEdit_2",
                        "macc-faf-formplugin"), e.getMessage()));
            }
            if (workbook == null) {
                throw new KDBizException(ResManager.loadKDString("文件格式错误,必须为xls或xlsx文件",
                        "FAFMappingRelationshipConfigEdit_3",
                        "macc-faf-formplugin"));
            }
            // 解析excel
            try {
                appendExcelRowToMappingEntry(workbook);
            } catch (Exception e) {
                // Exceptions without a message are replaced by the download-the-latest-template
                // hint; messages from the template checks pass through unchanged.
                throw new KDBizException(StringUtils.isBlank(e.getMessage()) ?
                        ResManager.loadKDString("导入Excel文件错误,请从对应的映射规则方案下载最新模板",
                                "FAFMappingRelationshipConfigEdit_4",
                                "macc-faf-formplugin") :
                        e.getMessage());
            }
            // The import only changed the page cache, so the child form is rebuilt from it to show
            // existing and imported rows together.
            initMappingRelationShipSubPage(Boolean.TRUE);
        }

    }

    /**
     * @Description: 解析excel将数据转换为映射关系实体行
     */
    private void appendExcelRowToMappingEntry(Workbook wb) {
        // A loaded child form is required because its current rows are merged with the imported
        // ones; an empty result leaves the page cache unchanged.
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            throw new KDBizException(ResManager.loadKDString("映射方案列表加载失败,请重新打开页面",
                    "FAFMappingRelationshipConfigEdit_5",
                    "macc-faf-formplugin"));
        }

        // 源维度与目标维度拼接,每个元素为所有行在该维度下的value
        // 如：[[1,1,2,2],[a,-,c,d]]
        List<List<Object>> entryDataList = validateAndTransformRowData(wb);
        if (!CollectionUtils.isEmpty(entryDataList)) {
            saveSubPageEntryWithImportDataInPageCache(entryDataList);
        }
    }


    /**
     * @Description: 校验并将每行数据按照列转换为平行列表
     * @return: 返回一个List<List<Object>>, 形如[[1,1,2,2],[a,-,c,d]]
     */
    private List<List<Object>> validateAndTransformRowData(Workbook wb) {
        // Reads the first sheet as a template: row 0 must name this scheme, row 1 must list every
        // dimension number in source-then-target order, row 2 holds display names, and rows from 3
        // on are data. Cells are gathered column by column, then each column is resolved by its
        // dimension type into one list with one value per data row.
        List<FAFMappingDimensionDTO> allDimensionDTOs = getAllDimensionDTOs();
        List<List<String>> rowDataList = new ArrayList<>(allDimensionDTOs.size());
        for (int i = 0; i < allDimensionDTOs.size(); i++) {
            rowDataList.add(new ArrayList<>());
        }

        Sheet firstSheet = wb.getSheetAt(0);
        int rowNumber = firstSheet.getPhysicalNumberOfRows();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The physical count includes the three header rows, so 1003 rows (1000 data rows) is the
        // largest accepted sheet and 1004 is rejected.
        if (rowNumber >= 1004) {
            throw new KDBizException(ResManager.loadKDString("单次上传最大数量不能超过1000条",
                    "FAFMappingRelationshipConfigEdit_6",
                    "macc-faf-formplugin"));
        }
        // Rows are read by index up to the physical count, so a missing row inside that range
        // aborts the import with its 1-based number.
        for (int i = 0; i < rowNumber; i++) {
            Row row = firstSheet.getRow(i);
            if (row == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("上传Excel文件第%s行数据不能为空数据",
                        "FAFMappingRelationshipConfigEdit_7",
                        "macc-faf-formplugin"),
                        i + 1));
            }
            if (i == 0) {
                // 规则模板标识
                String entityNumberStr = row.getCell(0).getStringCellValue();
                // Expects the 'label:number' text written by buildTemplateWorkBook: the cell must
                // split on ':' into exactly two parts, and the second must equal this form's
                // number.
                String[] split = entityNumberStr.split(":");
                if (split.length != 2 || !split[1].equals(this.getModel().getValue("number"))) {
                    throw new KDBizException(ResManager.loadKDString("导入规则模板标识与方案实体不一致,请从映射规则方案下载最新模板",
                            "FAFMappingRelationshipConfigEdit_8",
                            "macc-faf-formplugin"));
                }
            }

            if (i == 1) {
                // 导入的模板必须与实体中的方案一致
                if (allDimensionDTOs.size() != row.getPhysicalNumberOfCells()) {
                    throw new KDBizException(ResManager.loadKDString("导入规则模板源或目标维度与方案实体不一致,请从映射规则方案下载最新模板",
                            "FAFMappingRelationshipConfigEdit_9",
                            "macc-faf-formplugin"));
                }
                for (int j = 0; j < allDimensionDTOs.size(); j++) {
                    if (!allDimensionDTOs.get(j).getNumber().equals(row.getCell(j).getStringCellValue())) {
                        throw new KDBizException(ResManager.loadKDString("导入规则模板源或目标维度与方案实体不一致,请从映射规则方案下载最新模板",
                                "FAFMappingRelationshipConfigEdit_9",
                                "macc-faf-formplugin"));
                    }
                }
            }


            /*
            第0及第1行为标识,不作为数据读取
            第2行的number和name也不读
             */
            if (i >= 3) {
                for (int j = 0; j < allDimensionDTOs.size(); j++) {
                    List<String> columnData = rowDataList.get(j);
                    Cell cell = row.getCell(j);
                    // A missing cell stays an empty string so every column keeps one entry per
                    // data row and the columns stay aligned.
                    String cellStrValue = "";
                    if (cell != null) {
                        int cellTypeCode = cell.getCellType().getCode();
                        // The branches handle string, boolean, numeric and blank cells; any other
                        // cell type aborts with the type name and 1-based row and column.
                        switch (cellTypeCode) {
                            case 1:
                                cellStrValue = cell.getStringCellValue();
                                break;
                            case 4:
                                cellStrValue = String.valueOf(cell.getBooleanCellValue());
                                break;
                            case 0:
                                if (DateUtil.isCellDateFormatted(cell)) {
                                    // Date-formatted numeric cells become yyyy-MM-dd text.
                                    cellStrValue = simpleDateFormat.format(cell.getDateCellValue());
                                } else {
                                    // Plain numbers drop trailing zeros without exponent notation:
                                    // 12.0 becomes "12", 1.50 becomes "1.5", 1000.0 becomes
                                    // "1000".
                                    cellStrValue = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
                                }
                                break;
                            case 3:
                                cellStrValue = "";
                                break;
                            default:
                                throw new KDBizException(
                                        String.format(ResManager.loadKDString("不支持的数据类型 : %1$s--- 第%2$s行,第%3$s列",
                                                "FAFMappingRelationshipConfigEdit_10",
                                                "macc-faf-formplugin"),
                                                cell.getCellType().name(), i + 1, j + 1));
                        }
                    }
                    columnData.add(cellStrValue);
                }
            }
        }

        // Output lists follow the header order, source columns first, which
        // saveSubPageEntryWithImportDataInPageCache relies on when it splits source from target.
        List<List<Object>> entryDataList = new ArrayList<>();
        for (int i = 0; i < rowDataList.size(); i++) {
            List<String> columnData = rowDataList.get(i);
            FAFMappingDimensionDTO dimensionDTO = allDimensionDTOs.get(i);
            DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(dimensionDTO.getType());
            if (typeEnum == null) {
                continue;
            }
            switch (typeEnum) {
                case DATABASE: {
                    // One query per column fetches all codes at once, narrowed by the type filter
                    // built from the dimension's pa_dimension record.
                    QFilter numberFilter = new QFilter("number", "in", columnData);
                    QFilter typeFilter = FAFDimensionHelper.getDimensionTypeQFilter(BusinessDataServiceHelper.loadSingleFromCache(dimensionDTO.getPkId(), "pa_dimension"));
                    Map<String, Object> numberPkMap;
                    try {
                        numberPkMap = BusinessDataServiceHelper.loadFromCache(
                                        dimensionDTO.getBaseDataSourceNumber(),
                                        "id,number",
                                        new QFilter[]{numberFilter, typeFilter})
                                .values()
                                .stream()
                                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));
                    } catch (IllegalStateException e) {
                        // toMap遇到重复编码时抛出异常,此处定位具体重复的数据
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>();
                        // The same query is run again and scanned in order; the first code seen
                        // twice is named in the message, and the name stays empty if this second
                        // read finds no repeat.
                        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(
                                dimensionDTO.getBaseDataSourceNumber(),
                                "id,number",
                                new QFilter[]{numberFilter, typeFilter}).values();
                        for (DynamicObject value : values) {
                            String number = value.getString("number");
                            if (numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        logger.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 基础资料:" + e);
                        throw new KDBizException(
                                String.format(
                                        ResManager.loadKDString("维度[%1$s]中编码[%2$s]不能确定数据的唯一性",
                                                "FAFMappingRelationshipConfigEdit_11",
                                                "macc-faf-formplugin"),
                                        dimensionDTO.getName(), duplicateNumber));
                    }
                    // Codes not found map to 0, so unknown or blank codes become an empty id
                    // instead of an error; the list keeps the data row order and length.
                    List<Object> entryData = columnData.stream().map(data -> numberPkMap.getOrDefault(data, 0)).collect(Collectors.toList());
                    entryDataList.add(entryData);
                    break;
                }
                case ASSISTANTDATA: {
                    QFilter numberFilter = new QFilter("number", "in", columnData);
                    // Assistant data entries are limited to the group given by the dimension's
                    // assistant data type id.
                    QFilter groupFilter = new QFilter("group", "=", dimensionDTO.getAssistantDataTypeId());
                    Map<String, Object> numberPkMap;
                    try {
                        numberPkMap = BusinessDataServiceHelper.loadFromCache(
                                        "bos_assistantdata_detail",
                                        "id,number",
                                        new QFilter[]{numberFilter, groupFilter})
                                .values()
                                .stream()
                                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("id")));
                    } catch (IllegalStateException e) {
                        String duplicateNumber = "";
                        List<String> numberList = new ArrayList<>();
                        // Same duplicate search as for base data, against bos_assistantdata_detail
                        // with the group filter.
                        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache(
                                "bos_assistantdata_detail",
                                "id,number",
                                new QFilter[]{numberFilter, groupFilter})
                                .values();
                        for (DynamicObject value : values) {
                            String number = value.getString("number");
                            if (numberList.contains(number)) {
                                duplicateNumber = number;
                                break;
                            }
                            numberList.add(number);
                        }
                        logger.error("PAMappingRelationshipConfigEdit#validateAndTransformRowData 辅助资料:" + e);
                        throw new KDBizException(
                                String.format(
                                        ResManager.loadKDString("维度[%1$s]中编码[%2$s]不能确定数据的唯一性",
                                                "FAFMappingRelationshipConfigEdit_11",
                                                "macc-faf-formplugin"),
                                        dimensionDTO.getName(), duplicateNumber));
                    }
                    List<Object> entryData = columnData.stream().map(data -> numberPkMap.getOrDefault(data, 0)).collect(Collectors.toList());
                    entryDataList.add(entryData);
                    break;
                }
                case OTHER: {
                    // Text dimensions keep the cell text as read.
                    entryDataList.add(new ArrayList<>(columnData));
                    break;
                }
                case DENUMS: {
                    // An enum value must be a key of the dimension's enum map; any other value is
                    // blanked.
                    List<Object> columnDataInEnumSet = columnData.stream().map(enumKey -> {
                        if (!dimensionDTO.getEnumMap().containsKey(enumKey)) {
                            enumKey = "";
                        }
                        return enumKey;
                    }).collect(Collectors.toList());
                    entryDataList.add(columnDataInEnumSet);
                    break;
                }
                default:
                    throw new KDBizException("不支持的维度类型");
            }

        }

        return entryDataList;
    }


    /**
     * @Description: 下载导入的模板（xlsx）
     */
    private void downLoadTemplate() {
        // Writes the template to a temp file, reopens it to stream into the temp file cache under
        // a localized file name, and sends the returned URL to the browser. Any failure becomes a
        // KDBizException carrying the original message, and the finally block closes whichever
        // streams were opened.
        OutputStream fos = null;
        FileInputStream fis = null;
        try {
            SXSSFWorkbook workbook = buildTemplateWorkBook();
            // A random UUID name gives each request its own temp file.
            File temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
            fos = new FileOutputStream(temp);
            workbook.write(fos);

            fis = new FileInputStream(temp);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(
                    ResManager.loadKDString("映射规则模板Excel.xlsx", "FAFMappingRelationshipConfigEdit_12", "macc-faf-formplugin"),
                    fis,
                    60);
            fis.close();
            getView().download(url);
        } catch (Exception e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }


    /**
     * @Description: 保存子页面现在的entry数据到pageCache中，起到缓存作用
     */
    private void saveSubPageEntryInPageCache() {
        // Snapshots the child rows as source and target JSON arrays under the two history keys.
        // With no child form loaded nothing changes; with no child rows this form's entry is
        // cleared and the history keys keep their earlier contents.
        IDataModel model = this.getModel();
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }

        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
            // 从子页面中回传的entry中是空数据
            this.getModel().deleteEntryData(ENTRY_ENTITY);
            return;
        }
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);
        List<String> sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
        List<String> targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
        // 保存在pageCache中
        getPageCache().put(HISTORY_SUB_PAGE_SOURCE_JSONS, JSON.toJSONString(sourceDimJsonList));
        getPageCache().put(HISTORY_SUB_PAGE_TARGET_JSONS, JSON.toJSONString(targetDimJsonList));
    }

    /**
     * @Description: 将子页面现在的entry数据与导入数据一起保存到pageCache中
     */
    private void saveSubPageEntryWithImportDataInPageCache(List<List<Object>> entryDataList) {
        // Caches the current child rows, trimmed of trailing blank rows, followed by one row per
        // imported data row. Example: 3 current rows with the last one blank, plus 2 imported
        // rows, cache 4 rows.
        IDataModel model = this.getModel();
        IDataModel subPageModel = getSubPageModel();
        if (subPageModel == null || !subPageModel.isDataLoaded()) {
            return;
        }
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(model, RelationShipMappingDimensionEnum.TARGET);

        // Starting empty means a child form with no rows caches only the imported rows.
        List<String> sourceDimJsonList = new ArrayList<>(100);
        List<String> targetDimJsonList = new ArrayList<>(100);


        DynamicObjectCollection currentSubPageEntryEntity = subPageModel.getEntryEntity(SUB_PAGE_ENTRY_ENTITY);
        if (!CollectionUtils.isEmpty(currentSubPageEntryEntity)) {
            sourceDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, sourceDimDTOs);
            targetDimJsonList = transferDimEntry2JsonList(currentSubPageEntryEntity, targetDimDTOs);
        }

        filterEmptyDataInLast(sourceDimJsonList, targetDimJsonList, sourceDimDTOs, targetDimDTOs);


        // Every column list built on import holds one entry per data row, so the first gives the
        // imported row count; zero data rows add nothing.
        int rowNumber = entryDataList.get(0).size();
        for (int i = 0; i < rowNumber; i++) {
            Map<String, Object> sourceDimJsonMap = new LinkedHashMap<>(sourceDimDTOs.size());
            Map<String, Object> targetDimJsonMap = new LinkedHashMap<>(targetDimDTOs.size());

            for (int j = 0; j < sourceDimDTOs.size(); j++) {
                FAFMappingDimensionDTO dimensionDTO = sourceDimDTOs.get(j);
                String number = dimensionDTO.getNumber();
                // Import column j is source dimension j.
                Object data = entryDataList.get(j).get(i);
                sourceDimJsonMap.put(number, data);
            }
            sourceDimJsonList.add(JSON.toJSONString(sourceDimJsonMap));

            for (int j = 0; j < targetDimDTOs.size(); j++) {
                FAFMappingDimensionDTO dimensionDTO = targetDimDTOs.get(j);
                String number = dimensionDTO.getNumber();
                // 获取targetDimension的value
                Object data = entryDataList.get(j + sourceDimDTOs.size()).get(i);
                targetDimJsonMap.put(number, data);
            }
            targetDimJsonList.add(JSON.toJSONString(targetDimJsonMap));
        }


        getPageCache().put(HISTORY_SUB_PAGE_SOURCE_JSONS, JSON.toJSONString(sourceDimJsonList));
        getPageCache().put(HISTORY_SUB_PAGE_TARGET_JSONS, JSON.toJSONString(targetDimJsonList));
    }

    /**
     * @Description: 将JsonList最后的空数据去掉
     */
    private void filterEmptyDataInLast(
            List<String> sourceDimJsonList,
            List<String> targetDimJsonList,
            List<FAFMappingDimensionDTO> sourceDimDTOs,
            List<FAFMappingDimensionDTO> targetDimDTOs) {
        // Walks both lists from the end and removes a row only while its source and target JSON
        // both equal their blank forms; the first non-blank row stops the walk, so blank rows in
        // the middle stay. Example: [A, blank, B, blank, blank] becomes [A, blank, B]. Both lists
        // must be the same length.
        String emptySourceDimJsonStr = getEmptyDimJsonStr(sourceDimDTOs);
        String emptyTargetDimJsonStr = getEmptyDimJsonStr(targetDimDTOs);

        for (int i = sourceDimJsonList.size() - 1; i >= 0; i--) {
            String sourceDimJsonOfIndex = sourceDimJsonList.get(i);
            String targetDimJsonOfIndex = targetDimJsonList.get(i);
            if (sourceDimJsonOfIndex.equals(emptySourceDimJsonStr) && targetDimJsonOfIndex.equals(emptyTargetDimJsonStr)) {
                sourceDimJsonList.remove(i);
                targetDimJsonList.remove(i);
            } else {
                break;
            }
        }
    }


    /**
     * @Description: 构建模板workbook
     */
    private SXSSFWorkbook buildTemplateWorkBook() {
        // Lays out the three header rows that validateAndTransformRowData checks: row 0 holds the
        // scheme label with this form's number in a grey cell and a red instruction cell, row 1
        // the dimension numbers and row 2 their names, both grey and in getAllDimensionDTOs order.
        SXSSFWorkbook workbook = new SXSSFWorkbook();
        SXSSFSheet sheet1 = workbook.createSheet("sheet1");
        SXSSFRow mappingNumberRow = getRow(sheet1, 0);
        SXSSFRow dimensionNumberRow = getRow(sheet1, 1);
        SXSSFRow dimensionNameRow = getRow(sheet1, 2);
        createCell(workbook, mappingNumberRow, 0, getCellStyle(workbook, false, true)).setCellValue(
                String.format(ResManager.loadKDString("映射方案:%s",
                        "FAFMappingRelationshipConfigEdit_13",
                        "macc-faf-formplugin"),
                        getModel().getValue("number")));

        createCell(workbook, mappingNumberRow, 1, getCellStyle(workbook, true, false)).setCellValue(ResManager.loadKDString(
                "基础资料和辅助资料类型的维度，请填写对应数据的编码；枚举类型的维度，请填写对应的枚举值。",
                "FAFMappingRelationshipConfigEdit_14",
                "macc-faf-formplugin"
        ));
        List<FAFMappingDimensionDTO> dimDTOs = getAllDimensionDTOs();
        for (int i = 0; i < dimDTOs.size(); i++) {
            FAFMappingDimensionDTO dimensionDTO = dimDTOs.get(i);
            String number = dimensionDTO.getNumber();
            String name = dimensionDTO.getName();
            String fieldNumber = dimensionDTO.getFieldNumber();
            createCell(workbook, dimensionNumberRow, i, getCellStyle(workbook, false, true)).setCellValue(number);
            // The suffix is chosen by whether the dimension's field number starts with "source";
            // any other field number gets the target suffix.
            createCell(workbook, dimensionNameRow, i, getCellStyle(workbook, false, true))
                    .setCellValue(name + (fieldNumber.startsWith("source") ?
                            ResManager.loadKDString("(源)",
                                    "FAFMappingRelationshipConfigEdit_15",
                                    "macc-faf-formplugin") :
                            ResManager.loadKDString("(目标)",
                                    "FAFMappingRelationshipConfigEdit_16",
                                    "macc-faf-formplugin")));
        }

        return workbook;
    }


    /**
     * @Description: 获取所有的维度DTO
     */
    private List<FAFMappingDimensionDTO> getAllDimensionDTOs() {
        // Source dimensions come first, then target; template columns, the header check and the
        // column split on import all depend on this order.
        List<FAFMappingDimensionDTO> sourceDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.SOURCE);
        List<FAFMappingDimensionDTO> targetDimDTOs = FAFMappingRelationShipDataHelper.getDimensionList(this.getModel(), RelationShipMappingDimensionEnum.TARGET);
        List<FAFMappingDimensionDTO> dimDTOs = new ArrayList<>();
        dimDTOs.addAll(sourceDimDTOs);
        dimDTOs.addAll(targetDimDTOs);
        return dimDTOs;
    }

    /**
     * 有则返回行，无则新增
     *
     * @param sheet
     * @param r
     * @return
     */
    public static SXSSFRow getRow (SXSSFSheet sheet, int r) {
        SXSSFRow row = sheet.getRow(r);
        if (row == null) {
            row = sheet.createRow(r);
        }
        return row;
    }

    private SXSSFCell createCell(SXSSFWorkbook wb, SXSSFRow row, int column, CellStyle style) {
        // Returns the new cell so callers can chain setCellValue.
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 新增单元格样式
     *
     * @param workbook
     * @param isHighLight 是否高亮
     * @param isDefaultCell 单元格是否默认填充色
     * @return
     */
    private CellStyle getCellStyle(Workbook workbook, boolean isHighLight, boolean isDefaultCell) {
        // Every call adds a new style to the workbook. Highlighted styles get a red font and the
        // "@" text format so typed values stay text; default cells get a solid 25% grey fill; both
        // flags can be combined.
        CellStyle cs = workbook.createCellStyle();
        cs.setAlignment(getAlignment("default"));
        if (isHighLight) {
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());// 字体颜色
            cs.setFont(font);
            cs.setDataFormat(workbook.createDataFormat().getFormat("@"));
        }
        if(isDefaultCell) {
            cs.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
            cs.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        return cs;
    }

    /**
     * 获取对齐方式
     *
     * @param align
     * @return
     */
    private HorizontalAlignment getAlignment(String align) {
        try {
            // A name that is not a HorizontalAlignment constant after upper-casing falls back to
            // GENERAL.
            return HorizontalAlignment.valueOf(align.toUpperCase());
        } catch (Throwable e) {
            return HorizontalAlignment.GENERAL;
        }
    }


    /**
     * @Description: 如果当前映射关系已被引用,与原数据对比,如果编码、分析系统或代表源与目标的多选基础资料字段不同,返回true
     */
    private boolean isReferencedAndChangeBaseData() {
        // A zero id marks a record not yet saved, which nothing can reference. For a referenced
        // record the stored version is reloaded and a change is reported when the number, the
        // analysis system id or either dimension id list differs; the name is loaded but not
        // compared.
        Long pkId = (Long) this.getModel().getValue("id");
        if (pkId == 0) {
            return false;
        }
        boolean isReferenced = BaseDataRefrenceHelper.isRefrenced("pa_mappingrelationship", pkId);
        if (isReferenced) {
            DynamicObject currentMapping = BusinessDataServiceHelper.loadSingle(
                    "pa_mappingrelationship",
                    "number,name,anasystem,sourcedim,targetdim",
                    new QFilter("id", "=", pkId).toArray());
            // 编码不能修改
            boolean isNumberChanged = !this.getModel().getValue("number").equals(currentMapping.getString("number"));
            if (isNumberChanged) {
                return true;
            }

            boolean isAnaSystemChanged = (Long) this.getModel().getValue("anasystem_id") != currentMapping.getLong("anasystem_id");
            if (isAnaSystemChanged) {
                return true;
            }

            // 源与目标的维度不能修改
            for (String dimNumber : new String[]{"sourcedim", "targetdim"}) {
                // Each multi-select row keeps the chosen dimension in fbasedataid; a list counts
                // as changed when sizes differ or a stored id is missing from the model, e.g.
                // stored [1,2] against model [2,3].
                List<Long> sourceDimInModel = ((DynamicObjectCollection) this.getModel().getValue(dimNumber))
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                List<Long> sourceDimInDataSet = currentMapping.getDynamicObjectCollection(dimNumber)
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toList());
                // 删除或新增多选基础资料字段
                boolean isSourceDimChanged = sourceDimInModel.size() != sourceDimInDataSet.size() ||
                        !sourceDimInModel.containsAll(sourceDimInDataSet);
                if (isSourceDimChanged) {
                    return true;
                }
            }
        }

        return false;
    }
}
