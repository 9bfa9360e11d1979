// Stand-in for the Kingdee Cosmic platform: a property holding a collection of objects (entry rows).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
