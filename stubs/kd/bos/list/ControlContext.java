// Stand-in for the host platform: what a bill list shows besides its header rows (its entry entities).
package kd.bos.list;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ControlContext implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<Object> entryEntityDtos = new ArrayList<>();
    private String billFormId;
    private boolean lookup;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookup() {
        return lookup;
    }

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    public List<Object> getEntryEntityDtos() {
        return entryEntityDtos;
    }
}
