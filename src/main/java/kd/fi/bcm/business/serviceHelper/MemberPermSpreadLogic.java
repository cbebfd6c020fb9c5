package kd.fi.bcm.business.serviceHelper;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

public class MemberPermSpreadLogic {

    public MemberPermSpreadLogic() {
    }

    public Map<Long,Integer> buildMemberPerm(List<DynamicObject> arg0, String arg1, Long arg2) {
        // TODO behaviour
        return null;
    }

    public DynamicObjectCollection getAllMemberPerms(String arg0, QFilter[] arg1) {
        // TODO behaviour
        return null;
    }

    public Object getLimitedModelListByUser(ApplicationTypeEnum arg0, boolean arg1, boolean arg2) {
        // TODO behaviour
        return null;
    }
}
