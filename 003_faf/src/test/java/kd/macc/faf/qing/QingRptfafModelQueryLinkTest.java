/*
 * Tests the Qing hyperlink into model data. After DataReviewRows.load seeds the model, the link's
 * own params are filled with system, model, dimension number and value, and jump opens the query
 * view from a Qing page. The printed rows are read from the index taken just before jump. A second
 * jump, with a dimension the model lacks, prints an error and leaves the page current.
 */
package kd.macc.faf.qing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

import kd.bos.form.FormShowParameter;
import kd.bos.standin.form.Host;
import kd.bos.standin.form.HostView;
import kd.macc.faf.datareview.DataReviewRows;

/** A Qing report's hyperlink into the model J6M's data. */
class QingRptfafModelQueryLinkTest {

    private static final Host HOST = Host.get();

    /** The link's parameters select the summary rows the query view shows; a dimension the model lacks is refused. */
    @Test
    void opensTheModelsRowsTheLinkSelects() {
        // Loads at most once per JVM, so other tests sharing these rows don't reload them.
        DataReviewRows.load();
        FormShowParameter report = new FormShowParameter();
        report.setFormId("qing_rpt");
        HostView page = HOST.open(report, null);

        QingRptfafModelQueryLink link = new QingRptfafModelQueryLink();
        Map<String, CustomHyperParam> params = link.initParams();
        params.get("p1_system").setValue("J6S");
        params.get("p2_model").setValue("J6M");
        params.get("p3_number").setValue("org");
        // Filters the org dimension by 96002; one summary row is expected.
        params.get("p4_value").setValue("96002");
        // Lines printed before this index are skipped by reportRows, so an earlier query of the
        // same view isn't read.
        int from = HOST.printed().size();
        link.jump(params, Map.of("view", page));
        List<String> rows = DataReviewRows.reportRows("faf_modelqueryview", from);
        assertEquals(1, rows.size(), rows.toString());
        assertTrue(rows.get(0).contains("组织=华西公司") && rows.get(0).contains("金额=350.0000"), rows.get(0));
        HOST.current().close();

        // The same parameters also take a JSON array of {_value} objects, here naming area, a
        // dimension the model doesn't have.
        params.get("p3_number").setValue(JSON.parseArray("[{\"_value\": \"area\"}]"));
        params.get("p4_value").setValue(JSON.parseArray("[{\"_value\": \"east\"}]"));
        link.jump(params, Map.of("view", page));
        assertEquals("[error] 入参解析发生错误,请检查报表配置信息: 入参错误, area 不存在", HOST.printed().get(HOST.printed().size() - 1));
        // A refused jump opens no view, so the Qing page stays current.
        assertSame(page, HOST.current());
        page.close();
    }
}
