// Stand-in for the Kingdee Cosmic platform: ways to show a form.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage,
    InContainer,
    NonModal,
    Floating
}
