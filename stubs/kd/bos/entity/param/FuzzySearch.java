// Stand-in for the host platform: the fields a fuzzy search of base data looks in and shows.
package kd.bos.entity.param;

import java.util.ArrayList;
import java.util.List;

public class FuzzySearch {
    private final List<Item> items = new ArrayList<>();

    public List<Item> getItems() {
        return items;
    }

    /** A field of the search with its caption and column width. */
    public static class Item {
        private final String field;
        private final String caption;
        private final int width;

        public Item(String field, String caption, int width) {
            this.field = field;
            this.caption = caption;
            this.width = width;
        }

        public String getField() {
            return field;
        }

        public String getCaption() {
            return caption;
        }

        public int getWidth() {
            return width;
        }
    }
}
