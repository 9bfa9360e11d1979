// Stand-in for the Kingdee Cosmic platform: an item of entity metadata (an entity or a field); T is the item's value type.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

public abstract class EntityItem<T> extends AbstractElement {
}
