package kd.fi.bcm.spread.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

public class FillDataUtils implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The virtual currency members of the organisation's model, entity currency (EC) first, then
     * parent currency (PC); empty when the organisation is not found.
     */
    public static List<DimMember> getVirtualCurr(Long orgId) {
        List<DimMember> result = new ArrayList<>(2);
        DynamicObject org = orgId == null ? null
            : QueryServiceHelper.queryOne("bcm_entitymembertree", "id,model", new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return result;
        }
        Dimension currency = new Dimension("Currency", "Currency", null);
        for (String number : new String[] {CurrencyEnum.EC.getNumber(), CurrencyEnum.PC.getNumber()}) {
            DynamicObject member = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name",
                new QFilter[] {new QFilter("model", "=", org.getLong("model")), new QFilter("number", "=", number)});
            if (member != null) {
                DimMember m = new DimMember(member.getString("name"), member.getString("number"), null, currency);
                m.setId(member.getLong("id"));
                result.add(m);
            }
        }
        return result;
    }
}
