// Stand-in for another app of the host platform, the general ledger (fi/gl): its common assists are the rows entered on
// the plain page gl_commonassist (number, name, the account table they belong to and the assist's key).
package kd.bos.servicehelper.apps.fi.gl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonAssistService {

    /** The ledger's common assists in number order, each with its number, name, account table and key. */
    public List<Map<String, Object>> getCommonAssist() {
        List<Map<String, Object>> assists = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gl_commonassist", "number,name,accounttable.number,accounttable.name,assistkey", null, "number")) {
            Map<String, Object> assist = new HashMap<>(8);
            assist.put("commonAssistNumber", row.getString("number"));
            assist.put("commonAssistName", row.getString("name"));
            assist.put("accountTableNumber", row.getString("accounttable.number"));
            assist.put("accountTableName", row.getString("accounttable.name"));
            assist.put("commonAssistKey", row.getString("assistkey"));
            assists.add(assist);
        }
        return assists;
    }
}
