/*
 * Tests the template form's plug-in check. Each call of check sets the plug-in name, clicks check
 * and returns the last printed line. The four cases show the message for a name without "#", an
 * unknown class, a method that fails the parameter check, and a plug-in that passes.
 */
package kd.macc.faf.param;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.macc.faf.system.ModelRows;

/** The parameter template's check of its plug-in "class#method": the class, the method, its parameter count. */
class FAFParamTemplateEditTest {

    @Test
    void checksThePluginAgainstTheTemplatesParameters() {
        HostView form = ModelRows.open("pa_paramtemplate", null);
        // Adds two parameter rows, so the plug-in methods below are checked against a template
        // that has parameters.
        form.invokeOperation("newentry");
        form.invokeOperation("newentry");

        assertEquals("[error] 请按格式填写参数处理插件", check(form, "kd.macc.faf.param.FAFParamTemplateHelper"));
        assertEquals("[error] 找不到类kd.macc.faf.param.NoSuchHelper", check(form, "kd.macc.faf.param.NoSuchHelper#get"));
        assertEquals("[error] 参数项错误", check(form, "kd.macc.faf.param.FAFParamTemplateHelper#getParamDynamic"));
        assertEquals("[tip] 数据参数处理插件正常", check(form, "kd.macc.faf.olap.driver.ParamBuilder#getParam"));
        form.close();
    }

    private static String check(HostView form, String plugin) {
        form.set("pluginname", plugin, -1);
        form.click("check");
        // Each click prints one line, so the last line belongs to this check.
        List<String> printed = Host.get().printed();
        return printed.get(printed.size() - 1);
    }
}
