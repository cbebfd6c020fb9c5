package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.Multimap;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.allinone.model.TreeMapVO;

public class AdjustShareDimRangeParse {
    private DynamicObjectCollection allShareOrgDC;
    private DynamicObjectCollection allSourceEntityDC;
    private List<TreeMapVO> adjBelongOrgVOs;

    public Multimap<Long,Long> findValideAdjust2OrgMapping() {
        // TODO behaviour
        return null;
    }

    public static kd.fi.bcm.business.mergecontrol.AdjustShareDimRangeParse getInstance(DynamicObjectCollection arg0, DynamicObjectCollection arg1, Multimap<Long,Long> arg2, List<TreeMapVO> arg3) {
        // TODO behaviour
        return null;
    }

    public void setAdjBelongOrgVOs(List<TreeMapVO> adjBelongOrgVOs) {
        this.adjBelongOrgVOs = adjBelongOrgVOs;
    }

    public void setAllShareOrgDC(DynamicObjectCollection allShareOrgDC) {
        this.allShareOrgDC = allShareOrgDC;
    }

    public void setAllSourceEntityDC(DynamicObjectCollection allSourceEntityDC) {
        this.allSourceEntityDC = allSourceEntityDC;
    }
}
