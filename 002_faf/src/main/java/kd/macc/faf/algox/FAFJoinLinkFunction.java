/*
 * Joins a left row with the matching row from a linked entity and appends the linked values after
 * the left columns. The result layout is every left field, then each link field with its prefixed
 * name. It pairs with FAFJoinLinkInfo, whose select list places the right key column first.
 */
package kd.macc.faf.algox;

import java.util.Arrays;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.JoinFunction;
import kd.bos.algox.RowX;

public class FAFJoinLinkFunction extends JoinFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta leftRowMeta;
    private final RowMeta newRowMeta;

    public FAFJoinLinkFunction(RowMeta leftRowMeta, FAFJoinLinkInfo link) {
        this.leftRowMeta = leftRowMeta;
        Field[] linkFields = link.getLinkFields();

        Field[] leftFields = leftRowMeta.getFields();
        // Example: 3 left fields and 2 link fields give a 5-field result, with link fields at
        // positions 3 and 4.
        Field[] fields = Arrays.copyOf(leftFields, leftFields.length + linkFields.length);

        System.arraycopy(linkFields, 0, fields, leftFields.length, linkFields.length);
        this.newRowMeta = new RowMeta(fields);

    }

    @Override
    public RowX join(RowX leftRow, RowX rightRow) {
        RowX rowX = new RowX(newRowMeta.getFieldCount());
        for (int i = 0; i < leftRowMeta.getFieldCount(); i++) {
            rowX.set(i, leftRow.get(i));
        }
        // With no matching right row, the appended columns are left unset and only the left values
        // are copied.
        if (rightRow != null) {
            // the right row starts with the join key column, which is skipped
            for (int i = leftRowMeta.getFieldCount(); i < newRowMeta.getFieldCount(); i++) {
                // For 3 left fields, result position 3 reads right column 1 and position 4 reads
                // right column 2.
                rowX.set(i, rightRow.get(i - leftRowMeta.getFieldCount() + 1));
            }
        }
        return rowX;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return this.newRowMeta;
    }
}
