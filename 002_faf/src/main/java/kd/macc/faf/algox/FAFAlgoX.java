/*
 * Builds an ORM query input for the entity in a join link, selecting its key column and linked
 * fields under that link's filters.
 */
package kd.macc.faf.algox;

import kd.bos.algo.input.OrmInput;

public class FAFAlgoX {

    public static OrmInput createOrmInput(FAFJoinLinkInfo link) {
        return new OrmInput("pa.algox.link" + link.getEntityName(),
                link.getEntityName(),
                link.getSelectFields(),
                link.getQfilters());
    }
}
