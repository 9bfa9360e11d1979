// Stand-in for the Kingdee Cosmic platform: a select command sent over an OLAP connection.
package kd.bos.olap.dataSources;

import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.standin.olap.Cube;
import kd.bos.standin.olap.CubeReader;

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

    /** Runs the select on the cube the connection names; members come back as their numbers. */
    public OlapDataReader executeReader(StringMetadataBuilder metadataBuilder) {
        if (connection.isClosed()) {
            throw new IllegalStateException("OLAP: the connection is not open");
        }
        int fieldCount = commandInfo.getDimensions().size()
                + (commandInfo instanceof DistinctSelectCommandInfo ? 0 : commandInfo.getMeasures().size());
        return new CubeReader(Cube.open(connection.getConnectionString()).select(commandInfo), fieldCount);
    }
}
