/*
 * Pairs an id with a number; equality and hash cover both, so two items with the same id but
 * different numbers differ, and toString gives only the number.
 */
package kd.fi.bcm.business.model;

import java.io.Serializable;
import java.util.Objects;

/** A member or object reduced to its id and number. */
public class SimpleItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long id;
    public String number;

    public SimpleItem(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    /** @param id the id as a number or as its text (null stays null) */
    public static SimpleItem newOne(Object id, Object number) {
        // The id stays null for null or blank text.
        Long l = null;
        if (id instanceof Number) {
            // Any Number is cut to its long value, so 12.7 becomes 12.
            l = ((Number) id).longValue();
        } else if (id != null && !String.valueOf(id).trim().isEmpty()) {
            // Text is trimmed, then parsed, so " 42 " gives 42; text that is not a whole number
            // makes Long.valueOf throw NumberFormatException.
            l = Long.valueOf(String.valueOf(id).trim());
        }
        return new SimpleItem(l, number == null ? null : String.valueOf(number));
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SimpleItem)) {
            return false;
        }
        SimpleItem other = (SimpleItem) o;
        return Objects.equals(id, other.id) && Objects.equals(number, other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, number);
    }

    @Override
    public String toString() {
        return number;
    }
}
