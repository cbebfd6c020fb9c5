package kd.fi.bcm.business.carry;

import java.util.Set;
import kd.fi.bcm.common.Pair;

public class CarryContext {

    public CarryContext(Pair<Long,String> modelPair, Pair<Long,String> entityPair, Pair<Long,String> scenePair, Pair<Long,String> yearPair, Pair<Long,String> periodPair, Pair<?,?> processedCurrencyPair, Set<String> entities, Set<String> accounts, Set<String> cts) {
    }

    public CarryContext(Pair<Long,String> modelPair, String entityPair, String scenePair, String yearPair, String periodPair, String processedCurrencyPair, Set<String> entities, Set<String> accounts, Set<String> cts) {
    }
}
