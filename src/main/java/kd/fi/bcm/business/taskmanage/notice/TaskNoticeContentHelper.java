package kd.fi.bcm.business.taskmanage.notice;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * Placeholders a task notice's content may hold: "{dimension number}" for each dimension of the
 * model (replaced by the task's member of that dimension), and with activities also "{task}" and
 * "{activity}" (the task template's and the activity's names).
 */
public class TaskNoticeContentHelper {

    public static final String TASK = "{task}";
    public static final String ACTIVITY = "{activity}";

    /** The placeholder items (name, placeholder) and the tip that explains them. */
    public static Pair<List<ComboItem>, String> getNoticeDim(Long modelId, boolean withActivity) {
        List<ComboItem> items = new ArrayList<>();
        if (withActivity) {
            items.add(new ComboItem(new LocaleString(kd.bos.dataentity.resource.ResManager.loadKDString("任务", "TaskNoticeContentHelper_0", "fi-bcm-business")), TASK));
            items.add(new ComboItem(new LocaleString(kd.bos.dataentity.resource.ResManager.loadKDString("活动", "TaskNoticeContentHelper_1", "fi-bcm-business")), ACTIVITY));
        }
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,name",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
            items.add(new ComboItem(new LocaleString(dim.getString("name")), "{" + dim.getString("number") + "}"));
        }
        String tip = kd.bos.dataentity.resource.ResManager.loadKDString(
                "选择后在通知内容末尾插入占位符，发送时替换为任务对应的名称或维度成员。", "TaskNoticeContentHelper_2", "fi-bcm-business");
        return Pair.onePair(items, tip);
    }
}
