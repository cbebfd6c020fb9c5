/*
 * Works out which share organisations each report adjustment is shared to. getInstance takes the
 * share settings, the adjustments and a member-to-organisations map, and setAllShareOrgDC can
 * narrow the share organisations that count. findValideAdjust2OrgMapping tests every adjustment
 * against every setting, using isSourceOf for the organisation and dimMatch for each dimension. It
 * collects adjustment id to share organisation pairs, with no pair repeated.
 */
package kd.fi.bcm.business.mergecontrol;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.allinone.model.TreeMapVO;

public class AdjustShareDimRangeParse {
    private DynamicObjectCollection allShareOrgDC;
    private DynamicObjectCollection allSourceEntityDC;
    private List<TreeMapVO> adjBelongOrgVOs;
    private DynamicObjectCollection settingDC;
    private DynamicObjectCollection reportAdjustDC;
    private Multimap<Long,Long> member2orgsMapping;

    public Multimap<Long,Long> findValideAdjust2OrgMapping() {
        // Each report adjustment is mapped to the share org of every setting whose source org is the
        // adjustment's org (same org, an org sharing its member, or an ancestor) and whose dimension
        // ranges (0 = any) hold the adjustment's dimensions.
        Multimap<Long, Long> result = ArrayListMultimap.create();
        if (settingDC == null || reportAdjustDC == null) {
            return result;
        }
        Set<Long> validShareOrgs = new HashSet<>(16);
        if (allShareOrgDC != null) {
            for (DynamicObject row : allShareOrgDC) {
                validShareOrgs.add(row.getLong("id"));
            }
        }
        for (DynamicObject adjust : reportAdjustDC) {
            long belongOrg = adjust.getLong("belongorg");
            String belongLongNumber = adjust.getString("belongorg.longnumber");
            for (DynamicObject setting : settingDC) {
                long shareOrg = setting.getLong("shareorg");
                // A setting without a share organisation never matches; when the share-org list is
                // given, only its ids count, and a null list lets every share organisation
                // through.
                if (shareOrg == 0L || (allShareOrgDC != null && !validShareOrgs.contains(shareOrg))) {
                    continue;
                }
                if (!isSourceOf(setting, belongOrg, belongLongNumber)) {
                    continue;
                }
                // The setting's businesstype is compared with the adjustment's field named
                // bussnesstype; any one failing dimension skips the setting.
                if (!dimMatch(setting, "scenario", adjust, "scenario") || !dimMatch(setting, "year", adjust, "year")
                        || !dimMatch(setting, "period", adjust, "period")
                        || !dimMatch(setting, "audittrail", adjust, "audittrail")
                        || !dimMatch(setting, "businesstype", adjust, "bussnesstype")
                        || !dimMatch(setting, "journaltype", adjust, "journaltype")) {
                    continue;
                }
                Long adjustId = adjust.getLong("id");
                // ArrayListMultimap keeps duplicate entries, so this check stores a pair once even
                // when several settings give the same share organisation.
                if (!result.containsEntry(adjustId, shareOrg)) {
                    result.put(adjustId, shareOrg);
                }
            }
        }
        return result;
    }

    private boolean isSourceOf(DynamicObject setting, long belongOrg, String belongLongNumber) {
        long sourceOrg = setting.getLong("sourceorg");
        if (sourceOrg == belongOrg) {
            return true;
        }
        // A source organisation whose member maps to the adjustment's organisation in
        // member2orgsMapping also counts; member 0 and a null map skip this test.
        long sourceMember = setting.getLong("sourceorg.member");
        if (member2orgsMapping != null && sourceMember != 0L && member2orgsMapping.containsEntry(sourceMember, belongOrg)) {
            return true;
        }
        String sourceLongNumber = setting.getString("sourceorg.longnumber");
        // The ancestor test needs the separator after the prefix: source "A!B" matches "A!B!C" but
        // not "A!BC" or "A!B" itself.
        return sourceLongNumber != null && !sourceLongNumber.isEmpty() && belongLongNumber != null
                && belongLongNumber.startsWith(sourceLongNumber + "!");
    }

    private static boolean dimMatch(DynamicObject setting, String settingField, DynamicObject adjust, String adjustField) {
        Object range = setting.get(settingField);
        if (range == null) {
            return true;
        }
        // Values are compared as trimmed text: a range of " 0 " or blank accepts anything, a range
        // of 2024 matches an adjustment value 2024, and "1" does not match "01".
        String text = String.valueOf(range).trim();
        if (text.isEmpty() || "0".equals(text)) {
            return true;
        }
        Object value = adjust.get(adjustField);
        return value != null && text.equals(String.valueOf(value).trim());
    }

    /**
     * getInstance leaves allShareOrgDC unset, so until setAllShareOrgDC is called every share
     * organisation passes the filter.
     */
    public static kd.fi.bcm.business.mergecontrol.AdjustShareDimRangeParse getInstance(DynamicObjectCollection settingcollectin, DynamicObjectCollection reportAdjusts, Multimap<Long,Long> multimap, List<TreeMapVO> belongOrgVOs) {
        AdjustShareDimRangeParse parse = new AdjustShareDimRangeParse();
        parse.settingDC = settingcollectin;
        parse.reportAdjustDC = reportAdjusts;
        parse.member2orgsMapping = multimap;
        parse.adjBelongOrgVOs = belongOrgVOs;
        return parse;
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
