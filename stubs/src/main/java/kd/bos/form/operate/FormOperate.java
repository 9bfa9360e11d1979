// Stand-in for the Kingdee Cosmic platform: a form operation.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
