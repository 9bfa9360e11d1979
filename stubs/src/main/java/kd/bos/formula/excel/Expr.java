// Stand-in for the Kingdee Cosmic platform: a parsed Excel-style expression.
package kd.bos.formula.excel;

public interface Expr {

    /** Shows every function call of the expression to the visitor. */
    void accept(ExprVisitor visitor);
}
