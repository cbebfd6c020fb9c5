// Stand-in for the host platform: the row picked in a spreadsheet cell's pick list, for the cell it fills.
package kd.bos.form.spread;

public class F7ItemFillBackArgs {
    private int r;
    private int c;
    private Object id;
    private String number;
    private String name;

    public F7ItemFillBackArgs() {
    }

    public F7ItemFillBackArgs(int r, int c, Object id, String number, String name) {
        this.r = r;
        this.c = c;
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    /** The primary key of the row picked (0 when none). */
    public long getId() {
        return id instanceof Number ? ((Number) id).longValue() : id == null ? 0L : Long.parseLong(id.toString());
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
