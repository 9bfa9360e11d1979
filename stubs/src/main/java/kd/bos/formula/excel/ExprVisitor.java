// Stand-in for the Kingdee Cosmic platform: visits the function calls of a parsed expression.
package kd.bos.formula.excel;

public interface ExprVisitor {

    void visitFunction(String name);
}
