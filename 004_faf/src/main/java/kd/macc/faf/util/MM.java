/*
 * Callback that fills the fresh map M.kv hands it and returns the map to be stored.
 */
package kd.macc.faf.util;

public interface MM {

    M map(M m);
}
