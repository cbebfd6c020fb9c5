// Stand-in for the host platform: an entry shown as cards; rows, selection and clicks as an entry grid.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public CardEntry() {
    }
}
