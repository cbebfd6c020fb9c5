/*
 * Drives a dialog that copies exchange rates from a chosen source scenario, year and period into
 * the target context passed in by the opening form. On creation it reads the serialized target
 * context and caches the model id, entity id and a shared-scene flag in the page cache. In
 * shared-scene mode it also presets and hides the scenario field. The year, period and scenario
 * pickers read that cache to restrict their lists. The copy operation builds a source context from
 * the form fields, runs the copy service before the operation proceeds, and on success returns the
 * form status to the parent and closes.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.exchangeRate.ExchangeRateCopyServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 汇率复制
 */
public class ExchangeRateCopy extends AbstractBaseFormPlugin {

    private static final String FY = "fy";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";
    private static final String SCENE = "scene";
    private static final String COPY = "copy";
    private static final String ISSHARE = "isshare";
    private static final String ENTITYID = "entityid";

    /**
     * Routes all three pickers through this class's beforeF7Select, so each gets the model and
     * leaf filters built there.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit fydedit = this.getControl(YEAR);
        BasedataEdit periodedit = this.getControl(PERIOD);
        BasedataEdit scenededit = this.getControl(SCENE);
        fydedit.addBeforeF7SelectListener(this::beforeF7Select);
        periodedit.addBeforeF7SelectListener(this::beforeF7Select);
        scenededit.addBeforeF7SelectListener(this::beforeF7Select);
    }

    /**
     * Runs when the dialog opens and must come before any picker use, since beforeF7Select depends
     * on the cached model id, entity id and share flag written here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = this.getModelId();
        // Stored as text because the page cache holds strings; beforeF7Select converts it back
        // with LongUtil.toLong.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String contextStr = (String) params.get("context");
        // The context custom parameter is a serialized FixedItem whose entity and scenario
        // describe the copy target.
        FixedItem context = (FixedItem) ObjectSerialUtil.deSerializedBytes(contextStr);
        String entityId = String.valueOf(context.getEntityId());

        Boolean isShareScene = ExchangeRateShareSceneHelper.isOpenRateShare(entityId);
        this.getPageCache().put("entityid", entityId);
        // When sharing is off nothing is written under isshare, so the "1" check in beforeF7Select
        // fails and the non-shared path is taken.
        if(isShareScene ){
            this.getPageCache().put("isshare", "1");
            // In shared mode the source scenario is fixed to the target's scenario, and the field
            // is hidden so the user cannot change it.
            this.getModel().setValue("scene",context.getScenarioId());
            this.getView().setVisible(Boolean.FALSE, new String[]{"scene"});
        }
    }

    /**
     * Builds the picker filter list. Every picker is limited to leaf members of the cached model,
     * and then each field key adds its own conditions. Cancelling the event stops the picker from
     * opening.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = ((Control) beforeF7SelectEvent.getSource()).getKey();
        List<QFilter> qfilters = new ArrayList();
        qfilters.add(new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"))));
        qfilters.add(new QFilter("isleaf", "=", "1"));
        switch (f7Key) {
            case YEAR:
                // 财年过滤掉CurrentYear、LastYear
                qfilters.add(new QFilter("number", "not in", new String[]{"CurrentYear", "LastYear"}));
                break;
            case PERIOD:
                // 期间过滤掉CurrentPeriod、LastPeriod
                DynamicObject yearDy = (DynamicObject) this.getModel().getValue(YEAR);
                // Period choices depend on the year, so the picker is refused until a year is set.
                if (yearDy == null || this.getValue(YEAR) == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择财年。", "RptAdjustQueryEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // In shared mode, period ids from every entry of the map are merged into one set.
                // For example, values {10,11} and {11,12} give {10,11,12}, so any period of the
                // shared scenes for that year can be picked.
                if("1".equals(this.getPageCache().get("isshare"))) {
                    HashMap<Long, Set<Long>> maps = ExchangeRateShareSceneHelper.getRateShareScenePeriodIds(this.getPageCache()
                            .get("entityid"), yearDy.getString("number"));
                    qfilters.add(new QFilter("id", "in", maps.values().stream().flatMap(Collection::stream).collect(Collectors.toSet())));

                }else {
                    // Non-shared mode needs a chosen scenario to know which periods apply.
                    DynamicObject obj = (DynamicObject) this.getModel().getValue(SCENE);
                    if (obj == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择情景。", "GuideBasePlugin_2", "fi-bcm-formplugin", new Object[0]));
                        beforeF7SelectEvent.setCancel(true);
                        return;
                    }
                    String currentSceneId = obj.getString("id");
                    // If the scenario id is not a valid long, no id filter is added, and the list
                    // is limited only by model, leaf and the number exclusions.
                    if (LongUtil.isvalidLong(currentSceneId)) {
                        List currSceneScope = ExchangeRateShareSceneHelper.getScenePeriodIds(currentSceneId, yearDy.getString("number"));
                        qfilters.add(new QFilter("id", "in", currSceneScope));
                    }
                }
                // Applied in both modes, after the scope filter.
                qfilters.add(new QFilter("number", "not in", new String[]{"CurrentPeriod", "LastPeriod"}));
                break;
            case SCENE:
                break;
            default:
                break;
        }

        // Sets the list built here as the picker's custom filters; the scene picker gets only the
        // model and leaf filters.
        beforeF7SelectEvent.setCustomQFilters(qfilters);
    }

    /**
     * The copy runs here, before the operation itself. Any error in the result cancels the
     * operation and shows the service's message text.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        if (COPY.equals(operate.getOperateKey())) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            String contextStr = (String) params.get("context");
            // The opening context is deserialized again and serves as the copy target, while
            // getSourceContext supplies the source.
            FixedItem tgttext = (FixedItem) ObjectSerialUtil.deSerializedBytes(contextStr);
            ResultBox result = ExchangeRateCopyServiceHelper.copyData(getSourceContext(tgttext),tgttext);
            if(CollectionUtils.isNotEmpty(result.getErrorList())) {
                args.setCancel(Boolean.TRUE);
                this.getView().showErrorNotification(result.getMessageText());
            }
        }
    }

    /**
     * Builds the source context from the form: model and entity come from the target, and
     * scenario, year and period come from the chosen fields. Year and period are read without a
     * null check, so both must be set before copy runs.
     */
    private FixedItem getSourceContext(FixedItem ctx) {
        DynamicObject sourceScene = this.getModel().getDataEntity().getDynamicObject(SCENE);
        DynamicObject originfy = this.getModel().getDataEntity().getDynamicObject(YEAR);
        DynamicObject originperiod = this.getModel().getDataEntity().getDynamicObject(PERIOD);
        SimpleItem scenario = null;
        // An empty scenario field falls back to the target scenario, so the copy then moves rates
        // only across year and period.
        if (sourceScene == null) {
            scenario = SimpleItem.newOne(ctx.getScenarioId(),ctx.getScenarioNum());
        }else {
            scenario = SimpleItem.newOne(sourceScene.getLong("id"),sourceScene.getString("number"));
        }

        SimpleItem fy = SimpleItem.newOne(originfy.getLong("id"),originfy.getString("number"));
        SimpleItem period = SimpleItem.newOne(originperiod.getLong("id"),originperiod.getString("number"));
        return FixedItem.newOne(ctx.getModel(), scenario, fy, period, ctx.getEntity());
    }

    /**
     * Only a successful copy returns the form status to the parent and closes the dialog; other
     * operations leave it open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
        if (isSuccess && COPY.equals(afterDoOperationEventArgs.getOperateKey())) {
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getStatus());
            this.getView().close();
        }
    }
}
