/*
 * Modal form for editing one default value whose type is TEXT, DATE, COMBO or MULCOMBO. The caller
 * opens it through openDefaultValueFillingPage, which stores the DefaultField as JSON under the
 * FIELD custom parameter. Each getDefaultField call parses that JSON again, first to read the type
 * and then into the class the enum names. afterCreateNewData pre-fills the model field keyed by
 * the enum code, and afterBindData shows only that field. On "btnok" the current value is wrapped
 * in a new typed field object and returned to the parent.
 */
package kd.macc.faf.designer;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.macc.faf.designer.field.DefaultCombo;
import kd.macc.faf.designer.field.DefaultDate;
import kd.macc.faf.designer.field.DefaultField;
import kd.macc.faf.designer.field.DefaultText;
import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * <br>非基础资料对应值 选择界面 FORM插件
 */
public class FAFNonBaseDataSelectFormPlugin extends AbstractFormPlugin {
    /**
     * 参数key
     */
    public static final String FIELD = "FIELD";

    /**
     * 注册事件绑定
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认值填充
        initFieldValue();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 控制 输入框可见性
        settingFieldVisible();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // 获取对应类型字段value
            DefaultField defaultField = getDefaultField();
            MultiFuncFieldSelectEnum fieldSelectEnum = defaultField.getType();
            // Each case reads the model field whose key is the enum code, the same key used by
            // initFieldValue and settingFieldVisible.
            switch (fieldSelectEnum) {
                case TEXT:
                    String textValue = (String) model.getValue(fieldSelectEnum.getCode());
                    // 传递给其真实类型
                    view.returnDataToParent(new DefaultText(textValue));
                    break;
                case DATE:
                    Date dateFieldValue = (Date) this.getModel().getValue(fieldSelectEnum.getCode());
                    this.getView().returnDataToParent(new DefaultDate(dateFieldValue));
                    break;
                case COMBO:
                case MULCOMBO:
                    String enumValue = (String) model.getValue(fieldSelectEnum.getCode());
                    // Only the combo branch requires a value. A blank selection shows a tip and
                    // returns before close(), so the form stays open. Text and date values are
                    // returned even when empty or null.
                    if (StringUtils.isBlank(enumValue)) {
                        view.showTipNotification(ResManager.loadKDString("请至少选择一条数据", "FAFNonBaseDataSelectFormPlugin_3", "macc-faf-formplugin", new Object[0]));
                        return;
                    }
                    // The option map comes from the incoming parameter, so the parent gets back
                    // the same value-to-caption pairs it sent.
                    LinkedHashMap<String, String> comboEnumMap = ((DefaultCombo) defaultField).getComboEnumMap();
                    view.returnDataToParent(new DefaultCombo(enumValue, comboEnumMap));
                    break;
                // An unsupported type throws before close(), so the form is not closed.
                default:
                    throw new KDBizException("不支持的字段类型");
            }
            // Reached only after one of the cases has returned data.
            view.close();
        }
    }

    /**
     * 填充默认值
     */
    private void initFieldValue() {
        // getDefaultField re-parses the JSON parameter, so this object is separate from the ones
        // used in click and settingFieldVisible.
        DefaultField field = getDefaultField();
        IDataModel model = this.getModel();
        MultiFuncFieldSelectEnum fieldSelectEnum = field.getType();
        String code = fieldSelectEnum.getCode();
        switch (fieldSelectEnum) {
            case TEXT:
                // 文本填充
                String textFieldValue = ((DefaultText) field).getValue();
                model.setValue(code, textFieldValue);
                break;
            case DATE:
                // 日期填充
                Date dateFieldValue = ((DefaultDate) field).getDate();
                model.setValue(code, dateFieldValue);
                break;
            case COMBO:
            case MULCOMBO:
                // 固定值填充
                String comboFieldValue = ((DefaultCombo) field).getValue();
                Map<String, String> comboEnumMap = ((DefaultCombo) field).getComboEnumMap();
                model.setValue(code, comboFieldValue);

                // 动态设置固定值
                ComboProp comboProp = (ComboProp) model.getDataEntityType().getProperty(code);
                // The same map feeds both the entity property and the edit control below. Each key
                // becomes the stored value and each map value becomes the caption. For example,
                // the entry "A"→"Alpha" yields an item with value "A" and caption "Alpha", in the
                // map's iteration order.
                comboProp.setComboItems(comboEnumMap.entrySet().stream().map(entry -> new ValueMapItem(null, entry.getKey(), new LocaleString(entry.getValue()))).collect(Collectors.toList()));
                ComboEdit comboEdit = (ComboEdit) getControl(code);
                comboEdit.setComboItems(
                        comboEnumMap.entrySet().stream()
                                .map(entry -> new ComboItem(new LocaleString(entry.getValue()), entry.getKey()))
                                .collect(Collectors.toList())
                );
                break;
            default:
                throw new KDBizException("不支持的字段类型");
        }
    }

    /**
     * 设置对应字段显示
     */
    private void settingFieldVisible() {
        MultiFuncFieldSelectEnum fieldSelectEnum = getDefaultField().getType();
        // The visible array holds exactly the selected type's code, and the invisible array holds
        // the codes of all other enum constants. For example, DATE shows only the DATE field and
        // hides the TEXT, COMBO and MULCOMBO fields.
        String[] visibleFieldNumbers = Stream.of(fieldSelectEnum).map(MultiFuncFieldSelectEnum::getCode).toArray(String[]::new);
        String[] invisibleFieldNumbers = Stream.of(MultiFuncFieldSelectEnum.values()).filter(fieldEnum -> fieldSelectEnum != fieldEnum).map(MultiFuncFieldSelectEnum::getCode).toArray(String[]::new);
        this.getView().setVisible(Boolean.TRUE, visibleFieldNumbers);
        this.getView().setVisible(Boolean.FALSE, invisibleFieldNumbers);
    }

    /**
     * 获取默认值字段对象
     */
    private DefaultField getDefaultField() {
        // The form must be opened with FIELD set, which openDefaultValueFillingPage does.
        String paramJson = (String) this.getView().getFormShowParameter().getCustomParam(FIELD);
        // 获取类型字段
        MultiFuncFieldSelectEnum fieldType = JSON.parseObject(paramJson, DefaultField.class).getType();
        // 获取具体类型字段对象
        Class<?> clazz = fieldType.getClazz();
        // The second parse targets the concrete class named by the enum, so getters such as
        // getValue, getDate or getComboEnumMap carry data. The cast assumes the enum's class is a
        // DefaultField subtype.
        return (DefaultField) JSON.parseObject(paramJson, clazz);
    }

    /**
     * 打开默认值填充页面
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn, DefaultField field) {
        // Uses a localized default caption and otherwise behaves like the three-argument overload.
        openDefaultValueFillingPage(plugIn, field, ResManager.loadKDString("默认值", "FAFNonBaseDataSelectFormPlugin_2", "macc-faf-formplugin", new Object[0]));
    }

    /**
     * 打开默认值填充页面
     */
    public static void openDefaultValueFillingPage(AbstractFormPlugin plugIn, DefaultField field, String title) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("pa_nonbasedata_select");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The parent's close callback is identified by "NonBaseDataDimension" and receives the
        // DefaultText, DefaultDate or DefaultCombo built in click().
        formShowParameter.setCloseCallBack(new CloseCallBack(plugIn, "NonBaseDataDimension"));
        formShowParameter.setCaption(title);
        // 将对应字段对象转为json保存在自定义参数中
        formShowParameter.setCustomParam(FIELD, JSON.toJSONString(field));
        plugIn.getView().showForm(formShowParameter);
    }
}
