// Stand-in for the Kingdee Cosmic platform: kinds of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default,
    Delete,
    Save
}
