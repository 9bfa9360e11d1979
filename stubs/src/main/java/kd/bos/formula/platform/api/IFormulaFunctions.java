// Stand-in for the Kingdee Cosmic platform: a library of functions that formulas can call.
package kd.bos.formula.platform.api;

import java.util.List;

import kd.bos.kscript.KScriptException;

public interface IFormulaFunctions {

    boolean existFunction(String funcName);

    String[] getAllFuncNames();

    Object evalFunction(String funcName, List list) throws KScriptException;
}
