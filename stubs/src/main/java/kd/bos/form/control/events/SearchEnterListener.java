// Stand-in for the Kingdee Cosmic platform: listener of search box entries.
package kd.bos.form.control.events;

public interface SearchEnterListener {

    void search(SearchEnterEvent e);
}
