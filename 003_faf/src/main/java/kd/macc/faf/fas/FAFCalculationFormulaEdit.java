/*
 * Plugin for a modal formula editor that builds a calculation expression from operator buttons and
 * clicks on index rows, keeping the text in "text_formula". The parent opens it through jumpMe,
 * which passes the current formula, description, system id, creating org and an "isRefrenced" flag
 * as custom parameters. FAFFormulaEditHelper does the real work: it fills the panels, appends
 * tokens, translates and validates the formula into "is_valid" and "text_formulatranslation", and
 * builds the result. Confirming returns a result object only when the formula is non-blank and
 * valid. Closing with unsaved formula changes asks first, and the page-cache flag "closeable" is
 * shared by the confirm, callback and close handlers so an approved close is not asked about
 * again.
 */
package kd.macc.faf.fas;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.helper.FAFFormulaEditHelper;

public class FAFCalculationFormulaEdit extends AbstractFormPlugin implements SearchEnterListener , RowClickEventListener {
    private static final Log logger = LogFactory.getLog(FAFCalculationFormulaEdit.class);

    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        EntryGrid entryGrid = this.getControl("indexentry");
        entryGrid.addRowClickListener(this);
        this.addClickListeners(new String[]{"button_leftbracket", "button_rightbracket", "button_add", "button_minus", "button_multiply", "button_division", "button_clear", "button_cancel"});
    }

    /**
     * The dimension entry is loaded in its own try block so a business error there only shows a
     * notification and the other panels stay filled.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FAFFormulaEditHelper.initFormulaPanel(this.getView());
        FAFFormulaEditHelper.initIndexEntry(this.getView(), (String)null);
        try {
            FAFFormulaEditHelper.initDimensionEntry(this.getView());
        } catch (KDBizException ex) {
            logger.error(ex.getMessage());
            this.getView().showErrorNotification(ex.getMessage());
        }

    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FAFFormulaEditHelper.setVisibleAndEnableByStatus(this.getView());
    }

    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IFormView parentView = this.getView().getParentView();
        // Clicking an index row adds its "indexnumber" to the formula only when the editor has a
        // parent view and was not opened with isRefrenced equal to "true"; any other value, null
        // included, allows editing.
        if (parentView != null && !"true".equals(this.getView().getFormShowParameter().getCustomParam("isRefrenced"))) {
            int row = evt.getRow();
            DynamicObjectCollection indexEntry = this.getModel().getEntryEntity("indexentry");
            FAFFormulaEditHelper.buildFormulaExpressionByClick(this.getView(), "indexentry", ((DynamicObject)indexEntry.get(row)).getString("indexnumber"));
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Keys in the operator map are checked first, so such a key always takes the append path;
        // the map value is the token that gets appended.
        if (FAFFormulaEditHelper.OPERATION_NUMBER_NAME.containsKey(key)) {
            FAFFormulaEditHelper.buildFormulaExpressionByClick(this.getView(), key, FAFFormulaEditHelper.OPERATION_NUMBER_NAME.get(key));
        } else if ("button_cancel".equals(key)) {
            try {
                // Any failure while deleting the last token is rethrown as a business exception,
                // using the cause's message when there is one.
                FAFFormulaEditHelper.backSpace(this.getView(), key);
            } catch (Exception exception) {
                throw new KDBizException(exception.getCause() != null ? exception.getCause().getMessage() : exception.getMessage());
            }
        } else if ("button_clear".equals(key)) {
            this.getModel().setValue("text_formula", "");
        }

    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // A blank formula only shows a notification and returns; no result is sent back and
            // the dialog stays open.
            if (StringUtils.isBlank(this.getModel().getValue("text_formula"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("表达式不能为空", "FAFCalculationFormulaEdit_0", "macc-faf-formplugin", new Object[0]));
                return;
            }

            // "is_valid" is kept up to date by the text_formula change handler below; when it is
            // false, the translation field's text is shown as the error.
            boolean isValid = (Boolean)this.getModel().getValue("is_valid");
            if (!isValid) {
                String formulaTranslation = (String)this.getModel().getValue("text_formulatranslation");
                this.getView().showErrorNotification(formulaTranslation);
                return;
            }

            this.getView().returnDataToParent(FAFFormulaEditHelper.buildFormulaResultDTO(this.getModel()));
            // Set before close() so beforeClosed lets this close go through without asking about
            // unsaved changes.
            this.getPageCache().put("closeable", "true");
            this.getView().close();
        } else if ("close".equals(operateKey) && FAFFormulaEditHelper.formulaIsChanged(this.getView())) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("检测到您有更改表达式，是否不保存直接退出？%s若不保存，将丢失这些更改。", "FAFCalculationFormulaEdit_1", "macc-faf-formplugin", new Object[0]), "\n"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_save_formula", this));
            args.setCancel(true);
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String result = messageBoxClosedEvent.getResultValue();
        // Only Yes closes the dialog, after marking it closeable; No or any other result leaves
        // the editor open with the edits kept.
        if ("cancel_save_formula".equals(callBackId) && MessageBoxResult.Yes.name().equals(result)) {
            this.getPageCache().put("closeable", "true");
            this.getView().close();
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Every edit of the formula is translated and checked again; the dimension entry is
        // rebuilt only when the new formula is valid, so an invalid one leaves the last good
        // dimensions in place.
        if ("text_formula".equals(key)) {
            FAFFormulaEditHelper.translateCurrentFormulaExpression(this.getView());
            boolean formulaIsValid = (Boolean)this.getModel().getValue("is_valid");
            if (formulaIsValid) {
                FAFFormulaEditHelper.initDimensionEntry(this.getView());
            }
        }

    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String closeable = (String)this.getPageCache().get("closeable");
        // Skips the prompt once "closeable" is "true"; otherwise a changed formula cancels the
        // close and asks. The flag is then cleared, so every later close is checked again until a
        // Yes sets it.
        if (!"true".equals(closeable) && FAFFormulaEditHelper.formulaIsChanged(this.getView())) {
            this.getView().showConfirm(String.format(ResManager.loadKDString("检测到您有更改表达式，是否不保存直接退出？%s若不保存，将丢失这些更改。", "FAFCalculationFormulaEdit_1", "macc-faf-formplugin", new Object[0]), "\n"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("cancel_save_formula", this));
            this.getPageCache().put("closeable", (String)null);
            e.setCancel(true);
        }

    }

    /**
     * The typed text is passed to initIndexEntry; afterCreateNewData calls it with null when the
     * form first loads.
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        FAFFormulaEditHelper.initIndexEntry(this.getView(), searchEnterEvent.getText());
    }

    public static void jumpMe(IFormView view, String formula, String formulaDesc, AbstractFormPlugin formPlugin, DynamicObject f_system) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_fasfomulacalculation");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The record id is turned into text by string concatenation, and the creating org is read
        // as a referenced object's "id".
        formShowParameter.setCustomParam("currentIndexId", view.getModel().getValue("id") + "");
        formShowParameter.setCustomParam("text_formula", formula);
        formShowParameter.setCustomParam("text_description", formulaDesc);
        formShowParameter.setCustomParam("isRefrenced", view.getPageCache().get("isRefrenced"));
        formShowParameter.setCustomParam("systemId", f_system.getLong("id"));
        formShowParameter.setCustomParam("createOrgId", ((DynamicObject)view.getModel().getValue("createorg")).getString("id"));
        // The parent handles the returned result in its close callback under the id
        // "formula_calculation".
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin, "formula_calculation"));
        view.showForm(formShowParameter);
    }
}
