package kd.fi.bcm.business.util;

import java.util.List;
import kd.fi.bcm.common.Pair;

public class SerialSpliter {
    private List<Pair<String, String>> pairs;

    public SerialSpliter(String serial) {
        // serial
    }

    public List<Pair<String, String>> getPairs() {
        return pairs;
    }

}
