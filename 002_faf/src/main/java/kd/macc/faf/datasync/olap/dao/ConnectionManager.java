/*
 * Hands out one lazily created shared instance and opens OLAP connections for a cube catalog and
 * data source type. openConnection returns the connection already opened, so the caller owns it
 * and must close it, for example through ShrekOlapUtils.close.
 */
package kd.macc.faf.datasync.olap.dao;

import java.io.Serializable;

import kd.bos.olap.dataSources.OlapConnection;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.KdOlapServerHelper;

/**
 * Multidimensional database connection management
 *
 */
public class ConnectionManager  implements Serializable {

    /**
     * Inner instance
     */
    private static class InnerClass {
        private static final ConnectionManager instance = new ConnectionManager();
    }

    /**
     * Get Instance
     */
    public static ConnectionManager getInstance() {

        // The nested holder class is initialized on first access only, so the JVM builds the
        // instance lazily and exactly once.
        return InnerClass.instance;
    }

    /**
     * Private constructor
     */
    private ConnectionManager() {

    }

    /**
     * Open database connection
     */
    public OlapConnection openConnection(String cubeCatelog, OlapFromServiceEnum dataSourceTypeEnum) {
        OlapConnection conn = null;
        OlapConnection olapConnection = KdOlapServerHelper.getOlapConnection(cubeCatelog,dataSourceTypeEnum);
        olapConnection.Open();
        conn = olapConnection;
        return conn;
    }

}
