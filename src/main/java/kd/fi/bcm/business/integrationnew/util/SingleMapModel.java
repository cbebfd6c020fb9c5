package kd.fi.bcm.business.integrationnew.util;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.common.Pair;

public class SingleMapModel {

    public SingleMapModel(IIntegrateContext inteCtx) {
        // inteCtx
    }

    public void buildTar(Long value) {
        // Missing: the member mapping rows this reverse lookup reads (source member fields of the mapping entries) are not named in this repo.
    }

    public Pair<Long, String> getSrc(String srcDimNum, String srcMembNumb) {
        // Missing: the member mapping rows this reverse lookup reads (source member fields of the mapping entries) are not named in this repo.
        return null;
    }

}
