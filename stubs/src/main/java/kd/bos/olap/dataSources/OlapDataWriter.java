// Stand-in for the Kingdee Cosmic platform: writes rows into an OLAP cube.
package kd.bos.olap.dataSources;

public interface OlapDataWriter extends AutoCloseable {

    @Override
    void close();
}
