/*
 * Manages the list of investment change-type records (`bcm_invchangetype`) for one model. The
 * model id comes from the opening view's `model` parameter, which both filters the list and is
 * cached in the page cache. Pressing delete first rejects any selected row flagged `isdefault`.
 * Only if none is flagged does it run the paper-template and organisation-member reference checks,
 * whose messages are gathered into one list and shown together. After any operation the cached
 * change-type settings of the model are cleared.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

/**
 * 权益业务变动类型列表插件
 */
public class InvChangeTypeListPlugin extends AbstractBaseListPlugin {


    /**
     * Limits the list to rows whose `model` equals the `model` parameter passed in by the opening
     * view.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        //给列表加默认过滤条件(过滤模型)
        Object modelid =getView().getFormShowParameter().getCustomParam("model");
        e.getQFilters().add(new QFilter("model", "=", modelid));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object modelid =getView().getFormShowParameter().getCustomParam("model");
        if(modelid!=null){
            // The id is cached as a string under `KEY_MODEL_ID`, and only when the parameter is
            // present.
            getPageCache().put("KEY_MODEL_ID", modelid.toString());
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String key = evt.getItemKey();
        if ("bar_del".equals(key)) {

            BillList billlist = this.getControl("billlistap");
            // Maps each selected row's primary key to its number, so ids returned by the query
            // below can be turned back into readable numbers for the message.
            Map<Object, String> idNumberMap = billlist.getSelectedRows().stream().collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue, ListSelectedRow::getNumber));
            Set<Object> ids = idNumberMap.keySet();

            // Of the selected ids, only those marked as default are fetched; any hit cancels the
            // delete before the reference checks run.
            QFBuilder qf = new QFBuilder("id", "in", ids);
            qf.and("isdefault", "=", true);
            DynamicObjectCollection defaultdata = QueryServiceHelper.query("bcm_invchangetype", "id", qf.toArray());
            boolean hasDefault = !defaultdata.isEmpty();
            if (hasDefault) {
                // With 5 default rows, the message lists the numbers of the first three, joined by
                // commas and followed by "...".
                String numbermsg = buildMsg(idNumberMap, defaultdata.stream().map(t -> t.get("id")), defaultdata.size());
                String msg=String.format(ResManager.loadKDString("[%s]为预置数据，不可删除！", "InvChangeTypeListPlugin_0","fi-bcm-formplugin", new Object[0]),numbermsg);
                getView().showErrorNotification(msg);
                evt.setCancel(true);
                return;
            }

            // 已被权益抵销底稿模板引用的不能删除
            // 组织维度的成员业务变更类型已经引用的也不能删除
            long modelId = this.getModelId();
            // The reference checks work on numbers rather than ids, so the selected numbers are
            // collected again as a set.
            Set<String> numbers = billlist.getSelectedRows().stream().map(ListSelectedRow::getNumber).collect(Collectors.toSet());
            List<String> checkRs = new ArrayList<>(16);
            // Both checks append to the same list, so every blocking reference is shown at once,
            // one per line, and one cancel covers all of them.
            paperUseCheck(modelId, numbers, checkRs);
            orgUseCheck(modelId, numbers, checkRs);
            if (!checkRs.isEmpty()) {
                String deleteFail = ResManager.loadKDString("删除失败。", "InvChangeTypeListPlugin_3", "fi-bcm-formplugin", new Object[0]);
                this.getView().showConfirm(deleteFail, String.join("\n", checkRs), MessageBoxOptions.OK, ConfirmTypes.Default, null);
                evt.setCancel(true);
            }
        }

    }


    /**
     * 校验组织维度的业务变更类型已被使用过的编码
     *
     * @param modelId  模型id
     * @param numbers  需要校验的权益业务变动类型编码集合
     * @param checkRs 校验结果集
     */
    private void orgUseCheck(long modelId, Set<String> numbers, List<String> checkRs) {
        // Called by `checkChangeTypeUsed` once for each reference it reports, given the
        // change-type number and the organisation member's long number.
        BiConsumer<String, String> orgCheckAction = (changeTypeNumber, orgLongNumber) -> {
            String msg=String.format(ResManager.loadKDString("[%1$s]已被组织维度成员[%2$s]业务变更类型引用", "InvChangeTypeListPlugin_2", "fi-bcm-formplugin", new Object[0]), changeTypeNumber, orgLongNumber);
            checkRs.add(msg);
        };
        OrgServiceHelper.checkChangeTypeUsed(modelId, numbers, orgCheckAction);
    }

    /**
     * 校验权益抵销底稿模板中是否有引用该权益业务变动类型
     *
     * @param modelId  模型id
     * @param numbers  需要校验的权益业务变动类型编码集合
     * @param checkRs 校验结果集
     */
    private void paperUseCheck(long modelId, Set<String> numbers, List<String> checkRs) {
        // The paper-template check is keyed by relation-type id, so numbers are first resolved to
        // ids, and the callback maps each reported id back to its number for the message.
        Map<Long, String> relationTypeId2Numbers = InvRelationTypeHelper.getIdsByNumber(modelId, numbers);
        BiConsumer<String, Long> paperCheckAction = (paperNumber, relationTypeId) -> {
            String msg=String.format(ResManager.loadKDString("[%1$s]已被权益抵销底稿模板【%2$s】引用", "InvChangeTypeListPlugin_4", "fi-bcm-formplugin", new Object[0]), relationTypeId2Numbers.get(relationTypeId), paperNumber);
            checkRs.add(msg);
        };
        PaperTemplateService.checkRelationTypeUsed(relationTypeId2Numbers.keySet(), paperCheckAction);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after every operation, successful or not, so that later reads of the model's
        // change-type settings are not served stale data.
        InvestServiceHelper.clearInvChangetypeSettingCache(getModelId());
    }

    /**
     * 构建提示信息中的编码，最多列出3个，超出时以省略号结尾
     */
    private String buildMsg(Map<Object, String> idNumberMap, Stream<Object> stream, int sz) {

        // `sz` is passed in separately because the stream is cut to 3 elements and cannot report
        // the full count; for example, `sz` 2 gives "A,B" and `sz` 4 gives "A,B,C...".
        StringJoiner idmsg = new StringJoiner(",");
        stream.limit(3).forEach(id -> idmsg.add(idNumberMap.get(id)));
        return sz > 3 ? idmsg.toString() + "..." : idmsg.toString();
    }
}
