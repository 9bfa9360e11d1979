/*
 * Checks, on the check button, that the plugin field names a loadable class and a public method in
 * the form Class#method, and that the method's parameter count equals the number of rows in
 * entryentity. Each failed step shows its own error and stops; passing every step shows a success
 * notice.
 */
package kd.macc.faf.param;

import java.lang.reflect.Method;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;

/**
 *  表单插件: 参数模版编辑页
 *
 */
public class FAFParamTemplateEdit extends AbstractBasePlugIn {

    /**
     * * 各按钮标识定义，为方便识别，约定按钮前缀均为CONTROL_
     */
    private static final String CONTROL_CHECK = "check"; //检查

    /**
     * * 页面上各字段标识前缀，为方便识别，约定字段标识均以FIELD_开头
     */
    private static final String FIELD_PLUGINNAME = "pluginname";

    @Override
    public void registerListener(EventObject e) {
        //注册各按钮事件
        addClickListeners(CONTROL_CHECK);
    }

    /**
     * * 控件点击事件响应
     */
    @Override
    public void click(EventObject evt) {
        //响应各按钮事件
        Control conrol = (Control) evt.getSource();
        if(CONTROL_CHECK.equals(conrol.getKey())) {
            String pluginName = (String) this.getModel().getValue(FIELD_PLUGINNAME);
            if(StringUtils.isEmpty(pluginName)) {
                // 请录入数据参数处理插件
                this.getView().showErrorNotification(ResManager.loadKDString("请录入数据参数处理插件","PAParamTemplateEdit_0", "fi-pa-formplugin"));
                return;
            }
            // The trimmed value is split on '#': "a.b.C#run" gives class "a.b.C" and method "run".
            // A missing or leading '#' fails the format check, and so does "a.b.C#", because split
            // drops the trailing empty part and leaves one element.
            String[] strs = pluginName.trim().split("#");
            if(pluginName.indexOf('#') <= 0 || strs.length < 2) {
                // 请按格式填写参数处理插件
                this.getView().showErrorNotification(ResManager.loadKDString("请按格式填写参数处理插件","PAParamTemplateEdit_1", "fi-pa-formplugin"));
                return;
            }
            String className = strs[0];
            String method = strs[1];
            Class<?> clazz = null;
            try {
                // Class.forName resolves the name through this plugin's class loader; failure
                // reports the class name.
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到类%s","PAParamTemplateEdit_2", "fi-pa-formplugin"), className));
                return;
            }
            // getMethods covers public methods, inherited ones included, and names match ignoring
            // case. The loop stops at the first match whose parameter count equals the entry row
            // count, so two parameter rows need a two-argument overload.
            Method[] methods = clazz.getMethods();
            int paramCount = this.getModel().getEntryRowCount("entryentity");
            boolean hasMethod = false;
            boolean hasParam = false;
            for(Method m : methods) {
                if(m.getName().equalsIgnoreCase(method)) {
                    hasMethod = true;
                    if(paramCount == m.getParameterCount()) {
                        hasParam = true;
                        break;
                    }
                }
            }
            // A name match with no fitting count reports a parameter error rather than a missing
            // method.
            if(!hasMethod) {
                // 找不到类%1$s的方法%2$s
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("找不到类%1$s的方法%2$s","PAParamTemplateEdit_2", "fi-pa-formplugin"), className, method));
                return;
            }
            if(!hasParam) {
                // 参数项错误
                this.getView().showErrorNotification(ResManager.loadKDString("参数项错误","PAParamTemplateEdit_3", "fi-pa-formplugin"));
                return;
            }

            // 数据参数处理插件正常
            this.getView().showSuccessNotification(ResManager.loadKDString("数据参数处理插件正常","PAParamTemplateEdit_4", "fi-pa-formplugin"));
        }
    }
}
