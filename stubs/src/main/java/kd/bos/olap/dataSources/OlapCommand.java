// Stand-in for the Kingdee Cosmic platform: a select command sent over an OLAP connection.
package kd.bos.olap.dataSources;

import kd.bos.olap.metadata.StringMetadataBuilder;

public class OlapCommand {

    private final OlapConnection connection;
    private final SelectCommandInfo commandInfo;

    public OlapCommand(OlapConnection connection, SelectCommandInfo commandInfo) {
        this.connection = connection;
        this.commandInfo = commandInfo;
    }

    public OlapConnection getConnection() {
        return connection;
    }

    public SelectCommandInfo getCommandInfo() {
        return commandInfo;
    }

    public OlapDataReader executeReader(StringMetadataBuilder metadataBuilder) {
        throw new UnsupportedOperationException("stand-in: OLAP server (executeReader)");
    }
}
