package kd.fi.bcm.business.integrationnew.util;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.Pair;

public class SingleMapModel {

    public SingleMapModel(IIntegrateContext inteCtx) {
        // inteCtx
    }

    public void buildTar(Long value) {
        // PENDING formplugin/intergration/pusheasrpt/PushRpt2EasService.java:364; formplugin/intergration/pusheasrpt/PushRpt2EasService.java:1167
    }

    public Pair<Long, String> getSrc(String srcDimNum, String srcMembNumb) {
        // PENDING formplugin/intergration/pusheasrpt/PushRpt2EasService.java:596
        return null;
    }

}
