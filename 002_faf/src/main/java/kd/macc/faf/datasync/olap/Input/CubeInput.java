/*
 * Feeds rows from an OLAP cube into a kd.bos.algo job as a CustomizedInput. It either hands back a
 * reader it was given, or, when built with a cube catalog, opens a connection in createIterator.
 * In that case it runs a select over the chosen dimensions, the FMONEY measure and the dimension
 * filters. The reader made there is stored in the reader field, which is what close later
 * releases.
 */
package kd.macc.faf.datasync.olap.Input;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.macc.faf.datasync.olap.dao.ConnectionManager;
import kd.macc.faf.datasync.olap.dao.OlapDataReader;
import kd.macc.faf.enums.OlapFromServiceEnum;

public class CubeInput implements CustomizedInput {
    private RowMeta cubeRowMeta;
    private OlapDataReader reader;
    private String cubeCatelog;
    private OlapFromServiceEnum dataSourceTypeEnum;
    private String[] selectDims;
    private Map<String, Set<String>> dimFilters;

    public CubeInput(RowMeta cubeRowMeta, OlapDataReader reader) {
        this.cubeRowMeta = cubeRowMeta;
        this.reader = reader;
    }

    public CubeInput(RowMeta cubeRowMeta, String cubeCatelog, OlapFromServiceEnum dataSourceTypeEnum, String[] selectDims, Map<String, Set<String>> dimFilters) {
        this.cubeRowMeta = cubeRowMeta;
        this.cubeCatelog = cubeCatelog;
        this.dataSourceTypeEnum = dataSourceTypeEnum;
        this.selectDims = selectDims;
        this.dimFilters = dimFilters;
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // The two-argument constructor leaves cubeCatelog null, so its prepared reader is returned
        // unchanged; the five-argument form opens a new connection and query on each call.
        if (cubeCatelog == null && reader != null) {
            return reader;
        }
        OlapConnection conn = ConnectionManager.getInstance().openConnection(cubeCatelog, dataSourceTypeEnum);
        // The two-argument OlapDataReader constructor turns on excludeStr, so a non-numeric first
        // value in any row comes back as BigDecimal.ZERO.
        reader = new OlapDataReader(conn,new OlapCommand(conn, buildSelectCommandInfo()).executeReader(StringMetadataBuilder.INSTANCE));
        return reader;
    }

    @Override
    public void close() {
        // Releases both the cube reader and the connection it was opened on.
        reader.close();
    }

    @Override
    public RowMeta getRowMeta() {
        return cubeRowMeta;
    }

    private SelectCommandInfo buildSelectCommandInfo() {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(selectDims);
        queryInfo.addMeasures(new String[] { "FMONEY" });
        for (Map.Entry<String, Set<String>> en : dimFilters.entrySet()) {
            queryInfo.addFilter(en.getKey(), en.getValue().toArray(new String[0]));
        }
        return queryInfo;
    }

}
