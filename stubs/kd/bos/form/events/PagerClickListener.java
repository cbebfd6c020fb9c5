// Stand-in for the host platform: told when a list pager is clicked.
package kd.bos.form.events;

public interface PagerClickListener {
    void pagerClick(PagerClickEvent e);
}
