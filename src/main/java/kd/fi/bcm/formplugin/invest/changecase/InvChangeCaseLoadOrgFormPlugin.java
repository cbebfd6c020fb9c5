/*
 * A dialog that collects an entity, a set of period members and the isallcase flag, and returns
 * them to the parent form on OK. Model, scenario and year are filled from custom parameters when
 * the form is created. The entity F7 is restricted to the model and consolidation scheme passed in
 * and, for users who are not root, to organisations with read-write permission. Clicking period1
 * opens a multi-member period picker. Its callback caches the chosen scope as a Base64
 * DynamicScope string under period1, and the OK button returns that string as "period".
 */
package kd.fi.bcm.formplugin.invest.changecase;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MenuShowTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang.StringUtils;

public class InvChangeCaseLoadOrgFormPlugin extends AbstractBaseFormPlugin {
    /**
     * Scenario, year and period use leaf-only single F7s; entity, in NO_LEAF_KEYS, uses the common
     * type, so non-leaf members can be picked.
     */
    private static final List<String> dimKeys = Arrays.asList("scenario","year","period");
    private static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");

    /**
     * One key used in four roles: the clickable control, the callback action id, the page cache
     * key for the serialized scope and the model field that shows it.
     */
    public static final String PERIOD = "period1";
    public static final String BTN_OK = "btn_ok";

    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap();
        this.asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        this.initSingleMemberF7(map);
    }
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK,PERIOD});
        BasedataEdit entityEdit = (BasedataEdit)this.getControl("entity");
        entityEdit.addBeforeF7SelectListener(this);
    }
    public void afterCreateNewData(EventObject e) {
        String modelId = (String)this.getView().getFormShowParameter().getCustomParam("modelId");
        String scenarioId = (String)this.getView().getFormShowParameter().getCustomParam("scenarioId");
        String yearId = (String)this.getView().getFormShowParameter().getCustomParam("yearId");
        this.getModel().setValue("model",modelId);
        this.getModel().setValue("scenario",scenarioId);
        this.getModel().setValue("year",yearId);
    }
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if ("entity".equals(f7Key)) {
            List<QFilter> qFilters = new ArrayList();
            String modelId = (String)this.getView().getFormShowParameter().getCustomParam("modelId");
            // cslschemeId is read only from the show parameters and is not stored on the model; if
            // it or modelId is missing, Long.valueOf throws NumberFormatException.
            String cslschemeId = (String)this.getView().getFormShowParameter().getCustomParam("cslschemeId");
            qFilters.add(new QFilter("model", "=", Long.valueOf(modelId)));
            qFilters.add(new QFilter("cslscheme", "=", Long.valueOf(cslschemeId)));
            // The consumer runs only for users who are not root, so root users see every entity of
            // the model and scheme.
            this.permFilter(PermEnum.READWRITE, (permOrgIds) -> {
                qFilters.add(new QFilter("id", "in", permOrgIds));
            });
            BasedataEdit entityEdit = (BasedataEdit)this.getControl("entity");
            entityEdit.setQFilters(qFilters);
        }

    }
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            Map<String,Object> resultMap = new HashMap(10);
            DynamicObject entityDy = (DynamicObject) getModel().getValue("entity");
            // An empty entity field is allowed and yields a null entityNumber in the result.
            String entityNumber = entityDy != null ? entityDy.getString("number") : null;
            String isAllCase = (String) getModel().getValue("isallcase");
            // The period value is the Base64 scope string cached by closedCallBack, or null when
            // no periods were chosen.
            resultMap.put("period", this.getPageCache().get(PERIOD));
            resultMap.put("entityNumber", entityNumber);
            resultMap.put("isAllCase", isAllCase);
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        } else if (PERIOD.equals(key)) {
            String number = DimTypesEnum.PERIOD.getNumber();
            Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            // When no show parameter is created, the click does nothing.
            FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(this.getPageCache(), modelId, number, null);
            DimensionScope dimensionScope = this.getPeriodDimensionScope();
            if (para != null) {
                para.setCustomParam("sign", number);
                para.setCustomParam("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90}));
                // Members already chosen are passed as JSON so the picker can preselect them; "[]"
                // is sent when nothing is cached yet.
                para.setCustomParam(number, dimensionScope != null ? SerializationUtils.toJsonString(dimensionScope.getdimMembers()) : "[]");
                CloseCallBack closeCallBack = new CloseCallBack(this, PERIOD);
                para.setCloseCallBack(closeCallBack);
                this.getView().showForm(para);
            }
        }
    }

    /**
     * Restores the period scope cached by closedCallBack, or returns null when nothing is cached.
     */
    private DimensionScope getPeriodDimensionScope() {
        String accountScopeCache = this.getPageCache().get(PERIOD);
        if(StringUtils.isEmpty(accountScopeCache)) {
            return null;
        }
        return (DimensionScope) SerializationUtils.deSerializeFromBase64(accountScopeCache);
    }
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (PERIOD.equals(key) && closedCallBackEvent.getReturnData() != null) {
            DynamicObjectCollection selectOrg = (DynamicObjectCollection)closedCallBackEvent.getReturnData();
            // An empty selection clears both the field and the cache, so a later OK returns a null
            // period.
            if (selectOrg.isEmpty()) {
                this.getModel().setValue("period1", null);
                this.getPageCache().remove("period1");
            } else {
                SchemeContext schemeContext = new SchemeContext(this.getModelId());
                // The scope is built on the model's period dimension from the returned members;
                // its display string goes into the field and its serialized form into the cache.
                DimensionScope ds = new DimensionScope(Long.toString(this.getModelId()), schemeContext.getDimensionByNumber(DimTypesEnum.PERIOD.getNumber()), selectOrg);
                this.getModel().setValue("period1", ds.toMultiPersonalString(MenuShowTypeEnum.NUMBERNDNAME));
                this.getPageCache().put("period1", SerializationUtils.serializeToBase64(ds));
            }
        }
    }


    /**
     * For users who are not root, this passes the consumer the organisation ids whose cached
     * permission value equals permenum's value exactly. For example, a map of {"101": read-write,
     * "102": read-only} asked for READWRITE yields {101}. An empty result is still passed on,
     * giving an id filter that matches nothing. For root users the consumer is never called.
     */
    private void permFilter(PermEnum permenum, Consumer<Set<Long>> addFilter) {
        if (!Boolean.parseBoolean(this.getPlugin().getPageCache().get("isroot"))) {
            Map<String, Integer> permMap = this.getPermMapFromCache();

            Set<Long> permOrgIds = permMap.entrySet().stream().filter((entry) -> {
                return entry.getValue().intValue() == permenum.getValue();
            }).map(Map.Entry::getKey).map(Long::valueOf).collect(Collectors.toSet());
            addFilter.accept(permOrgIds);
        }
    }
}
