// Stand-in for the host platform: told when a hyperlink cell of a list is clicked.
package kd.bos.list.events;

public interface ListHyperLinkClickListener {
    void hyperLinkClick(ListHyperLinkClickEvent e);
}
