/*
 * Name sync for account members. It loads the model's imported account members and matches their
 * numbers against the platform account view instead of using each member's source.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 科目导入系统差异处理
 */
public class AccountIntroduction extends AbstractIntroduction {
    /**
     * The fields loaded for each member; number and name are the ones compareAndUpdate matches and
     * changes.
     */
    protected String syncField = "number,name,storagetype";

    public AccountIntroduction(long modelId, long dimId) {
        super(modelId, dimId);
    }

    @Override
    DynamicObject[] getNeedDimensionMembers() {
        String entityName = "bcm_accountmembertree";
        return BusinessDataServiceHelper.load(entityName, this.syncField, this.getSystemTypeOfBcmTreeMember().toArray());
    }


    /**
     * 获取成员的基础资料信息
     */
    @Override
    public Map<String, Map<String, String>> getSystemBasisInfo(DynamicObject[] dys) {
        // Member numbers are made distinct. Every platform account view row is then read with no
        // status filter, and a number that appears twice keeps the last row's name.
        Set<String> bcmNumber = Arrays.stream(dys).map(x -> x.getString("number")).collect(Collectors.toSet());
        String selectFields_A = "number,name";
        QFilter idQf = new QFilter("id", "!=", 0L);
        DynamicObjectCollection accounts = QueryServiceHelper.query("bd_accountview", selectFields_A, new QFilter[]{idQf});
        Map<String, String> glBaseDataNumber2Name = new HashMap<>(16);
        for (DynamicObject account : accounts) {
            glBaseDataNumber2Name.put(account.getString("number"), account.getString("name"));
        }
        Map<String, Map<String, String>> routeNumber = new HashMap<>(16);
        for (String number : bcmNumber) {
            String name = glBaseDataNumber2Name.get(number);
            // Numbers that are absent from the platform get no entry, so compareAndUpdate leaves
            // those members unchanged.
            if (name != null) {
                Map<String, String> ele = new HashMap<>(8);
                ele.put("name",name);
                routeNumber.put(number, ele);
            }
        }
        return routeNumber;
    }

    /**
     * Delegates unchanged to the shared rename, save, log and share-node sync.
     */
    @Override
    protected int compareAndUpdate(DynamicObject[] dys, Map<String, Map<String, String>> routeNumber) {
        return super.compareAndUpdate(dys, routeNumber);
    }
}
