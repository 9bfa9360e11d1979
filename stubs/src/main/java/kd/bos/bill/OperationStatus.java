// Stand-in for the Kingdee Cosmic platform: the status a bill form is opened in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
