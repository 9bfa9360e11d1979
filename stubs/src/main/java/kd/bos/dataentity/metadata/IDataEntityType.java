// Stand-in for the Kingdee Cosmic platform: the type of a data entity (its name and properties).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    /** The table name. */
    String getAlias();

    /** The owning type of an entry type (null for a main type). */
    IDataEntityType getParent();
}
