package kd.fi.bcm.business.integration.di.ctx;

import kd.fi.bcm.common.Pair;

public class DIIntegrateContext {
    public DIIntegrateContext(Pair<Long,String> model, Pair<Long,String> scheme, Pair<Long,String> currency, Pair<Long,String> scene, Pair<Long,String> year, Pair<Long,String> period, Pair<Long,String> pair, Object value) {
        // PENDING ctor formplugin/intergration/di/pusheasrpt/DIPushRpt2EasContext.java:147
    }

}
