package kd.fi.bcm.business.convert.ctx;

import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class SimpleVo {
    public long id;

    public static kd.fi.bcm.business.convert.ctx.SimpleVo newOne(IDNumberTreeNode arg0) {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.convert.ctx.SimpleVo newOne(String arg0, Long arg1) {
        // TODO behaviour
        return null;
    }
}
