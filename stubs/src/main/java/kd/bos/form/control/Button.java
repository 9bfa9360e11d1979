// Stand-in for the Kingdee Cosmic platform: a button control.
package kd.bos.form.control;

public class Button extends Control {
}
