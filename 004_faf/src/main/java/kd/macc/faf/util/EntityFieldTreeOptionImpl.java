/*
 * An empty concrete subclass, so create can instantiate the abstract option type.
 */
package kd.macc.faf.util;

final class EntityFieldTreeOptionImpl extends EntityFieldTreeOption{
}
