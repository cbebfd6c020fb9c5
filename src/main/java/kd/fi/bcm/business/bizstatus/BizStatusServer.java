package kd.fi.bcm.business.bizstatus;

import java.util.Map;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

public class BizStatusServer {

    /** Why a cell of the status code is locked. */
    public static String getLockMsg(BizStatusContext statusContext, int statusCode) {
        StatusCodeEnum status = StatusCodeEnum.getByCode(statusCode);
        if (status == StatusCodeEnum.NoPermControl) {
            return kd.bos.dataentity.resource.ResManager.loadKDString("无权限锁定。", "BizStatusServer_0", "fi-bcm-business");
        }
        if (status == StatusCodeEnum.DataFlowControl) {
            return kd.bos.dataentity.resource.ResManager.loadKDString("组织已提交或已归档锁定。", "BizStatusServer_1", "fi-bcm-business");
        }
        return status == null ? null : String.format(kd.bos.dataentity.resource.ResManager.loadKDString("%s锁定。",
                "BizStatusServer_2", "fi-bcm-business"), status.name());
    }

    /** The statuses of the cells of an extension area: those of queryStatus. */
    public static Map<String,StatusResult> queryExtStatus(BizStatusContext statusContext) {
        return queryStatus(statusContext);
    }

    /**
     * The statuses of the cells asked for (key: the command's key of the cell's cross members), of the kinds asked for
     * (status codes; all when none): an organisation the user has no permission on (NoPermControl), an organisation
     * whose flow is submitted or that is archived for the cell's scenario, year and period (DataFlowControl). Cells
     * without a status are left out.
     */
    public static Map<String,StatusResult> queryStatus(BizStatusContext statusContext) {
        QueryStatusCommandInfo command = statusContext.getQueryCommandInfo();
        Map<String, StatusResult> result = new java.util.LinkedHashMap<>(16);
        java.util.List<String> dims = command.getCrossDimensions();
        java.util.List<String> members = command.getCrossMembers();
        if (dims == null || dims.isEmpty() || command.getKeyPacker() == null) {
            return result;
        }
        java.util.Collection<?> types = command.getBizStatusQueryTypes() instanceof java.util.Collection
                ? (java.util.Collection<?>) command.getBizStatusQueryTypes() : null;
        Map<String, Integer> known = new java.util.HashMap<>(16);
        for (int start = 0; start + dims.size() <= members.size(); start += dims.size()) {
            Map<String, String> cross = new java.util.LinkedHashMap<>(16);
            for (int i = 0; i < dims.size(); i++) {
                cross.put(dims.get(i), members.get(start + i));
            }
            Map<String, String> cell = new java.util.HashMap<>(command.getFixDimension());
            cell.putAll(cross);
            String org = cell.get("Entity") + "|" + cell.get("Scenario") + "|" + cell.get("Year") + "|" + cell.get("Period");
            Integer code = known.computeIfAbsent(org, key -> statusOf(command.getModelNumber(), cell, types));
            if (code != 0) {
                result.put(command.getKeyPacker().apply(cross), new StatusResult(code));
            }
        }
        return result;
    }

    /** The status code of a cell's organisation in its scenario, year and period; 0 for none. */
    private static int statusOf(String modelNumber, Map<String, String> cell, java.util.Collection<?> types) {
        kd.fi.bcm.common.cache.IDNumberTreeNode org = cell.get("Entity") == null ? null
                : kd.fi.bcm.common.cache.MemberReader.findEntityMemberByNum(modelNumber, cell.get("Entity"));
        if (org == null || org == kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode) {
            return 0;
        }
        long modelId = kd.fi.bcm.common.cache.MemberReader.findModelIdByNum(modelNumber);
        if (asked(types, StatusCodeEnum.NoPermControl) && kd.fi.bcm.business.permission.perm.PermissionServiceImpl.getInstance(modelId)
                .hasNoPerm(kd.fi.bcm.common.cache.MemberReader.getDimensionIdByNum(modelId, "Entity"), org.getId())) {
            return StatusCodeEnum.NoPermControl.getCode();
        }
        if (asked(types, StatusCodeEnum.DataFlowControl) && cell.get("Scenario") != null && cell.get("Year") != null && cell.get("Period") != null) {
            kd.fi.bcm.business.allinone.model.McStatus status = kd.fi.bcm.business.allinone.model.McStatus.getMcStatus(modelId, org.getId(),
                    kd.fi.bcm.common.cache.MemberReader.findScenaMemberByNum(modelNumber, cell.get("Scenario")).getId(),
                    kd.fi.bcm.common.cache.MemberReader.findFyMemberByNum(modelNumber, cell.get("Year")).getId(),
                    kd.fi.bcm.common.cache.MemberReader.findPeriodMemberByNum(modelNumber, cell.get("Period")).getId());
            if (status.getFlow().isSubmit() || "archive".equals(status.getArchive().getStatus())) {
                return StatusCodeEnum.DataFlowControl.getCode();
            }
        }
        return 0;
    }

    private static boolean asked(java.util.Collection<?> types, StatusCodeEnum status) {
        return types == null || types.contains(status.getCode());
    }
}
