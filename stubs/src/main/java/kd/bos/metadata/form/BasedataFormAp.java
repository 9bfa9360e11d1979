// Stand-in for the Kingdee Cosmic platform: the root appearance of a base-data form, with the metadata of its list.
package kd.bos.metadata.form;

public class BasedataFormAp extends FormAp {

    private FormMetadata listMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }
}
