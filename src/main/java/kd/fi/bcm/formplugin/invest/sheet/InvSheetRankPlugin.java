/*
 * Drives a settings dialog for an investment sheet template: the spread type, show type, relation
 * types, extends model and a ranked, selectable list of float fields, all filled from the parent's
 * template model when the page is created. On confirm, the inputs are checked and compared with
 * the template to decide whether the layout must be rebuilt. If sheets were already generated,
 * changing the extends model or relation types is refused and the old values are put back.
 * Otherwise the user may be asked to confirm the rebuild, and the chosen values go back to the
 * parent as a map before the dialog closes. The float-field selection also survives rebinding
 * through a serialized row list in the page cache.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

public class InvSheetRankPlugin extends AbstractTemplateBasePlugin implements DynamicPage {
    /**
     * Resource app id passed to every ResManager.loadKDString call, so each localized text is
     * looked up under this application.
     */
    protected static final String CUR_APP = "fi-bcm-formplugin";
    private static final String EXTENDS_MODEL = "extendsmodel";
    private static final String ORDER_LIST = "orderList";
    private static final String PER_OR_SAVE = "perOrSave";
    private static final String CAN_NOT_CHANGE = "cannotChange";
    /**
     * Page cache key under which initOrderList stores the serialized selected row indexes;
     * afterBindData reads them back to restore the grid selection.
     */
    public static final String SELECT_ROWS = "selectRows";

    /**
     * Header texts for the order list; initOrderList writes each one onto the "field" column
     * header, so with one element the column simply gets this label.
     */
    private final List<String> heardListName = Collections.singletonList(
            ResManager.loadKDString("浮动项字段", "InvSheetRankPlugin_11", CUR_APP));

    /**
     * Fills the spread type combo from the enum, using each code's string form as the item value.
     * It drops any stale isNeedRebuild flag from the template model, then loads show type, spread
     * type, extends model, order list and relation types from that model.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final ComboEdit spreadType = (ComboEdit) this.getControl("spreadtype");
        final InvSheetTemplateConstant.SpreadTypeEnum[] spreadTypeEnums = InvSheetTemplateConstant.SpreadTypeEnum.values();
        final List<ComboItem> comboItems = new ArrayList<>(spreadTypeEnums.length);
        for (final InvSheetTemplateConstant.SpreadTypeEnum spreadTypeEnum : spreadTypeEnums) {
            comboItems.add(new ComboItem(new LocaleString(spreadTypeEnum.getDesc()), String.valueOf(spreadTypeEnum.getCode())));
        }
        spreadType.setComboItems(comboItems);
        final TemplateModel templateModel = this.getTemplateModel();

        this.getTemplateModel().remove("isNeedRebuild");
        // Show type is copied only when the template holds a non-blank value, so a new template
        // keeps the form's own default.
        if (!StringUtils.isBlank((CharSequence) templateModel.get("showtype"))) {
            this.getModel().setValue("showtype", templateModel.get("showtype"));
        }

        this.initSpreadType();
        this.initExtendModels(templateModel);
        this.initOrderList(templateModel);
        // Passing null makes setInvRelationType fall back to the template's saved relation types.
        this.setInvRelationType(null,templateModel);
    }
    /**
     * Registers the confirm button and sets up the relation type F7 so that it only offers enabled
     * entries of the current model.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm");
        final MulBasedataEdit rlt = (MulBasedataEdit)this.getControl("invrelationtype");

        // Runs before each F7 lookup; the extra filter narrows the list to relation-category
        // entries, and the model id is passed as a parameter to the lookup form.
        rlt.addBeforeF7SelectListener( beforeF7SelectEvent -> {
            //flag: F7默认查询或页面设置值才会有这个值
            if(!"getLookUpList".equals(beforeF7SelectEvent.getSourceMethod()) &&
                    !"setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())){
                beforeF7SelectEvent.addCustomQFilter(new QFilter("categorized","=",
                        InvRelationTypeConstant.CatalogEnum.relation.getCode()));
            }
            FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setCustomParam("model", this.getTemplateModel().getModelId());
        });

        // Applied to every lookup, including the two source methods exempted above, so model and
        // enabled status are always enforced.
        rlt.setQFilter(new QFilter("model", "=", this.getModelId()).and(
                new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode())));
    }
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control source = (Control)evt.getSource();
        final String key = source.getKey();
        if ("btn_confirm".equals(key)) {
            this.confirm();
        }
    }

    /**
     * Restores the float-field selection after binding, since binding can reset the grid's
     * selection.
     */
    @Override
    public void afterBindData(EventObject e) {
        EntryGrid orderList = (EntryGrid)this.getView().getControl(ORDER_LIST);
        String selectRowsStr = this.getPageCache().get(SELECT_ROWS);
        // This relies on initOrderList having already cached SELECT_ROWS. An empty cached list
        // selects no row, like the guarded call in initOrderList.
        List<Integer> selectRows = (List)ObjectSerialUtil.deSerializedBytes(selectRowsStr);
        // Boxed Integers are unboxed into the int[] that EntryGrid.selectRows expects; the first
        // index becomes the focused row.
        Integer[] rows = selectRows.toArray(new Integer[0]);
        int[] ints = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        if (ints.length > 0) {
            orderList.selectRows(ints, ints[0]);
        }
    }

    /**
     * Handles both dialogs raised by confirm. "perOrSave" with Yes returns the current values with
     * needRebuild forced to true. "cannotChange" reverts the relation types and extends model to
     * the template's saved values and rebuilds the order list from the saved order.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getCallBackId().equals("perOrSave") && e.getResult() == MessageBoxResult.Yes) {
            String spreadType = (String)this.getValueOnModel("spreadtype");
            String showType = (String)this.getValueOnModel("showtype");
            MulBasedataDynamicObjectCollection invRelation = (MulBasedataDynamicObjectCollection)this.getValueOnModel("invrelationtype");
            String account = (String)this.getValueOnModel("extendsmodel");
            EntryGrid control = (EntryGrid)this.getView().getControl(ORDER_LIST);
            this.returnDataCollect(spreadType, showType, invRelation, account, true, control);
        } else if (e.getCallBackId().equals("cannotChange")) {
            TemplateModel templateModel = this.getTemplateModel();
            Object extendsModel = templateModel.get("extdimid");
            DynamicObjectCollection dfRelationTypes = this.getDfRelationTypes(templateModel);
            this.getModel().setValue("invrelationtype", dfRelationTypes);
            this.getModel().setValue("extendsmodel", extendsModel);
            this.initOrderList(templateModel);
        }

    }

    /**
     * Each required input is checked in turn, and the first failure throws a KDBizException with
     * its localized message. Only then is the rebuild decision made.
     */
    private void confirm() {
        String spreadType = (String)this.getValueOnModel("spreadtype");
        KDAssert.assertFalse(StringUtils.isEmpty(spreadType), () -> new KDBizException(getInvSheetRankPlugin6() ));
        String showType = (String)this.getValueOnModel("showtype");
        KDAssert.assertFalse(StringUtils.isEmpty(showType), () -> new KDBizException(getInvSheetRankPlugin11() ));

        MulBasedataDynamicObjectCollection invRelation = (MulBasedataDynamicObjectCollection)this.getValueOnModel("invrelationtype");
        KDAssert.assertFalse(invRelation.isEmpty(), () -> new KDBizException(getInvSheetRankPlugin7() ));
        String account = (String)this.getValueOnModel("extendsmodel");
        KDAssert.assertFalse(StringUtils.isEmpty(account), () -> new KDBizException(getInvSheetRankPlugin3() ));
        EntryGrid control = (EntryGrid)this.getView().getControl(ORDER_LIST);
        int[] selectRows = control.getSelectRows();
        KDAssert.assertFalse(selectRows.length == 0, () -> new KDBizException(getInvSheetRankPlugin4() ));

        // For example, a template with no saved spread type always needs a rebuild, because a null
        // source never equals the chosen string. Since the template has no spread type, the
        // overwrite prompt below is skipped and the data is returned at once.
        boolean needRebuild = this.isNeedRebuild(spreadType, account, invRelation);
        //已生成底稿，增减份额类型不会更新
        if (needRebuild && !this.checkInvLimSheet(account, invRelation)) {
            return;
        }
        // The overwrite prompt appears only when an existing layout would be replaced, meaning a
        // rebuild is needed and the template already had a spread type.
        if (needRebuild && !Objects.isNull(this.getTemplateModel().get("spreadtype"))) {
            this.getView().showConfirm(getInvSheetRankPlugin5(), MessageBoxOptions.YesNo, new ConfirmCallBackListener("perOrSave"));
        } else {
            this.returnDataCollect(spreadType, showType, invRelation, account, needRebuild, control);
        }

    }

    /**
     * Builds the result map for the parent and closes the view. The float field order is a JSON
     * object whose key order follows the grid's row order, and each value says whether that row is
     * selected.
     */
    private void returnDataCollect(String spreadType, String showType, MulBasedataDynamicObjectCollection invRelation, String account, boolean needRebuild, EntryGrid control) {
        int[] selectRows = control.getSelectRows();
        List<Integer> selectRowsList = Arrays.stream(selectRows).boxed().collect(Collectors.toList());
        // Each grid row is a list of column values: index 0 holds the row index and index 5 the
        // float field code written into field1.
        List<List<Object>> rows = (List)control.getEntryData().getData().get("rows");
        LinkedHashMap<String, Boolean> orderListMap = new LinkedHashMap(16);
        //找到字段名称设定的编码
        rows.stream().forEach((row) -> {
            String number = (String)row.get(5);
            Integer index = (Integer)row.get(0);
            orderListMap.put(InvSheetTemplateConstant.FloatFeildEnum.getFloatFeildEnum(number).getCode(),
                    selectRowsList.contains(index));
        });
        Map<String, Object> result = new HashMap(4);
        result.put("extdimid", account);
        result.put("spreadtype", spreadType);
        result.put("invrelationtype", invRelation);
        result.put("showtype", showType);
        result.put("floatfieldorder", JSONObject.toJSONString(orderListMap));
        result.put("isNeedRebuild", needRebuild);
        this.returnDataToParent(result);
        this.getView().close();
    }

    /**
     * A rebuild is skipped only when the extends model, spread type and relation types all match
     * the template. The checks run in that order and short-circuit, so the relation comparison
     * runs only when the first two match.
     */
    private boolean isNeedRebuild(String spreadType, String account, MulBasedataDynamicObjectCollection invRelation) {
        TemplateModel templateModel = this.getTemplateModel();
        // String.valueOf of a null Long yields "null", so a template without an extends model
        // never matches a real id.
        String srcAccount = String.valueOf((Long) templateModel.get("extdimid"));
        String srcSpreadType = (String) templateModel.get("spreadtype");
        DynamicObjectCollection srcInvRelation = (DynamicObjectCollection) templateModel.get("invrelationtype");
        if (StringUtils.equals(srcAccount, account) && StringUtils.equals(srcSpreadType, spreadType) && this.notChangedRelation(srcInvRelation, invRelation)) {
            return false;
        }
        return true;
    }

    /**
     * Compares the two relation sets by their basedata numbers, sorted and joined with ";". Order
     * therefore does not matter but duplicates do: [B, A] and [A, B] both become "A;B" and count
     * as unchanged.
     */
    private boolean notChangedRelation(DynamicObjectCollection srcInvRelation, MulBasedataDynamicObjectCollection invRelation) {
        List<String> srcRelaList = (List) srcInvRelation.stream().map(rela -> rela.getString("fbasedataid.number"))
                .sorted().collect(Collectors.toList());
        String srcRelaStr = String.join(";", srcRelaList);

        List<String> relaList = (List) invRelation.stream()
                .map(rela -> rela.getString("fbasedataid.number"))
                .sorted().collect(Collectors.toList());
        String relaStr = String.join(";", relaList);

        return StringUtils.equals(srcRelaStr, relaStr);
    }

    /**
     * Uses the template's spread type, or FLOAT_COL's code when the template has none.
     */
    private void initSpreadType() {
        TemplateModel templateModel = this.getTemplateModel();
        String spreadTypeValue = (String) templateModel.get("spreadtype");
        spreadTypeValue = Objects.isNull(spreadTypeValue) ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode() : spreadTypeValue;
        this.getModel().setValue("spreadtype", spreadTypeValue);
    }

    /**
     * Any row whose fbasedataid is null is dropped before the collection is written to the form.
     */
    private void setInvRelationType(DynamicObjectCollection invRelationType,TemplateModel templateModel) {
        DynamicObjectCollection multi = this.getDfRelationTypes(templateModel);
        invRelationType = Objects.isNull(invRelationType) ? multi : invRelationType;
        if (!Objects.isNull(invRelationType)) {
            invRelationType.removeIf(dynamicObject -> Objects.isNull(dynamicObject.get("fbasedataid")));
            this.getModel().setValue("invrelationtype", invRelationType);
        }

    }

    /**
     * Loads the equity extends models into the combo and selects the template's extdimid when it
     * is a valid long. Otherwise the first combo item is selected, or null when there is none.
     */
    private void initExtendModels(final TemplateModel templateModel) {
        final List<ComboItem> accountComboItems = this.getAccountComboItems();
        final ComboEdit comboEdit = (ComboEdit)this.getView().getControl("extendsmodel");
        comboEdit.setComboItems(accountComboItems);
        //获取已设置的拓展维模型
        Object account = templateModel.get("extdimid");
        if (Objects.nonNull(account) && LongUtil.isvalidLong(account)) {
            this.getModel().setValue("extendsmodel", account);
        } else {
            this.getModel().setValue("extendsmodel", accountComboItems.stream().findFirst().map(ComboItem::getValue).orElse(null));
        }

    }

    /**
     * Rebuilds the order grid from scratch with one row per float field enum value. Rows are
     * read-only, so the user can only change which rows are selected.
     */
    private void initOrderList(TemplateModel templateModel) {
        String floatFieldOrder = (String) templateModel.get("floatfieldorder");
        this.getModel().deleteEntryData(ORDER_LIST);
        EntryGrid orderList = (EntryGrid)this.getView().getControl(ORDER_LIST);
        heardListName.stream().forEach((heard) -> {
            orderList.setColumnProperty("field", "header", new LocaleString(heard));
        });
        InvSheetTemplateConstant.FloatFeildEnum[] floatFeildEnums = InvSheetTemplateConstant.FloatFeildEnum.values();
        // All rows are created before any value is set, because setValue below addresses rows by
        // index.
        this.getModel().batchCreateNewEntryRow(ORDER_LIST, floatFeildEnums.length);
        int row = 0;
        //默认选中第一个
        List<Integer> selectRows = new ArrayList(16);
        // A saved order is replayed in its stored key order, which parseObjectOrder keeps.
        // Example: {"B":false,"A":true} puts B in row 0 and A in row 1, with only row 1 selected.
        if (!StringUtils.isBlank(floatFieldOrder)) {
            LinkedHashMap<String, Boolean> floatFieldOrderMap = new LinkedHashMap(16);
            final JSONObject jsonObject = JSONObjectUtil.parseObjectOrder(floatFieldOrder);
            for (final Map.Entry<String,Object> entry : jsonObject.entrySet()) {
                final String k = entry.getKey();
                final Object v = entry.getValue();
                floatFieldOrderMap.put(k, (Boolean)v);
            }
            // The counter is an AtomicInteger because the lambda below cannot change a plain local
            // variable.
            final AtomicInteger finalRow = new AtomicInteger(row);
            floatFieldOrderMap.entrySet().forEach((fieldOrder) -> {
                String key = fieldOrder.getKey();
                Boolean value = fieldOrder.getValue();
                InvSheetTemplateConstant.FloatFeildEnum floatFeildEnum = InvSheetTemplateConstant.FloatFeildEnum.getFloatFeildEnum(key);
                this.getModel().setValue("field", floatFeildEnum.getDesc(), finalRow.get());
                this.getModel().setValue("field1", floatFeildEnum.getCode(), finalRow.get());
                this.getView().setEnable(false, finalRow.get(), "field", "field1");
                if (value) {
                    selectRows.add(finalRow.get());
                }
                finalRow.getAndIncrement();
            });
        } else {
            for (InvSheetTemplateConstant.FloatFeildEnum value : floatFeildEnums) {
                this.getModel().setValue("field", value.getDesc(), row);
                this.getModel().setValue("field1", value.getCode(), row);
                this.getView().setEnable(false, row, "field", "field1");
                if (row == 0) {
                    selectRows.add(row);
                }

                ++row;
            }
        }
        // The selection is cached before it is applied, so afterBindData can restore the same
        // rows.
        this.getPageCache().put(SELECT_ROWS, ObjectSerialUtil.toByteSerialized(selectRows));
        Integer[] rows = selectRows.toArray(new Integer[0]);
        int[] ints = Arrays.stream(rows).mapToInt(Integer::intValue).toArray();
        if (ints.length > 0) {
            orderList.selectRows(ints, ints[0]);
        }

    }

    /**
     * Returns the template's relation type collection as stored in the model.
     */
    private DynamicObjectCollection getDfRelationTypes(TemplateModel templateModel) {
        //单据关联的模板持股比例类型
        return (DynamicObjectCollection)templateModel.get("invrelationtype");
    }

    /**
     * Queries the current model's enabled extends models whose group type is equity, and turns
     * each one into a combo item labelled with its name and valued with its id as a string.
     */
    private List<ComboItem> getAccountComboItems() {
        List<ComboItem> comboItems = new ArrayList();
        QFBuilder filter = new QFBuilder("model", "=", this.getModelId());
        filter.add("enable", "=", true);
        filter.add("extendsgroup.grouptype", "=", ExtendDimGroupType.EQUITY.getIndex());
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", "id, name", filter.toArray());
        // Collectors.toMap gives no ordering guarantee, so the combo order and the "first item"
        // default in initExtendModels do not follow query order.
        Map<Long, String> id2NameMap = (Map)query.stream().collect(Collectors.toMap((dy) -> {
            return dy.getLong("id");
        }, (dy) -> {
            return dy.getString("name");
        }));
        // When there are no models the user gets a tip, and an empty list is still returned.
        if (id2NameMap.isEmpty()) {
            this.getView().showTipNotification(getInvSheetRankPlugin8() );
        }

        id2NameMap.entrySet().forEach((entry) -> {
            comboItems.add(new ComboItem(new LocaleString(entry.getValue()), String.valueOf(entry.getKey())));
        });
        return comboItems;
    }

    /**
     * Returns false, after showing a blocking message, when sheets already exist for this template
     * and either the relation types or the extends model differ from the template. Otherwise it
     * returns true.
     */
    private boolean checkInvLimSheet(String extendsModel, MulBasedataDynamicObjectCollection relationType) {
        TemplateModel templateModel = this.getTemplateModel();
        MulBasedataDynamicObjectCollection oRelationType = (MulBasedataDynamicObjectCollection) templateModel.get("invrelationtype");
        Object oExtendsModel = templateModel.get("extdimid");
        long templateId = templateModel.getId();
        List<Object> templateIds = Lists.newArrayList(templateId);
        //已生成底稿
        if (templateId != 0 && InvElimPaperHelper.isPaperGenerate(templateIds)) {
            if (this.relationTypeChanging(relationType, oRelationType) ||
                    !LongUtil.toLong(extendsModel).equals(oExtendsModel)) {
                StringJoiner msg = new StringJoiner("\n");
                // Adds one line to the message for each located sheet, filling in scenario, year,
                // period, consolidation node and sheet number.
                InvElimPaperHelper.getElimSheetLocate(templateIds, (scenario, year, period, org, number) ->
                        msg.add(String.format(getInvSheetRankPlugin10() , scenario, year, period, org, number)));
                // The OK dialog reports back as "cannotChange", and confirmCallBack then restores
                // the saved values.
                this.getView().showConfirm(getInvSheetRankPlugin9(), msg.toString(), MessageBoxOptions.OK,
                        ConfirmTypes.Default, new ConfirmCallBackListener(CAN_NOT_CHANGE, this));
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike notChangedRelation, this compares ids by position, taking the object at property
     * index 1 of each row. Example: [1, 2] against [2, 1] counts as changed, and any difference in
     * size counts as changed without comparing ids.
     */
    private boolean relationTypeChanging(MulBasedataDynamicObjectCollection relationType, MulBasedataDynamicObjectCollection oRelationType) {
        boolean sizeEqual = relationType.size() == oRelationType.size();
        //持股比例类型数量一致，才有必要逐个比较
        if (sizeEqual) {
            for (int i = 0; i < relationType.size(); i++) {
                long relationTypeId = relationType.get(i).getDynamicObject(1).getLong("id");
                //持股比例改变，校验不通过
                long oRelationTypeId = oRelationType.get(i).getDynamicObject(1).getLong("id");
                if (relationTypeId != oRelationTypeId) {
                    return Boolean.TRUE;
                }
            }
        }
        //持股比例数量不一致，更新不通过
        return !sizeEqual;
    }

    /**
     * Label for the extends model, used as the first argument of the locked-fields message.
     */
    private String getInvSheetRankPlugin0() {
        return ResManager.loadKDString("拓展维模型", "InvSheetRankPlugin_0", CUR_APP);
    }

    /**
     * Label for the relation types, used as the second argument of the locked-fields message.
     */
    private String getInvSheetRankPlugin2() {
        return ResManager.loadKDString("持股比例类型", "InvSheetRankPlugin_2", CUR_APP);
    }

    private String getInvSheetRankPlugin3() {
        return ResManager.loadKDString("拓展维模型不能为空。", "InvSheetRankPlugin_3", CUR_APP);
    }

    private String getInvSheetRankPlugin4() {
        return ResManager.loadKDString("浮动项优先级排序设置不能为空。", "InvSheetRankPlugin_4", CUR_APP);
    }

    /**
     * Text of the Yes/No prompt shown before an existing layout is replaced.
     */
    private String getInvSheetRankPlugin5() {
        return ResManager.loadKDString("是否确认删除原配置并重新布局？", "InvSheetRankPlugin_5", CUR_APP);
    }

    private String getInvSheetRankPlugin6() {
        return ResManager.loadKDString("预设类型不能为空。", "InvSheetRankPlugin_6", CUR_APP);
    }

    private String getInvSheetRankPlugin11() {
        return ResManager.loadKDString("显示样式不能为空。", "InvSheetRankPlugin_12", CUR_APP);
    }

    private String getInvSheetRankPlugin7() {
        return ResManager.loadKDString("持股比例类型不能为空。", "InvSheetRankPlugin_7", CUR_APP);
    }

    /**
     * Tip shown when the current model has no usable equity extends models.
     */
    private String getInvSheetRankPlugin8() {
        return ResManager.loadKDString("获取拓展维信息失败,请到维度界面新增拓展模型后重试！", "InvSheetRankPlugin_8", CUR_APP);
    }

    /**
     * Title of the dialog that blocks edits once sheets exist, naming the two fields that are
     * locked.
     */
    private String getInvSheetRankPlugin9() {
        return String.format(ResManager.loadKDString("模板已生成底稿，不能修改%1$s和%2$s！", "InvSheetRankPlugin_9", CUR_APP), getInvSheetRankPlugin0(), getInvSheetRankPlugin2());
    }

    /**
     * Template for one sheet location: five positional placeholders filled with scenario, year,
     * period, node and sheet number.
     */
    private String getInvSheetRankPlugin10() {
        return ResManager.loadKDString("情景%1$s、财年%2$s、期间%3$s、合并节点%4$s、底稿%5$s", "InvSheetRankPlugin_10", CUR_APP);
    }
}
