package kd.fi.bcm.business.adjust.check;

import java.util.List;
import java.util.Map;
import kd.fi.bcm.business.adjust.model.AdjustBalanceCheckModel;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AdjustBalanceCheckService {

    public AdjustBalanceCheckService(long arg0) {
    }

    public Map<String,AdjustBalanceCheckModel> checkAdjustBalance(boolean arg0, AdjustModel arg1, Sheet arg2, List<Integer> arg3) {
        // TODO behaviour
        return null;
    }

    public Map<String,AdjustBalanceCheckModel> checkAdjustBalance(boolean arg0, int arg1, AdjustModel arg2, Sheet arg3, List<Integer> arg4) {
        // TODO behaviour
        return null;
    }

    public List<String> getNonBalanceDataWithInfo(BalanceTypeEnum arg0, Map<String,AdjustBalanceCheckModel> arg1) {
        // TODO behaviour
        return null;
    }
}
