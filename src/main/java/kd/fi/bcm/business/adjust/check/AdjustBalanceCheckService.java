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
        // One message per balance group whose debit and credit sums differ; nothing is checked when
        // the adjustment need not balance.
        List<String> infos = new java.util.ArrayList<>(8);
        if (arg0 != BalanceTypeEnum.BALANCE || arg1 == null) {
            return infos;
        }
        for (Map.Entry<String, AdjustBalanceCheckModel> e : arg1.entrySet()) {
            AdjustBalanceCheckModel m = e.getValue();
            java.math.BigDecimal debit = m.getDebitSum() == null ? java.math.BigDecimal.ZERO : m.getDebitSum();
            java.math.BigDecimal credit = m.getCreditSum() == null ? java.math.BigDecimal.ZERO : m.getCreditSum();
            if (debit.compareTo(credit) != 0) {
                StringBuilder rows = new StringBuilder();
                if (m.getRows() != null) {
                    for (Integer row : m.getRows()) {
                        if (rows.length() > 0) {
                            rows.append(',');
                        }
                        rows.append(row + 1);
                    }
                }
                infos.add(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                        "第%1$s行分录借贷不平衡（%2$s）：借方合计%3$s，贷方合计%4$s。", "AdjustBalanceCheckService_0", "fi-bcm-business"),
                        rows, e.getKey(), debit.toPlainString(), credit.toPlainString()));
            }
        }
        return infos;
    }
}
