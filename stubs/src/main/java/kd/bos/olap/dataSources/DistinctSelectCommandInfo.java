// Stand-in for the Kingdee Cosmic platform: an OLAP select of the distinct member combinations of its dimensions.
package kd.bos.olap.dataSources;

public class DistinctSelectCommandInfo extends SelectCommandInfo {

    private static final long serialVersionUID = 1L;
}
