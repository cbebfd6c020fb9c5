package kd.fi.bcm.business.adjust.model;

public class AdjustEntryConfig {

    public void clearAdjustCvtCurrencySchemeCache(long modelId) {
        // The schemes are read afresh on each call here, so no cached copy of the model's schemes exists to drop.
    }

    public void clearLossCarrySchemeCache(long modelId) {
        // Loss-carry schemes are read afresh on each call here, so no cached copy exists to drop.
    }

    public static kd.fi.bcm.business.adjust.model.AdjustEntryConfig get() {
        return INSTANCE;
    }

    private static final AdjustEntryConfig INSTANCE = new AdjustEntryConfig();


    public java.util.List<kd.fi.bcm.business.scheme.AdjustCvtCurrencyScheme> getAdjustCvtCurrencySchemes(long modelId) {
        // One scheme per stored entry-currency setting (bcm_entrycvtcurrency) of the model: its
        // business types (comma separated) and the Entity / Currency member ids of its entry rows.
        // The member scope of a row is not expanded here: the row's own member is taken.
        java.util.List<kd.fi.bcm.business.scheme.AdjustCvtCurrencyScheme> schemes = new java.util.ArrayList<>(8);
        kd.bos.dataentity.entity.DynamicObject[] settings = kd.bos.servicehelper.BusinessDataServiceHelper.load("bcm_entrycvtcurrency",
                "id,model,businesstype,entryentity.memberid,entryentity.scope,entryentity.dimension,entryentity.dimensionnum",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("model", "=", modelId)});
        for (kd.bos.dataentity.entity.DynamicObject setting : settings) {
            java.util.Set<Long> orgIds = new java.util.HashSet<>(8);
            java.util.Set<Long> curIds = new java.util.HashSet<>(8);
            java.util.Set<String> types = new java.util.HashSet<>(8);
            String typeText = setting.getString("businesstype");
            if (typeText != null) {
                for (String type : typeText.split(",")) {
                    if (!type.trim().isEmpty()) {
                        types.add(type.trim());
                    }
                }
            }
            for (kd.bos.dataentity.entity.DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                String memberId = row.getString("memberid");
                if (memberId == null || memberId.trim().isEmpty()) {
                    continue;
                }
                long id = Long.parseLong(memberId.trim());
                if ("Entity".equals(row.getString("dimensionnum"))) {
                    orgIds.add(id);
                } else if ("Currency".equals(row.getString("dimensionnum"))) {
                    curIds.add(id);
                }
            }
            schemes.add(new kd.fi.bcm.business.scheme.AdjustCvtCurrencyScheme(orgIds, types, curIds));
        }
        return schemes;
    }
}
