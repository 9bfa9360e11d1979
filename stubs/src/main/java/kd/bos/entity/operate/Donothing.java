// Stand-in for the Kingdee Cosmic platform: an operation that runs only its plug-ins of a form.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
