/*
 * Tests the import list of ModelRows.IMPORT_MODEL, using ModelRows rows loaded once for the class.
 * The main test creates the model's tables and opens the import list on the detail entity. It then
 * uploads an .xlsx built by write, waits for AlgoXJobs, and checks the summary rows read by
 * summary(), the batch stamps and the period lock rows. Deleting one detail row must then lower
 * the summary. A second test checks the tip shown when a model is deleted from its list with
 * nothing selected.
 */
package kd.macc.faf.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.algo.AlgoXJobs;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.bos.standin.schedule.BackgroundThreads;

/** Importing a model's detail rows from an Excel file in its import list, and deleting an imported row there. */
class FAFModelImportTest {

    @BeforeAll
    static void rows() {
        ModelRows.load();
    }

    @Test
    void importsRowsIntoTheSummaryAndDeletesThemFromIt(@TempDir Path dir) throws IOException {
        HostView form = ModelRows.open("pa_analysismodel", ModelRows.IMPORT_MODEL);
        BackgroundThreads.awaitIdle();
        form.itemClick("create_table", null);
        // ok is clicked without typing a number, and the list opened next is pa_dynj2import_d.
        ModelRows.current().click("btnok");
        form.itemClick("importdata", null);
        HostView list = ModelRows.current();
        assertEquals("pa_dynj2import_d", list.getEntityId());

        Path file = dir.resolve("rows.xlsx");
        // The header row holds field keys. Summed by organization, J2T-E gets 100+50 with qty 1+2
        // and J2T-S gets 70 with qty 3. The J2T-9999 row is counted in neither the summary nor the
        // three detail rows.
        write(file, new Object[][] {
            {"importbatch", "org.number", "period.number", "account.number", "channel", "amount", "qty"},
            {"T1", "J2T-E", "J2T-2401", "J2T-6001", "线上", 100, 1},
            {"T1", "J2T-E", "J2T-2401", "J2T-6001", "线上", 50, 2},
            {"T1", "J2T-S", "J2T-2401", "J2T-6001", "线上", 70, 3},
            {"T1", "J2T-S", "J2T-2401", "J2T-9999", "线上", 10, 1}});
        list.upload("importdata", file.toString());
        // Waits for the AlgoX jobs to go idle before the summary is read; the same wait follows
        // the delete.
        AlgoXJobs.awaitIdle();

        assertEquals(List.of("J2T-E 150.0000000000 3", "J2T-S 70.0000000000 3"), summary());
        assertEquals(3, ModelRows.count("select count(*) from t_pa_dynj2import_d where fimportbatch = 'T1' and fcreatestamp > 0"),
                "the imported rows carry their batch and creation stamp");
        // Two lock rows are expected, one for J2T-E and one for J2T-S, both in period J2T-2401.
        assertEquals(2, ModelRows.count("select count(*) from t_pa_accperiodlock where fanalysismodelid = " + ModelRows.IMPORT_MODEL),
                "each imported organization and period gets its period control record");

        // List row 1 is the J2T-E row of 50 with qty 2, so after the delete the summary drops from
        // 150 to 100 and from 3 to 1.
        list.select(new String[] {"1"});
        list.itemClick("delete", null);
        AlgoXJobs.awaitIdle();
        assertEquals(List.of("J2T-E 100.0000000000 1", "J2T-S 70.0000000000 3"), summary());
        list.close();
        form.close();
    }

    /** Deleting a model from the models' list with none selected shows the tip. */
    @Test
    void deletingAModelFromTheListNeedsOneSelected() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("pa_analysismodel");
        HostView list = Host.get().open(parameter, null);
        // donothing_delete is invoked with no row selected, so the last printed line must be the
        // tip.
        list.invokeOperation("donothing_delete");
        assertEquals("[tip] 请选择单条数据进行操作", Host.get().printed().get(Host.get().printed().size() - 1));
        list.close();
    }

    private static List<String> summary() {
        return DB.query(DBRoute.of("fias"), "select o.fnumber, s.famount, s.fqty from t_pa_dynj2import s join t_bos_org o on o.fid = s.forg order by o.fnumber",
                rs -> {
                    List<String> rows = new ArrayList<>();
                    while (rs.next()) {
                        // The amount prints as stored, with ten decimals. The quantity has
                        // trailing zeros stripped, so 3.0000000000 prints as 3.
                        rows.add(rs.getString(1) + " " + rs.getBigDecimal(2) + " " + rs.getBigDecimal(3).stripTrailingZeros().toPlainString());
                    }
                    return rows;
                });
    }

    /**
     * Writes each array row to the sheet row with the same index, keeping the first row as the
     * header.
     */
    private static void write(Path file, Object[][] cells) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            Sheet sheet = workbook.createSheet("rows");
            for (int r = 0; r < cells.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < cells[r].length; c++) {
                    // Numbers go through BigDecimal to a double, so 100 becomes a numeric cell
                    // 100.0; codes and the header stay text cells.
                    if (cells[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(new BigDecimal(cells[r][c].toString()).doubleValue());
                    } else {
                        row.createCell(c).setCellValue(cells[r][c].toString());
                    }
                }
            }
            workbook.write(out);
        }
    }
}
