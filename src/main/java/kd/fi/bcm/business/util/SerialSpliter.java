package kd.fi.bcm.business.util;

import java.util.ArrayList;

import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.Pair;

public class SerialSpliter {
    private final Pairs pairs = new Pairs();

    /**
     * Splits a serial of dimension/member pairs, written as "dim:member" joined by '|'
     * (SystemSeparatorChar.S_SPLIT; '#' is read as a joiner too). Parts without ':' are skipped.
     */
    public SerialSpliter(String serial) {
        if (serial == null || serial.isEmpty()) {
            return;
        }
        for (String part : serial.split("[|#]")) {
            int idx = part.indexOf(SystemSeparatorChar.COLON_SPLIT);
            if (idx > 0) {
                pairs.add(Pair.onePair(part.substring(0, idx), part.substring(idx + 1)));
            }
        }
    }

    public Pairs getPairs() {
        return pairs;
    }

    /** The pairs in serial order. */
    public static class Pairs extends ArrayList<Pair<String, String>> {
        private static final long serialVersionUID = 1L;

        public Pair<String, String> getPair(int index) {
            return get(index);
        }
    }

}
