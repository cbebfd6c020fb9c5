/*
 * Runs the dialog for adding an equity relation. When a new record is created, it fills model,
 * scenario, year, period and the unit org from the caller's custom parameters and caches which
 * dimension each company lookup uses. It narrows the investing-company lookup by model, member
 * flags and the user's permissions, and the relation-type lookup by the types listed on a paper
 * template. Clicking btn_ok returns the chosen ids to the parent view and closes the dialog, but
 * only when both companies are filled; otherwise it shows an error and leaves the dialog open.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 新增股权关系
 */
public class InvSheetRelationAddPlugin extends AbstractBaseFormPlugin {
    //被投资单位
    public static final String UNITORG = "unitorg";
    //被投资单位字段名
    public static final String SHARECOMPANY = "sharecompany";
    //股权单位字段名
    public static final String INVESTCOMPANY = "investcompany";
    //股权关系类型字段名
    public static final String RELATION_TYPE = "relationtype";
    public static final String TEMPLATE_ID = "templateId";

    /**
     * Holds only the share-company key, so that field alone is set up as a single-member lookup of
     * type LEAF in initialize.
     */
    private static final List<String> dimKeys = Collections.singletonList(SHARECOMPANY);

    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click below never runs for the confirm button.
        addClickListeners("btn_ok");

        BasedataEdit investcompanyEdit = this.getControl(INVESTCOMPANY);
        // The investing-company lookup is handled by this plugin's own beforeF7Select, whereas the
        // relation-type lookup gets an inline listener.
        investcompanyEdit.addBeforeF7SelectListener(this);

        BasedataEdit relationTypeEdit = this.getControl(RELATION_TYPE);
        // Reads the multi-select basedata field invrelationtype of the bcm_papertemplate record
        // whose id is the templateId form parameter. Each result row yields one fbasedataid, so
        // collect ends up as the list of relation-type ids that the template allows. That list is
        // also passed to the lookup form as "pks".
        relationTypeEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object id = this.getFormCustomParam(TEMPLATE_ID);
            String baseDataId = String.join(".", "invrelationtype", "fbasedataid");
            DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", baseDataId, new QFBuilder("id", "=", id).toArray());
            List<Long> collect = query.stream().map(dy -> dy.getLong(baseDataId)).collect(Collectors.toList());
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("pks", collect);

            //此处额外设置一个条件，如果已经选择了关系大类，则需要使用这个大类的值过滤一下
            String categorized = InvRelationTypeConstant.CatalogEnum.relation.getCode();
            // categorized starts as the code of the relation catalog. If a relation type is
            // already chosen, its own categorized value replaces that code, and the chosen record
            // is passed to the lookup as invrelatypebase.
            DynamicObject relationtype = (DynamicObject) this.getModel().getValue("relationtype");
            if (Objects.nonNull(relationtype)) {
                formShowParameter.setCustomParam("invrelatypebase", relationtype);
                categorized = relationtype.getString("categorized");
            }
            QFilter qFilter = new QFilter("id", "in", collect);
            // For the source methods getLookUpList and setItemByIdFromClient, the category
            // condition is left off and only the template's id list filters the result.
            if (!"getLookUpList".equals(beforeF7SelectEvent.getSourceMethod())
                    && !"setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())) {
                qFilter.and(new QFilter("categorized", "=", categorized));
            }
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, String> f7Key2Dim = new HashMap<>(16);
        f7Key2Dim.put(SHARECOMPANY, DimTypesEnum.INTERCOMPANY.getNumber());
        f7Key2Dim.put(INVESTCOMPANY, DimTypesEnum.ENTITY.getNumber());
        // Serialized into the page cache under "f7Key2Dim". The share company maps to the
        // intercompany dimension number and the investing company to the entity dimension number.
        this.getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));

        //对model、scenario、year、period、unitorg赋值
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        // These casts expect the caller to have put Long values; any other numeric type in these
        // parameters throws ClassCastException.
        Long periodId = (Long) this.getView().getFormShowParameter().getCustomParam("period");
        Long fyId = (Long) this.getView().getFormShowParameter().getCustomParam("year");
        Long sceneId = (Long) this.getView().getFormShowParameter().getCustomParam("scenario");
        Long unitorgId = (Long) this.getView().getFormShowParameter().getCustomParam(UNITORG);

        this.getModel().setValue("model", modelId);
        this.getModel().setValue("scenario", sceneId);
        this.getModel().setValue("year", fyId);
        this.getModel().setValue("period", periodId);

        // Unlike the ids above, the unit org is set as a full bcm_entitymembertree record loaded
        // by its id.
        DynamicObject unitOrgDy = BusinessDataServiceHelper.loadSingle(unitorgId, "bcm_entitymembertree");
        this.getModel().setValue(UNITORG, unitOrgDy);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        // The investing company must belong to the caller's model, have isexchangerate 0, and be
        // either a leaf or an independent org. The model's entity-dimension read-or-write
        // permission filter is added on top, so only members the user may access are listed.
        if (INVESTCOMPANY.equals(f7Key)) {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
            QFilter qFilter = new QFilter("model", "=", modelId)
                    .and(new QFilter("isexchangerate", "=", "0")
                            .and(new QFilter("isleaf", "=", "1").or("isindependentorg", "=", "1")));
            String dimNumber = DimTypesEnum.ENTITY.getNumber();
            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
            qFilter.and(PermissionServiceImpl.getInstance(modelId).getReadOrWritePermFilter(dimensionId, DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id"));
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, Object> resultMap = new HashMap<>(10);
        // The two companies are returned as ids, but the relation type is returned as the whole
        // record and may be null, since only the companies are checked.
        DynamicObject shareCompanyDy = (DynamicObject) this.getModel().getValue(SHARECOMPANY);
        DynamicObject investCompanyDy = (DynamicObject) this.getModel().getValue(INVESTCOMPANY);
        DynamicObject relationType = (DynamicObject) this.getModel().getValue(RELATION_TYPE);
        //返回会先判断数据是否存在，数据已过期提示语
        if (Objects.nonNull(shareCompanyDy) && Objects.nonNull(investCompanyDy)) {
            Long shareCompanyId = shareCompanyDy.getLong("id");
            Long investCompanyId = investCompanyDy.getLong("id");
            resultMap.put(SHARECOMPANY, shareCompanyId);
            resultMap.put(INVESTCOMPANY, investCompanyId);
            resultMap.put(RELATION_TYPE, relationType);
            // Returns the map before closing, so the parent receives the data in its close
            // callback.
            this.getView().returnDataToParent(resultMap);
            this.getView().close();
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已过期，请重新选择！", "InvLimSheetPlugin_22", "fi-bcm-formplugin", new Object[0]));
        }
    }


}
