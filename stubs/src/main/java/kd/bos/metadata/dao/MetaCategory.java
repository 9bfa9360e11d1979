// Stand-in for the Kingdee Cosmic platform: the kinds of metadata the registry stores.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity,
    Form
}
