/*
 * Decides whether a report sheet is read-only by running ordered checks on the plugin's template,
 * the merge-control quote lock, and the process and audit trail members picked in the spread
 * filter. The first check that returns decides the result, so the order of the member rules
 * controls which writable or locked case wins. The static checkCWP maps a process and audit trail
 * pair through an organization-specific association table, then asks EffectCombChecker whether
 * that pair is a CWP combination.
 */
package kd.fi.bcm.formplugin.report.style;

import com.google.common.collect.Table;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;

public class LockSheetLogic {
    public static final String LOCKSHEET = "locksheet";
    private AbstractMultiReportPlugin plugin;
    /**
     * Dimension selections keyed by type; scenario, year, period and entity values are parsed with
     * toString and Long.valueOf, so they must hold numeric ids.
     */
    private Map<DimTypesEnum,Object> map;
    private DynamicObject orgCurrency;
    private boolean isLeaf;
    private boolean isView;
    private boolean isCSTE;

    public LockSheetLogic(AbstractMultiReportPlugin plugin, Map<DimTypesEnum,Object> map, DynamicObject orgCurrency, boolean isLeaf, boolean isCSTE, boolean isCWP, boolean isView) {
        this.plugin = plugin;
        this.map = map;
        this.orgCurrency = orgCurrency;
        this.isLeaf = isLeaf;
        this.isCSTE = isCSTE;
        this.isView = isView;
    }

    /**
     * Returns true for read-only. Checks run in order: missing org currency, view mode, read-only
     * template, quote lock, then member rules. The final fallback locks only when both process and
     * audit trail numbers are non-empty and no earlier rule allowed writing.
     */
    public boolean checkIsOnlyRead() {
        if (orgCurrency == null)
            return true;
        if (isView) {
            return true;
        }
        if (plugin.getTemplateModel().getIsOnlyRead())
            return true;
        // The quote lock is tested only when all four keys are present; if any key is absent this
        // check is skipped rather than treated as locked.
        if(map.containsKey(DimTypesEnum.SCENARIO) && map.containsKey(DimTypesEnum.YEAR) && map.containsKey(DimTypesEnum.PERIOD) && map.containsKey(DimTypesEnum.ENTITY)){
            boolean quoteLocked = MergeControlHelper.isQuoteLocked(
                    plugin.getModelId(),
                    Long.valueOf(map.get(DimTypesEnum.SCENARIO).toString()),
                    Long.valueOf(map.get(DimTypesEnum.YEAR).toString()),
                    Long.valueOf(map.get(DimTypesEnum.PERIOD).toString()),
                    Long.valueOf(map.get(DimTypesEnum.ENTITY).toString()));
            if (quoteLocked) {
                return true;
            }
        }
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(plugin.getModelId());
        String bpNum = SpreadMemUtil.getMemFromFilter(plugin.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        String atNum = SpreadMemUtil.getMemFromFilter(plugin.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        // The association table is cached per thread under "assoMembInModel". The static checkCWP
        // caches its own table under a key that includes the model and organization.
        Table<String, String, String> assoMembs = (Table)ThreadCache.get("assoMembInModel", () -> {
            return AssoStorageMemUtil.getAllAssoMembers(plugin.getModelId());
        });
        // Filter members are replaced by their associated member where the table has an entry, so
        // every later rule compares the mapped numbers.
        if (assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), bpNum)) {
            bpNum = assoMembs.get(DimTypesEnum.PROCESS.getNumber(), bpNum);
        }
        if (assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), atNum)) {
            atNum = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), atNum);
        }
        DynamicObjectCollection atdoc = ReportContextProvider.getDataSourceAT(plugin.getModelId());
        // Audit trails whose datasource string contains "1" form one list, and those containing
        // the table-adjustment index form another; processes get the same "1" filter below.
        List<String> inputaATNums = atdoc.stream().filter(d->d.getString("datasource").contains("1")).map(m->m.getString("number")).collect(Collectors.toList());
        List<String> adjATNums = atdoc.stream().filter(d->d.getString("datasource").contains(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map(m->m.getString("number")).collect(Collectors.toList());
        DynamicObjectCollection bpdoc = ReportContextProvider.getDataSourceBp(plugin.getModelId());
        List<String> inputBPNums = bpdoc.stream().filter(d->d.getString("datasource").contains("1")).map(m->m.getString("number")).collect(Collectors.toList());
        // In CSTE mode only these lists matter. For example, a process missing from inputBPNums
        // returns true whatever the audit trail is, and the audit trail list is consulted only
        // when the model has that dimension.
        if (isCSTE) {
            if (!inputBPNums.contains(bpNum) || (!inputaATNums.contains(atNum) && existAuditTrailDimension))
                return true;
            else
                return false;
        }

        // "RAdj" is writable with an adjustment audit trail or no audit trail dimension; the null
        // check keeps equals from being called on a null number.
        if (bpNum != null && bpNum.equals("RAdj") && (adjATNums.contains(atNum) || !existAuditTrailDimension)) {
            return false;
        }
        EffectCombChecker ecc = new EffectCombChecker(plugin.getModelId());
        if (ecc.checkCWP(bpNum, atNum)) {
            return false;
        }
        if("rpt".equalsIgnoreCase(plugin.getBizAppId()) && ecc.checkWPforRpt(bpNum, atNum))
            return false;
        // This CWP audit trail lock runs after checkCWP and the "rpt" check, so those writable
        // exits take priority; "ERAdj" is exempt.
        if (!"ERAdj".equals(bpNum) && existAuditTrailDimension ) {
            if (ecc.getAtCWPNums().contains(atNum))
                return true;
        }
        // Writable when the process is writable for this leaf state and, if the model has an audit
        // trail dimension, the audit trail is writable too.
        if (ecc.checkBpCanWrite(isLeaf, bpNum)) {
            if (!existAuditTrailDimension || ecc.checkAtCanWrite(atNum)) {
                return false;
            }
        }
        // An empty process or audit trail number falls through as writable instead of reaching the
        // final lock.
        if (StringUtils.isEmpty(bpNum) || StringUtils.isEmpty(atNum)) {
            return false;
        }
        return true;
    }

	/**
	 * With modelId 5 and org "X" the cache key is "assoMembInModel_5_X", so each model and
	 * organization pair gets its own thread-cached table that leaves out that organization's
	 * associations.
	 */
	public static boolean checkCWP(long modelId, String pbNum, String atNum, String org) {
		Table<String, String, String> assoMembs = (Table)ThreadCache.get("assoMembInModel_" + modelId + "_" + org, () -> {
           return AssoStorageMemUtil.getAllAssoMembersExcludeOrg(MemberReader.findModelNumberById(modelId), org);
        });
		if (assoMembs.contains(DimTypesEnum.PROCESS.getNumber(), pbNum)) {
            pbNum = assoMembs.get(DimTypesEnum.PROCESS.getNumber(), pbNum);
		}
        if (assoMembs.contains(DimTypesEnum.AUDITTRIAL.getNumber(), atNum)) {
            atNum = assoMembs.get(DimTypesEnum.AUDITTRIAL.getNumber(), atNum);
        }
		boolean checkCWP = new EffectCombChecker(modelId).checkCWP(pbNum, atNum);
        return checkCWP;
    }
}
