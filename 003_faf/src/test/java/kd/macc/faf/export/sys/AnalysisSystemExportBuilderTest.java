package kd.macc.faf.export.sys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.form.ConsoleValues;

/** An analysis system exported to a .dts file and imported again; an import that fails removes what it saved. */
class AnalysisSystemExportBuilderTest {

    @Test
    void importsTheExportedSystemUnderNewIds() {
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1EXP", "name": "导出体系"}],
                 "pa_dimension": [{"number": "j1exp_region", "name": "区域", "system": "J1EXP", "dimensiontype": "3"},
                                  {"number": "j1exp_product", "name": "产品", "system": "J1EXP", "dimensiontype": "6",
                                   "entryentityenums": [{"value": "a", "title": "A"}]}],
                 "pa_measure": [{"number": "j1exp_amount", "name": "金额", "system": "J1EXP"}]}""", null);
        Object original = ConsoleValues.reference("pa_anasystemsetting", "J1EXP");

        OperationResult result = new AnalysisSystemImportParser(export(original)).executeSave();

        assertTrue(result.isSuccess());
        List<Object> systems = QueryServiceHelper.queryPrimaryKeys("pa_anasystemsetting",
                new QFilter[] {new QFilter("number", "=", "J1EXP")}, "id", -1);
        assertEquals(2, systems.size());
        Object copy = systems.get(0).equals(original) ? systems.get(1) : systems.get(0);
        assertNotEquals(original, copy);
        assertEquals(2, QueryServiceHelper.query("pa_dimension", "id", new QFilter[] {new QFilter("system", "=", copy)}).size());
        DynamicObject product = BusinessDataServiceHelper.loadSingle("pa_dimension", "id,entryentityenums.value",
                new QFilter[] {new QFilter("system", "=", copy), new QFilter("number", "=", "j1exp_product")});
        assertEquals("a", product.getDynamicObjectCollection("entryentityenums").get(0).getString("value"));
        assertEquals(1, QueryServiceHelper.query("pa_measure", "id", new QFilter[] {new QFilter("system", "=", copy)}).size());
    }

    /** A measure numbered like a dimension is refused on import: the system, the dimensions and the measure saved before go. */
    @Test
    void removesWhatAFailedImportSaved() {
        ConsoleValues.load("""
                {"pa_anasystemsetting": [{"number": "J1BAD", "name": "坏体系"}],
                 "pa_dimension": [{"number": "amount", "name": "金额", "system": "J1BAD", "dimensiontype": "3"}],
                 "pa_measure": [{"number": "volume", "name": "数量", "system": "J1BAD"},
                                {"number": "amount", "name": "金额", "system": "J1BAD"}]}""", null);
        String url = export(ConsoleValues.reference("pa_anasystemsetting", "J1BAD"));

        OperationResult result = new AnalysisSystemImportParser(url).executeSave();

        assertFalse(result.isSuccess());
        assertEquals(1, QueryServiceHelper.query("pa_anasystemsetting", "id", new QFilter[] {new QFilter("number", "=", "J1BAD")}).size());
        assertEquals(1, QueryServiceHelper.query("pa_dimension", "id", new QFilter[] {new QFilter("number", "=", "amount")}).size());
        assertEquals(1, QueryServiceHelper.query("pa_measure", "id", new QFilter[] {new QFilter("number", "=", "volume")}).size());
    }

    private static String export(Object system) {
        AnalysisSystemExportBuilder builder = new AnalysisSystemExportBuilder(system);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(builder.getExportFileName(),
                builder.build().getBytes(StandardCharsets.UTF_8), 60);
    }
}
