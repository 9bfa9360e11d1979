// Stand-in for the Kingdee Cosmic platform: the log of a batch data import.
package kd.bos.entity.plugin;

public class ImportLogger {
}
