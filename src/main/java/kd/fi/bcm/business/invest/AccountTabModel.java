package kd.fi.bcm.business.invest;

import java.util.List;

public class AccountTabModel {
    private List<Object> dyLists;

    public List<Object> getDyLists() {
        return dyLists;
    }

}
