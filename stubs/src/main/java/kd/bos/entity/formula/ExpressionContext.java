// Stand-in for the Kingdee Cosmic platform: the context an expression's user-defined functions run in.
package kd.bos.entity.formula;

public interface ExpressionContext {
}
