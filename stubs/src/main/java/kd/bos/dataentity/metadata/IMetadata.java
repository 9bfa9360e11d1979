// Stand-in for the Kingdee Cosmic platform: anything of the metadata that has a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
