package kd.fi.bcm.business.integration.di.ctx;

import java.util.List;

public class DIMappedRow {
    private List<Object> tarMappedRow;
    private List<Object> srcMappedRow;

    public List<Object> getTarMappedRow() {
        return tarMappedRow;
    }

    public List<Object> getSrcMappedRow() {
        return srcMappedRow;
    }

}
