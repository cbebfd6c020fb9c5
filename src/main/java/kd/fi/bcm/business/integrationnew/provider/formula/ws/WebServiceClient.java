package kd.fi.bcm.business.integrationnew.provider.formula.ws;


public class WebServiceClient {

    private static final WebServiceClient INSTANCE = new WebServiceClient();

    public static WebServiceClient getInstance() {
        return INSTANCE;
    }

    /**
     * Report data of an integration scheme fetched from its source system (the scheme's source
     * product), for the source organisations of the filter ("ons"): "success", "message", the rows
     * ("data") and the report data of the filter's templates ("dt", by organisation and template). The
     * source system is a remote one; the stand-in host answers for it (kd.bos.launcher.SourceSystem).
     */
    public java.util.Map<String, Object> getRptDataList(Long schemeId, java.util.Map<String, Object> filter) {
        java.util.Map<String, Object> result = new java.util.HashMap<>(4);
        kd.bos.dataentity.entity.DynamicObject scheme = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_isscheme",
                "issrc.number", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", schemeId)});
        String system = scheme == null ? null : scheme.getString("issrc.number");
        if (!kd.bos.launcher.SourceSystem.reachable(system)) {
            result.put("success", Boolean.FALSE);
            result.put("message", String.format(kd.bos.dataentity.resource.ResManager.loadKDString("来源系统 %s 不可用。", "WebServiceClient_0", "fi-bcm-business"), system));
            result.put("data", new java.util.ArrayList<>(0));
            return result;
        }
        @SuppressWarnings("unchecked")
        java.util.Collection<String> orgs = filter == null ? null : (java.util.Collection<String>) filter.get("ons");
        result.put("success", Boolean.TRUE);
        result.put("message", "");
        result.put("data", kd.bos.launcher.SourceSystem.query(system, orgs));
        if (filter != null) {
            result.put("dt", kd.bos.launcher.SourceSystem.reportData(system, filter));
        }
        return result;
    }

    /**
     * The members (numbers, each once, in the order the system answers them) of one base data of a source
     * system (by its number), as its rows name them under the base data's number. A system that does not
     * answer throws.
     */
    public java.util.List<String> getBaseDataList(String system, String baseDataNumber) {
        if (!kd.bos.launcher.SourceSystem.reachable(system)) {
            throw new kd.bos.exception.KDBizException(String.format(kd.bos.dataentity.resource.ResManager.loadKDString("来源系统 %s 不可用。", "WebServiceClient_0", "fi-bcm-business"), system));
        }
        java.util.List<String> members = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> row : kd.bos.launcher.SourceSystem.query(system, null)) {
            Object member = row.get(baseDataNumber);
            if (member != null && !members.contains(member.toString())) {
                members.add(member.toString());
            }
        }
        return members;
    }

}
