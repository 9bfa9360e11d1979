package kd.macc.faf.verification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.macc.faf.util.EntityTreeUtil;

/** The expression editor with the report item proxy: a formula over report items, picked from the item tree. */
class FAFConditionEditTest {

    @Test
    void buildsAReportItemFormulaAndRefusesAnIncompleteOne() {
        Host host = Host.get();
        HostView editor = host.open(parameter("kd.macc.faf.verification.FAFReportItemProxy"), null);

        // R001 followed by a minus with nothing after it leaves the expression unfinished.
        editor.click("tv_fields", "R001");
        editor.click("btnsubtraction");
        editor.click("btnok");
        List<String> printed = host.printed();
        // Only the last printed line is checked, so earlier output from opening the editor does
        // not matter.
        assertEquals("[tip] 表达式错误", printed.get(printed.size() - 1));
        assertFalse(editor.isClosed());

        // A tree click adds to the expression already there, giving R001-R002, not a new
        // expression.
        editor.click("tv_fields", "R002");
        editor.click("btnok");
        Map<?, ?> returned = SerializationUtils.fromJsonString((String) editor.returnedData(), Map.class);
        assertEquals("R001-R002", returned.get("expression"));
        assertEquals("R001-R002", returned.get("fextraexpression"));
        // The description uses the item names from the tree text, without their numbers.
        assertEquals("营业收入-营业成本", returned.get("description"));

        // A proxy class that cannot be found stops the open itself, so no editor is returned.
        KDBizException wrongProxy = assertThrows(KDBizException.class,
                () -> host.open(parameter("kd.macc.faf.verification.NoSuchProxy"), null));
        assertEquals("参数PROXY_CLASS需为继承IPaConditionEditProxy的代理类全类名", wrongProxy.getMessage());
    }

    /** As the report item form opens the editor: its formula, the tree of the group's items and the proxy. */
    private static FormShowParameter parameter(String proxyClass) {
        // The click key in the test is the last argument of a node ("R001"), not its node id
        // ("11").
        List<TreeNode> nodes = new ArrayList<>();
        nodes.add(new TreeNode("", "0", "报表项"));
        nodes.add(new TreeNode("0", "11", "R001 营业收入", "R001"));
        nodes.add(new TreeNode("0", "12", "R002 营业成本", "R002"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("faf_expression");
        // An empty formula and extra expression make the editor start blank.
        parameter.setCustomParam("formula", "{\"expression\": \"\", \"description\": {\"zh_CN\": \"\"}}");
        parameter.setCustomParam("treenodes", SerializationUtils.toJsonString(EntityTreeUtil.buildBillTree(nodes)));
        parameter.setCustomParam("fextraexpression", "");
        parameter.setCustomParam("PROXY_CLASS", proxyClass);
        return parameter;
    }
}
