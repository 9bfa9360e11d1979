// Stand-in for the Kingdee Cosmic platform: the base of data entities (typed, with a primary key value).
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

    public abstract IDataEntityType getDataEntityType();

    public abstract Object getPkValue();
}
