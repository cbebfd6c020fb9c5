// Stand-in for the host platform: the editor of a date field, with the dates one may pick.
package kd.bos.form.field;

import java.util.Date;

public class DateEdit extends FieldEdit {
    private Date minDate;
    private Date maxDate;

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }

    @Override
    protected String state() {
        return super.state() + ", range=" + minDate + ".." + maxDate;
    }
}
