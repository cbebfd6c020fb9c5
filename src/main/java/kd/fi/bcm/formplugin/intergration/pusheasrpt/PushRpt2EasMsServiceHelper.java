/*
 * Answers a push-report query by building a PushRpt2EasContext from the param map and then running
 * PushRpt2EasService in extended or plain mode. The first template's spreadsheet areas decide
 * which mode is used. Every failure is logged and rethrown as a KDBizException.
 */
package kd.fi.bcm.formplugin.intergration.pusheasrpt;

import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.pusheasrpt.ctx.PushRpt2EasContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

public class PushRpt2EasMsServiceHelper {
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(PushRpt2EasMsServiceHelper.class);

    public List<Map<String, Object>> query(Map<String, Object> param) {
        log.startWatch();
        try {
            // 1.构造上下文
            PushRpt2EasContext ctx = new PushRpt2EasContext(param);

            // 2.执行查询
            List<Map<String, Object>> table = null;
            // Extended mode receives only the context, while plain mode also receives the raw
            // param map.
            boolean hasExtend = checkHasExtend(ctx);
            if (hasExtend) {
                table = new PushRpt2EasService().executeExtend(ctx);
            } else {
                table = new PushRpt2EasService().execute(ctx, param);
            }
            if (DebugServiceHelper.isDebugModel())
                log.info("--PushRpt2EasMsServiceHelper--" + table);
            return table;
        } catch (Throwable e) {
            log.error("--PushRpt2EasMsServiceHelper--error\n", e);
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
        }
    }

    /**
     * Returns true as soon as any position info in the first template's area manager carries
     * extend info. Later templates are never inspected. The list is never empty here because the
     * context constructor throws when no template is found.
     */
    private boolean checkHasExtend(PushRpt2EasContext ctx) {
        List<TemplateModel> templateModels = ctx.getTemplateModels();
        //只取第一个模板判断
        TemplateModel tmplModel = templateModels.get(0);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(tmplModel.getRptData());
        for (PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
            if (e.getExtendInfo() != null)// 存在扩展属性
                return true;
        }
        return false;
    }
}
