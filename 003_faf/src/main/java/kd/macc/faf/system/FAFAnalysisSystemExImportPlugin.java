/*
 * Adds import and export of whole analysis systems to the analysis system list. An upload on the
 * "toolbarap" toolbar first checks a permission item, then parses the first uploaded file with
 * AnalysisSystemImportParser, saves it and reports the result. After each upload the "billlistap"
 * list refreshes. The "sysexport" operation is always cancelled: for a single selected row the
 * plugin builds the export text itself and offers it as a download from the temporary file cache.
 */
package kd.macc.faf.system;

import java.nio.charset.StandardCharsets;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.faf.export.sys.AnalysisSystemExportBuilder;
import kd.macc.faf.export.sys.AnalysisSystemImportParser;

public class FAFAnalysisSystemExImportPlugin extends AbstractListPlugin implements UploadListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = (Toolbar)this.getControl("toolbarap");
        // Registering on the toolbar makes the platform call upload and afterUpload on this
        // plugin.
        toolbar.addUploadListener(this);
    }

    @Override
    public void upload(UploadEvent evt) {
        if(!checkPermission()){
            // Without the permission the upload is cancelled and nothing is parsed.
            evt.setCancel(true);
            this.getView().showErrorNotification("无“分析体系”的“体系导入”权限，请联系管理员。");
        }else {
            Object[] urls = evt.getUrls();
            // Only the first uploaded URL is imported; any others are ignored.
            String url = (String) urls[0];
            OperationResult save = new AnalysisSystemImportParser(url).executeSave();
            if (save.isSuccess()) {
                this.getView().showSuccessNotification("导入成功");
            } else {
                // The failure text joins the overall message with every error and validation
                // entry.
                this.getView().showErrorNotification(save.getMessage() + save.getAllErrorOrValidateInfo().toString());
            }

        }
    }

    private boolean checkPermission(){
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String appPk = AppMetadataCache.getAppInfo(appId).getId();
        // Checks the current user against the "pa_anasystemsetting" entity in the app of the
        // current form, for the given permission item id.
        return PermissionServiceHelper.checkPermission(currUserId,appPk, "pa_anasystemsetting","35OKY=COJ19Y");
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // The refresh runs whether the import succeeded or not.
        BillList billlist = (BillList)this.getControl("billlistap");
        billlist.refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        final FormOperate operate = (FormOperate) args.getSource();
        if ("sysexport".equals(operate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();

            // 选择多条时提示
            if(selectedRows.size() != 1){
                this.getView().showTipNotification("不支持批量导出，请重新选择数据");
            }
            else {
                this.exportSysDynamicObjectFile(args.getListSelectedData().get(0).getPrimaryKeyValue());
            }
            // Cancelling in both branches means the platform operation itself never runs, since
            // the export is handled entirely here.
            args.setCancel(true);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 导出体系
     * */
    private void exportSysDynamicObjectFile(Object primaryKeyValue){
        try {
            AnalysisSystemExportBuilder exportBuilder = new AnalysisSystemExportBuilder(primaryKeyValue);
            // The built text is stored as UTF-8 bytes under the builder's file name, with a cache
            // timeout of 60, and its full URL is sent to the client for download.
            String expfileFullUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsFullUrl(exportBuilder.getExportFileName(), exportBuilder.build().getBytes(StandardCharsets.UTF_8),
                            60);
            this.getView().download(expfileFullUrl);
        }
        catch (Exception e){
            // Any failure while building or caching is rethrown as a business exception with the
            // code "faf_export_sys_01" and the original message.
            throw new KDBizException(e, new ErrorCode("faf_export_sys_01",e.getMessage()));
        }
    }
}
