/*
 * Tests report items, report definitions, the report computed from a definition, and its
 * publication, over rows loaded once for the class. The items saved here, J7C to J7H, join the
 * loaded ones, and every stored row is looked up by number through id. Forms are driven through
 * the shared host, and most checks read its last printed lines, so each check comes right after
 * the step that printed it. Items are also saved through the save operation without a form, to
 * check its validation messages.
 */
package kd.macc.faf.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.system.ModelRows;

/** Report items, report definitions, a defined report's values and its publication, on the rows of report-jobs.json. */
class ReportJobsTest {

    /**
     * One host for the whole class; its current view and printed lines are what the tests read.
     */
    private static final Host HOST = Host.get();

    @BeforeAll
    static void loadRows() {
        // Saves the bd_accountview entity object only when it is missing, before the JSON loads,
        // as DataReviewRows.load does.
        if (!QueryServiceHelper.exists("bos_entityobject", new QFilter[] {new QFilter("id", "=", "bd_accountview")})) {
            DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            entity.set("id", "bd_accountview");
            entity.set("number", "bd_accountview");
            SaveServiceHelper.save(new DynamicObject[] {entity});
        }
        ConsoleValues.load(ReportJobsTest.class, "report-jobs.json");
        // Rebuilds the entity of model J7M01 between the two loads, so report-rows.json goes into
        // existing tables; its id is read by number after the first load.
        FAFTableDataHelper.checkAndRebuildEntity(id("pa_analysismodel", "J7M01"));
        ConsoleValues.load(ReportJobsTest.class, "report-rows.json");
    }

    /** The formula editor offers the items of the type; the expression picked there becomes the item's formula and dependencies. */
    @Test
    void writesAnItemsFormulaInTheEditor() {
        HostView item = ModelRows.open("pa_reportitem", null);
        item.set("number", "J7C", -1);
        item.set("name", "项目丙", -1);
        item.set("comptype", "1", -1);
        // With no group set, the editor doesn't open; a tip asks for the report type.
        item.click("formula2");
        assertEquals("[tip] 请选择报表类型", last());
        item.set("group", "J7T1", -1);
        item.click("formula2");
        HostView editor = HOST.current();
        assertEquals("faf_expression", editor.getEntityId());
        // J7A, minus, J7B builds J7A-J7B. The item is saved with that as formulacom, with the item
        // names in formuladesc, and with both numbers as dependency rows.
        editor.click("tv_fields", "J7A");
        editor.click("btnsubtraction");
        editor.click("tv_fields", "J7B");
        editor.click("btnok");
        assertTrue(editor.isClosed());
        assertTrue(item.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id("pa_reportitem", "J7C"), "pa_reportitem");
        assertEquals("J7A-J7B", stored.getString("formulacom"));
        assertEquals("项目甲-项目乙", stored.getString("formuladesc"));
        // A set, since the order of the dependency rows isn't checked.
        assertEquals(Set.of("J7A", "J7B"), stored.getDynamicObjectCollection("dep").stream()
                .map(row -> row.getString("itemnumber")).collect(Collectors.toSet()));
    }

    /** Saving refuses a bad number, an item on itself and a loop through stored items; deleting refuses an item in use. */
    @Test
    void refusesSelfReferencesLoopsAndDeletingItemsInUse() {
        // Three items in one save: J7D passes, J7E depends on itself, and J7-F has a hyphen in its
        // number. So one id succeeds, and the two messages come in item order.
        OperationResult saved = save(item("J7D", "J7A"), item("J7E", "J7E"), item("J7-F", "J7A"));
        assertEquals(List.of("J7E定义的公式存在自己依赖自己的情况", "编码：J7-F 只支持字母+数字+下划线的组合"), messages(saved));
        assertEquals(1, saved.getSuccessPkIds().size());
        // J7G depends on J7D, so adding J7G to J7D's dependencies closes a loop from J7D to J7G
        // and back.
        assertTrue(save(item("J7G", "J7D")).isSuccess());
        DynamicObject looping = BusinessDataServiceHelper.loadSingle(id("pa_reportitem", "J7D"), "pa_reportitem");
        looping.getDynamicObjectCollection("dep").addNew().set("itemnumber", "J7G");
        assertEquals(List.of("J7D公式与现有的报表项目存在循环依赖的情况"), messages(save(looping)));
        // Writes the loop without the save operation's checks, so a stored loop exists for the
        // next save.
        SaveServiceHelper.save(new DynamicObject[] {looping});
        assertTrue(save(item("J7H", "J7G")).isSuccess(), "J7H depends on a stored loop J7G-J7D that does not pass through it");

        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId("pa_reportitem");
        // The list shows J7D only, so row 0 is J7D.
        list.getListFilterParameter().getQFilters().add(new QFilter("number", "=", "J7D"));
        HostView items = HOST.open(list, null);
        items.select(new String[] {"0"});
        // J7D is used by J7G, so the delete fails and its tip is the second-to-last printed line.
        assertFalse(items.invokeOperation("delete").isSuccess());
        assertEquals("[tip] 已被报表项目\"项目J7G\"所引用，不允许删除", HOST.printed().get(HOST.printed().size() - 2));
        assertTrue(QueryServiceHelper.exists("pa_reportitem", new QFilter[] {new QFilter("number", "=", "J7D")}));
        items.close();
    }

