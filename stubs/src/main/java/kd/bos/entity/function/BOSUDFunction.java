// Stand-in for the Kingdee Cosmic platform: a user-defined function callable from expressions.
package kd.bos.entity.function;

import kd.bos.entity.formula.ExpressionContext;

public abstract class BOSUDFunction {

    /** A new instance of this function bound to the given context. */
    public abstract BOSUDFunction getInstance(ExpressionContext context);
}
