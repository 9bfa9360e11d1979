// Stand-in for the Kingdee Cosmic platform: the root appearance of a list form.
package kd.bos.metadata.list;

import kd.bos.metadata.form.FormAp;

public class ListFormAp extends FormAp {

    private String language;
    private String showType;
    private int lockStyle;
    private String pkId;

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public void setLockStyle(int lockStyle) {
        this.lockStyle = lockStyle;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }
}