    /** A definition gets its rows from the items of the model's dimensions, its columns from the other dimensions, then its member ranges. */
    @Test
    void definesAReport() {
        HostView definition = ModelRows.open("pa_reportdefinition", null);
        definition.set("number", "J7R02", -1);
        definition.set("name", "利润表二", -1);
        // With no model, the add-row button only prints a tip.
        definition.itemClick("addrow", "advcontoolbarap");
        assertEquals("[tip] 请先选择分析模型。", last());
        definition.set("analysis_model", "J7M01", -1);
        definition.itemClick("addrow", "advcontoolbarap");
        // Picks rows 2 and 0 of the item picker; the stored rows show that this gives J7REV, then
        // J7COST.
        HOST.current().select(new String[] {"2", "0"});
        HOST.current().ok();
        definition.itemClick("addrow1", "advcontoolbarap1");
        HOST.current().select(new String[] {"0"});
        HOST.current().ok();
        definition.set("measure", "j7amount", 0);
        // The tip counts rows from 1, so "第1行" is row index 0, whose range configbtn opens below.
        assertFalse(definition.invokeOperation("save").isSuccess());
        assertEquals("[tip] 请填写第1行成员值范围。", HOST.printed().get(HOST.printed().size() - 2));
        definition.click("configbtn", "0");
        // mulcombo takes the member number; the column then stores offline as membernumber and 线下
        // as membername.
        HOST.current().set("mulcombo", "offline", -1);
        HOST.current().click("btnok");
        assertTrue(definition.invokeOperation("save").isSuccess());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id("pa_reportdefinition", "J7R02"), "pa_reportdefinition");
        assertEquals(List.of("J7REV", "J7COST"), stored.getDynamicObjectCollection("rowentry").stream()
                .map(row -> row.getDynamicObject("reportitem").getString("number")).collect(Collectors.toList()));
        DynamicObject column = stored.getDynamicObjectCollection("columnentry").get(0);
        assertEquals("j7channel", column.getDynamicObject("dimension").getString("number"));
        assertEquals("线下", column.getString("membername"));
        assertEquals("offline", column.getString("membernumber"));
        definition.close();
    }

    /** The report opened with a definition's id sums the model's live rows by item and channel and computes GP = REV - COST from them. */
    @Test
    void computesADefinedReport() {
        HostView report = HOST.open(report("J7R01"), null);
        report.invokeOperation("refresh");
        // Refresh prints a header and one line per row; three rows make the last four lines.
        List<String> printed = HOST.printed().subList(HOST.printed().size() - 4, HOST.printed().size());
        assertEquals("[report] pa_reportshow: 3 row(s)", printed.get(0));
        assertRow(printed.get(1), "营业收入", 1550, 800);
        assertRow(printed.get(2), "营业成本", 900, 500);
        // The gross profit row comes from the two above it: 1550 − 900 = 650 online, and 800 − 500
        // = 300 offline.
        assertRow(printed.get(3), "毛利", 650, 300);
        report.close();

        // J7R09 has no item computed by dimension, so refresh throws instead of printing rows.
        HostView noBasis = HOST.open(report("J7R09"), null);
        KDBizException refused = assertThrows(KDBizException.class, () -> noBasis.invokeOperation("refresh"));
        assertEquals("该报表行维至少添加一项以“按维度计算”的报表项目，否则无法计算", refused.getMessage());
        noBasis.close();
    }

    /** Publishing stores the roles, users and time and logs it; the management form's cancel clears them and logs it. */
    @Test
    void publishesAReportAndCancelsThePublication() {
        Object reportId = id("pa_reportdefinition", "J7R01");
        HostView definition = ModelRows.open("pa_reportdefinition", reportId);
        FormShowParameter publish = new FormShowParameter();
        publish.setFormId("pa_publication");
        publish.setCustomParam("reportId", reportId);
        HostView publication = HOST.open(publish, definition);
        // Confirming with no role or user only prints a tip.
        publication.click("btnok");
        assertEquals("[tip] 请授权角色或用户", last());
        publication.set("perm_role", "J7_VIEWER", -1);
        // Users are given as comma-separated numbers and stored as ids in that order, j7zhang
        // first.
        publication.set("perm_user", "j7zhang,j7li", -1);
        publication.click("btnok");
        assertTrue(publication.isClosed());
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "pa_reportdefinition");
        assertNotNull(report.getDate("publishtime"));
        assertEquals(List.of("J7_VIEWER"), ids(report, "perm_role"));
        assertEquals(List.of(id("bos_user", "j7zhang"), id("bos_user", "j7li")), ids(report, "perm_user"));
        // The log description names the definition's number and name, the role's name, and the
        // users' names joined by a full-width semicolon.
        assertTrue(logged("报表发布", "发布成功，报表定义编码：J7R01，报表定义名称：利润表，授权角色：报表查看员，授权用户：张三；李四"));

        FormShowParameter manage = new FormShowParameter();
        manage.setFormId("pa_publication_management");
        HostView management = HOST.open(manage, definition);
        List<String> published = management.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("number")).collect(Collectors.toList());
        // The row is found by number, so other publications listed before J7R01 don't shift the
        // pick.
        management.select(new String[] {"entryentity", String.valueOf(published.indexOf("J7R01"))});
        management.click("btnok");
        // btnok asks for confirmation. Answering yes runs the cancel, which removes J7R01 from the
        // list and clears its time, roles and users.
        HOST.answer(true);
        assertFalse(management.getModel().getEntryEntity("entryentity").stream().anyMatch(row -> "J7R01".equals(row.getString("number"))));
        report = BusinessDataServiceHelper.loadSingle(reportId, "pa_reportdefinition");
        assertNull(report.getDate("publishtime"));
        assertTrue(report.getDynamicObjectCollection("perm_role").isEmpty() && report.getDynamicObjectCollection("perm_user").isEmpty());
        assertTrue(logged("取消报表发布", "取消发布成功：报表定义编码：J7R01，报表定义名称：利润表"));
        management.close();
        definition.close();
    }

    /** A printed report row: the item, its online amount, then its offline amount. */
    private static void assertRow(String line, String item, int online, int offline) {
        // Word boundaries keep 800 from matching inside a longer number, and the optional point
        // and zeros let 1550 match 1550.0000. The online amount must come before the offline one
        // in the line.
        assertTrue(line.contains(item) && line.matches(".*\\b" + online + "(\\.0+)?\\b.*\\b" + offline + "(\\.0+)?\\b.*"), line);
    }

    /** The report form, its query's sort info the definition's id (as the platform's menu opens it). */
    private static ReportShowParameter report(String definition) {
        ReportShowParameter report = new ReportShowParameter();
        report.setFormId("pa_reportshow");
        report.getQueryParam().setSortInfo(String.valueOf(id("pa_reportdefinition", definition)));
        return report;
    }

    /**
     * Builds an unsaved item in type J7T1 with comptype 1 and one dependency row per number. Its
     * name is 项目 plus its number, so J7G's name is 项目J7G, as the delete tip shows.
     */
    private static DynamicObject item(String number, String... dependencies) {
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("pa_reportitem");
        item.set("number", number);
        item.set("name", "项目" + number);
        item.set("group", BusinessDataServiceHelper.loadSingle(id("pa_reportitemtype", "J7T1"), "pa_reportitemtype"));
        item.set("comptype", "1");
        for (String dependency : dependencies) {
            item.getDynamicObjectCollection("dep").addNew().set("itemnumber", dependency);
        }
        return item;
    }

    private static OperationResult save(DynamicObject... items) {
        // Runs the save operation, so its checks run and their messages come back in the result.
        return OperationServiceHelper.executeOperate("save", "pa_reportitem", items, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        // Collects error and validation messages together, in the result's order.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    private static List<Object> ids(DynamicObject report, String field) {
        // Each role or user row holds its record in fbasedataid; the ids come back in row order.
        return report.getDynamicObjectCollection(field).stream()
                .map(row -> row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    private static boolean logged(String name, String description) {
        // Both the operation name and the description must match one log row exactly.
        return QueryServiceHelper.exists("bos_operationlog", new QFilter[] {new QFilter("opname", "=", name),
                new QFilter("opdescription", "=", description)});
    }

    private static String last() {
        return HOST.printed().get(HOST.printed().size() - 1);
    }

    private static Object id(String entity, String number) {
        // Looks up by number alone, so each number used here is expected to name one row of its
        // entity.
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("number", "=", number)}).get("id");
    }
}
