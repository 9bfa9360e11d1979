// Stand-in for the Kingdee Cosmic platform: an Input whose rows come from the caller's own iterator.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    Iterator<Object[]> createIterator();

    void close();

    RowMeta getRowMeta();
}
