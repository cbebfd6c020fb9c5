package kd.fi.bcm.business.integrationnew.ctx;

import kd.fi.bcm.common.Pair;

public class IntegrateContext {
    public IntegrateContext(Pair<Long,String> model, Pair<Long,String> scheme, Pair<Long,String> currency, Pair<Long,String> scene, Pair<Long,String> year, Pair<Long,String> period, Pair<Long,String> pair, Object value) {
        // PENDING ctor formplugin/intergration/pusheasrpt/ctx/PushRpt2EasContext.java:213
    }

}
