// Stand-in for the Kingdee Cosmic platform: the save-and-new operation of a form.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
}
