package kd.fi.bcm.business.scheme;

import java.util.Set;

public class AdjustCvtCurrencyScheme {
    private Set<Long> curIds;

    public Set<Long> getCurIds() {
        return curIds;
    }
}
