/*
 * Tests the pa_mappingrelationship form for one system, mapping a project-sourced dimension to an
 * enum dimension. Two grid rows typed with the same source project j1p1 must fail to save with a
 * tip. The Excel template is then downloaded, a third row is added to it with POI and uploaded,
 * and the second grid row's source is changed to j1p2. The save then succeeds with three entries
 * whose source and target texts are stored as JSON.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.form.ConsoleValues;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;

/** A mapping relation: rows typed in its grid (a repeated source is refused), the Excel template and an .xlsx upload. */
class FAFMappingRelationshipConfigEditTest {

    @Test
    void mapsTypedAndUploadedRowsAndRefusesARepeatedSource() throws Exception {
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1MAP", "name": "映射体系"}],
                 "bd_project": [{"number": "j1p1", "name": "项目一"}, {"number": "j1p2", "name": "项目二"}, {"number": "j1p3", "name": "项目三"}],
                 "pa_dimension": [
                   {"number": "j1project", "name": "项目", "system": "J1MAP", "dimensiontype": "1", "dimensionsource": "bd_project"},
                   {"number": "j1product", "name": "产品", "system": "J1MAP", "dimensiontype": "6",
                    "entryentityenums": [{"value": "a", "title": "A"}, {"value": "b", "title": "B"}]}]}""", null);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("pa_mappingrelationship");
        // The system reaches the form as the anaSystemId custom parameter, the same name the
        // workbench test passes.
        parameter.setCustomParam("anaSystemId", ConsoleValues.reference("pa_anasystemsetting", "J1MAP"));
        HostView form = Host.get().open(parameter, null);
        form.set("number", "j1map", -1);
        form.set("name", "项目到产品", -1);
        form.set("sourcedim", "j1project", -1);
        form.set("targetdim", "j1product", -1);
        // forOperation returns the view that owns newentry, the entry grid, so rows are added and
        // set there rather than on the header.
        HostView grid = form.forOperation("newentry");
        // Both rows get the source j1p1, with targets a and b; this repeated source is what the
        // save must refuse.
        for (int row = 0; row < 2; row++) {
            grid.invokeOperation("newentry");
            grid.set("sourcedim_j1project", "j1p1", row);
            grid.set("targetdim_j1product", row == 0 ? "a" : "b", row);
        }
        assertTrue(!form.invokeOperation("save").isSuccess());
        // The tip is second to last in the printed output, so one more line follows it after the
        // failed save. Rows are numbered from 1 in it.
        assertEquals("[tip] 第1条和第2条映射关系源维度重复,请修改后再进行保存", Host.get().printed().get(Host.get().printed().size() - 2));

        form.itemClick("downloadtemplate", "downloadtemplate");
        // The last printed line is the [download] notice, and stripping that prefix leaves the
        // template's local path.
        String download = Host.get().printed().get(Host.get().printed().size() - 1).substring("[download] ".length());
        Path upload = Files.createTempFile("j1map", ".xlsx");
        try (InputStream in = Files.newInputStream(Path.of(download)); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Sheet sheet = book.getSheetAt(0);
            // Row index 1, cell 0 of the template holds the source dimension number j1project.
            assertEquals("j1project", sheet.getRow(1).getCell(0).getStringCellValue());
            // The new row goes at index 3, the fourth sheet row, with source j1p3 and target a.
            Row row = sheet.createRow(3);
            row.createCell(0).setCellValue("j1p3");
            row.createCell(1).setCellValue("a");
            try (OutputStream out = Files.newOutputStream(upload)) {
                book.write(out);
            }
        }
        // Pointing row index 1 at j1p2 removes the duplicate before the upload, and the uploaded
        // row becomes the third entry.
        grid.set("sourcedim_j1project", "j1p2", 1);
        form.upload("tbmain", upload.toString());
        OperationResult saved = form.invokeOperation("save");

        assertTrue(saved.isSuccess());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(saved.getSuccessPkIds().get(0), "pa_mappingrelationship");
        Object p1 = ConsoleValues.reference("bd_project", "j1p1");
        Object p2 = ConsoleValues.reference("bd_project", "j1p2");
        Object p3 = ConsoleValues.reference("bd_project", "j1p3");
        // The source text maps the dimension number to the project's id, and the target text maps
        // it to the enum value. For example, the second entry reads {"j1project":<id of
        // j1p2>}>{"j1product":"b"}.
        assertEquals(List.of("{\"j1project\":" + p1 + "}>{\"j1product\":\"a\"}", "{\"j1project\":" + p2 + "}>{\"j1product\":\"b\"}",
                "{\"j1project\":" + p3 + "}>{\"j1product\":\"a\"}"), stored.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("sourcedimtext") + ">" + row.getString("targetdimtext")).collect(Collectors.toList()));
        form.close();
    }
}
