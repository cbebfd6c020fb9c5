package kd.fi.bcm.business.invest.sheet;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.spread.domain.Cell;

import java.util.Set;
import kd.fi.bcm.common.Tuple;

public class InvElimSpreadGenerateService {

    private final long modelId;
    private final Long sceneId;
    private final Long yearId;
    private final Long periodId;
    private final Long orgId;
    private final List<DynamicObject> sheetList;

    public InvElimSpreadGenerateService(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        this(modelId, sceneId, yearId, periodId, orgId, new java.util.ArrayList<>(0));
    }

    /** The key of one relation row of the sheet: unit org, shareholder, investee, relation type and category joined by "|". */
    public static String packRelaKey(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        return String.join("|", String.valueOf(unitOrg), String.valueOf(shareholder), String.valueOf(investOrg),
                String.valueOf(relationType), String.valueOf(categorized));
    }

    /**
     * Lays out the sheets from their templates and shareholdings: (count generated, ids of the sheets
     * generated, error message).
     * Missing: the layout engine of elimination sheets (relation rows/columns from the shareholdings,
     * template formulas) is not in this repo, so nothing is generated and the message says so.
     */
    public Tuple<Integer, Set<Long>, String> generate() {
        String msg = sheetList.isEmpty() ? "" : kd.bos.dataentity.resource.ResManager.loadKDString(
                "抵销底稿生成引擎不可用，未生成底稿。", "InvElimSpreadGenerateService_0", "fi-bcm-business", new Object[0]);
        return new Tuple<>(0, new java.util.HashSet<>(0), msg);
    }

    /** As packRelaKey, for a relation row addressed by its elimination (entry) ids; joined by "_". */
    public static String packRelaKeyEid(String unitOrg, String shareholder, String investOrg, String relationType, String categorized) {
        return String.join("_", String.valueOf(unitOrg), String.valueOf(shareholder), String.valueOf(investOrg),
                String.valueOf(relationType), String.valueOf(categorized));
    }

    /**
     * Account id -> relation key (packRelaKey / packRelaKeyEid) -> stored value / entry id of the sheet's
     * extended data model for the org, scenario, year and period (as InvElimPaperGenerateService.saveExtData keeps them).
     */
    public com.google.common.collect.Table<String, String, Object> getTemp2CalValueTable(String dataModel) {
        com.google.common.collect.Table<String, String, Object> table = com.google.common.collect.HashBasedTable.create();
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(InvElimPaperGenerateService.SHEET_DATA,
                "id,account,unitorg,shareholder,investee,relationtype,categorized,value",
                InvElimPaperGenerateService.sheetDataFilter(modelId, sceneId, yearId, periodId, orgId, dataModel))) {
            String account = row.getString("account");
            if (row.get("value") != null) {
                table.put(account, packRelaKey(row.getString("unitorg"), row.getString("shareholder"), row.getString("investee"),
                        row.getString("relationtype"), row.getString("categorized")), row.get("value"));
            }
            table.put(account, InvElimPaperGenerateService.relationKeyOf(row), row.getLong("id"));
        }
        return table;
    }

    public InvElimSpreadGenerateService(long modelId, Long sceneId, Long yearId, Long periodId, Long orgId, List<DynamicObject> sheetList) {
        this.modelId = modelId;
        this.sceneId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.orgId = orgId;
        this.sheetList = sheetList == null ? new java.util.ArrayList<>(0) : sheetList;
    }

    /**
     * The category of the relation the cell stands for: its "categorized" user object (relation or
     * change type, InvRelationTypeConstant.CatalogEnum), a plain relation when it carries none.
     */
    public static String getCategorized(Cell rltCell) {
        Object categorized = rltCell == null ? null : rltCell.getUserObject("categorized");
        return categorized == null || categorized.toString().isEmpty() ? "1" : categorized.toString();
    }

}
