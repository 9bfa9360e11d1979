// Stand-in for the Kingdee Cosmic platform: kinds of message box.
package kd.bos.form;

public enum MessageTypes {
    Default,
    Commit
}
