// Stand-in for the Kingdee Cosmic platform: a property holding one object of another type.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
