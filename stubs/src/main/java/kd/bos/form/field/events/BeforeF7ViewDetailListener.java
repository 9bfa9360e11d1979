// Stand-in for the Kingdee Cosmic platform: listener before a base-data field opens the picked record.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {

    void beforeF7ViewDetail(BeforeF7ViewDetailEvent e);
}
