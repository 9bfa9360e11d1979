// Stand-in for the Kingdee Cosmic platform: channel of client-side actions of a view.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    Object getViewState(String controlKey);

    void invokeControlMethod(String controlKey, String methodName, Object... args);

    void preInvokeControlMethod(String controlKey, String methodName, Object... args);
}
