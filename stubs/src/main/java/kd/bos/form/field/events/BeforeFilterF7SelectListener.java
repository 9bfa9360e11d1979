// Stand-in for the Kingdee Cosmic platform: listener before a filter panel's base-data picker opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
