/*
 * Lets a user rearrange the dimensions of an adjustment entry or adjustment template between a
 * common panel, whose fields hold one member for every row, and a spread panel, whose dimensions
 * vary per table row. afterCreateNewData deserializes the model from the form's custom parameters,
 * builds a two-area Page of member fields, fills default members and caches each panel's set of
 * signs as a baseline. Drop events go through rebuildPage, which checks the move with isCanDrop,
 * moves the element and, for entries, rewrites and re-caches the model's dimension entries; the
 * dropped field's member is then reset. On confirm the common fields are validated, and the
 * rebuilt model goes back to the parent view only if a panel's sign set differs from the baseline.
 * The fields model, spread and singleMemeber are loaded lazily from the page cache or custom
 * parameters and reused across these calls.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBaseEntry;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 上报单维度设计插件
 */
public class RptAdjustDimDesignPlugin extends AbstractBaseFormPlugin implements DynamicPage {

    /**
     * Area signs compared with Area.getSign() to tell the common panel from the spread panel when
     * handling drops, building layouts and validating.
     */
    private static final String COMMON_PANEL = "commompanel";
    private static final String SPREAD_PANEL = "spreadpanel";
    /**
     * Page-cache key under which afterCreateNewData stores the id of the entry or template being
     * edited.
     */
    private static final String ADJUST_ID = "ADJUST_ID";
    /**
     * Page-cache keys for the sign joins recorded right after the first layout;
     * checkDimSettingChange compares them with the current joins.
     */
    private static final String COMMON_ELEMENT_JOIN = "COMMON_ELEMENT";
    private static final String SPREAD_ELEMENT_JOIN = "SPREAD_ELEMENT";
    private SpreadManager spread;// 分录表格的模型
    private DynaEntityObject model;// 维度模板设置的模型

    /**
     * Single-element list holding the lowercase number of the audit-trail dimension.
     */
    protected static final List<String> dimKeys = Collections.singletonList(DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ENGLISH));

    /**
     * Lowercase numbers of scenario, year, period and process: isCanDrop keeps them out of the
     * spread panel, and they are disabled when they sit in the common panel of an entry.
     */
    public static final Set<String> COMMON_DIM_SET = Sets.newHashSet(DimTypesEnum.SCENARIO.getNumber().toLowerCase(Locale.ENGLISH),
                                                        DimTypesEnum.YEAR.getNumber().toLowerCase(Locale.ENGLISH),
                                                        DimTypesEnum.PERIOD.getNumber().toLowerCase(Locale.ENGLISH),
                                                        DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH));

    /**
     * Lowercase numbers of entity and account, which isCanDrop refuses to move into the common
     * panel.
     */
    public static final Set<String> SPREAD_DIM_SET = Sets.newHashSet(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH),
                                                        DimTypesEnum.ACCOUNT.getNumber().toLowerCase(Locale.ENGLISH));

    /**
     * Maps a lowercase dimension number to the non-zero member IDs found in the spread table's
     * rows; the key "bcm_mergenode" collects the merge-node column. A set with fewer than two IDs
     * means every row uses the same member.
     */
    private Map<String, Set<Long>> singleMemeber;// 表格中各维度出现的成员ID

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The confirm button drives validation and return; the merge-node F7 gets a before-select
        // hook.
        this.addClickListeners("btn_confirm");
        this.addF7SelectListener("bcm_mergenode");
    }

    /**
     * Controls missing from the form come back null from getControl and are skipped, so keys
     * absent from the layout are harmless.
     */
    private void addF7SelectListener(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit periodCol = this.getControl(f7Key);
            if (periodCol != null) {
                periodCol.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Builds an F7-key-to-selection-type map in which every dimension key of the model allows only
     * leaf members and "bcm_mergenode" allows only non-leaf members, then hands it to
     * initSingleMemberF7. When the dimension map lookup returns null, nothing is registered.
     */
    private void registerTreeF7() {
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        Map<String, String> dimIgnoreCaseMap = DimensionUtil.getDimIgnoreCaseMapByModelId(this.getModelId());
        if (dimIgnoreCaseMap != null) {
            // 各维度只能选明细成员
            this.asMapF7toType(Lists.newArrayList(dimIgnoreCaseMap.keySet()), SingleF7TypeEnum.LEAF, map);
            // 合并节点只能选非明细成员
            this.asMapF7toType(Lists.newArrayList("bcm_mergenode"), SingleF7TypeEnum.NOLEAF, map);
            this.initSingleMemberF7(map);
        }
    }

    /**
     * 获取维度标识及名称，合并节点使用固定标识
     * @param dim
     * @return 小写的维度标识及维度名称
     */
    private Pair<String, String> getDimSign(AdjustBaseEntry dim) {
        // The sign is the lowercase dimension number, for example "Entity" becomes "entity"; an
        // entry whose own number is "bcm_mergenode" uses that number and a localized merge-node
        // name instead. The sign is both the page element key and the model field name.
        String sign = dim.getDimension().getNumber();
        String name = dim.getDimension().getName();
        if ("bcm_mergenode".equals(dim.getNumber())) {
            sign = dim.getNumber();
            name = ResManager.loadKDString("合并节点", "RptAdjustDimDesignPlugin_1", "fi-bcm-formplugin", new Object[0]);
        }
        return Pair.onePair(sign.toLowerCase(Locale.ENGLISH), name);
    }

    /**
     * 1.创建页面布局
     * 2.把数据赋值给模型
     * 3.把模型数据展示到页面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent view's entity decides which custom parameter holds the serialized model;
        // model id and record id go into the page cache before the layout is built.
        if (this.isAdjustTemplate()) {
            String objString = (String) this.getFormCustomParam("adjusttmp_model");
            AdjustTemplateModel adjustTemplate = (AdjustTemplateModel) this.deSerializedBytes(objString);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(adjustTemplate.getModelId()));
            this.getPageCache().put(ADJUST_ID, String.valueOf(adjustTemplate.getId()));
            this.buildAllData(adjustTemplate);
        } else {
            String objString = (String) this.getFormCustomParam("adjust_model");
            AdjustModel adjust = (AdjustModel) this.deSerializedBytes(objString);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(adjust.getModelId()));
            this.getPageCache().put(ADJUST_ID, String.valueOf(adjust.getId()));
            this.buildAllData(adjust);
        }
        // Runs after buildAllData so the fields exist; setDefaultValue must come last because it
        // clears defaults that buildAllData has just written for paper templates.
        this.registerTreeF7();
        this.setDefaultValue();
    }

    /**
     * 调整底稿模板下清空情景、年度、期间的值
     */
    private void setDefaultValue() {
        // Only paper templates clear these three fields; checkCommonElement then accepts them
        // empty.
        if (this.isAdjustPaperTemplate()) {
            this.getModel().setValue(DimTypesEnum.SCENARIO.getNumber(), null);
            this.getModel().setValue(DimTypesEnum.YEAR.getNumber(), null);
            this.getModel().setValue(DimTypesEnum.PERIOD.getNumber(), null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reacts only to fields in the common panel whose dimension supports redirection. The
        // chosen member is redirected to a child member; an unmatched or non-leaf result is
        // rejected with a tip and the field cleared.
        List<String> connonSignList = Arrays.asList(this.getCommonElementEntityJoin().split(";"));
        if (connonSignList.contains(e.getProperty().getName())
                && AdjustDimRedirectHelper.isSupportRedirct(e.getProperty().getName())) {
            DynamicObject temp = (DynamicObject) this.getModel().getValue(e.getProperty().getName());
            if (temp != null) {
                String entityNumber = DimensionServiceHelper.getDimMembEntityNumByDimNum(e.getProperty().getName());
                IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(this.getModelId(),
                        entityNumber, temp);
                // A found leaf is accepted, except a MyCompany system variable other than the
                // related-entity variable, which cannot be used for entry parsing and is cleared.
                if (node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf()) {
                    if (DimTypesEnum.MYCOMPANY.getNumber().equals(node.getDimNumber())
                            && SystemVarsEnum.isDimVarsByNumber(node.getNumber())
                            && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
                        this.getView().showTipNotification(ResManager.loadKDString("该成员无法用于分录解析。", "RptAdjustTemplateEditPlugin_54", "fi-bcm-formplugin", new Object[0]));
                        this.getModel().setValue(e.getProperty().getName(), null);
                    } else if (node.getId().longValue() != temp.getLong("id")) {
                        // When redirection lands on a different leaf than the one picked, the
                        // field is switched to that leaf's id.
                        this.getModel().setValue(e.getProperty().getName(), node.getId());
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择明细成员。", "RptAdjustDimDesignPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    this.getModel().setValue(e.getProperty().getName(), null);
                }
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        // The drop message holds the target sign at index 0 and the dragged sign at index 1, as
        // DragUtil.translateMessage decodes it.
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            Page page = this.getPage(this.getView());
            String[] msg = DragUtil.translateMessage(eventArgs);
            // The dragged element is found before the move; its area is read again after
            // rebuildPage to pick the defaulting branch below.
            Element source = (Element) (Object) (page.seaechSign(msg[1]));
            // rebuildPage returns true on every path, so restyling, re-rendering and re-enabling
            // dragging run after every drop event.
            boolean success = this.rebuildPage(page, eventArgs);
            if (success) {
                this.batchSetStyle(page);
                this.setPage(this.getView(), page);
                DragUtil.allDrag(this.getView(), page);
                String lowerCaseStr = "currency";
                // A dragged currency field gets the model's currency member numbered "DC" when the
                // business type parameter is RADJ and "EC" otherwise; a dragged merge node takes
                // the "merge" custom parameter instead.
                if (lowerCaseStr.equals(msg[1])) {
                    BusinessTypeEnum buss = BusinessTypeEnum.searchByName(this.getView().getFormShowParameter().getCustomParam("bussinessType").toString());
                    QFilter qFilter = new QFilter("model", "=", this.getModelId())
                            .and("number", "=",BusinessTypeEnum.RADJ == buss ? "DC" : "EC");
                    DynamicObject memDim = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id", new QFilter[] {qFilter});
                    if (memDim != null) {
                        this.setValue(msg[1], memDim.getLong("id"));
                    }
                } else if ("bcm_mergenode".equals(msg[1])) {
                    // 合并节点默认取传入的合并节点参数
                    this.setValue("bcm_mergenode", this.getView().getFormShowParameter().getCustomParam("merge"));
                } else if (source.getArea().getSign().equals(COMMON_PANEL)) {
                    // 拖入通用维时，取表格中该维度的唯一成员作为值
                    this.singleMemeber = this.findSingleMember();
                    // In the common panel the field takes the first member seen in the table for
                    // that dimension; with one distinct member, as isCanDrop requires, that is the
                    // shared value.
                    if (this.singleMemeber.get(msg[1]) != null && !this.singleMemeber.get(msg[1]).isEmpty()) {
                        this.setValue(msg[1], this.singleMemeber.get(msg[1]).iterator().next());
                    } else {
                        // With no table members, a value whose number equals the sign (the
                        // dimension root, e.g. member "Currency" in field "currency") is cleared
                        // through the data entity and the field refreshed.
                        DynamicObject member = (DynamicObject) this.getValue(msg[1]);
                        if (member != null && msg[1].equalsIgnoreCase(member.getString("number"))) {
                            // 值为维度本身时清空
                            this.getModel().getDataEntity().set(msg[1], null);
                            getView().updateView(msg[1]);
                        }
                    }
                } else if (source.getArea().getSign().equals(SPREAD_PANEL)) {
                    // Moving into the spread panel resets every spread field to its dimension root
                    // and locks it, since per-row members come from the table.
                    this.setSpreadMemberDefaultValue(getAdjustModel().getSpreadDimensionEntries());
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // Validation must pass before anything is returned; after it passes the view closes
        // whether or not data was sent back.
        if ("btn_confirm".equals(key)) {
            if (!this.checkCommonElement()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("通用维所有维度均不能为空。", "RptAdjustDimDesignPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The joins are sorted sets of signs, so only moving a dimension to the other panel
            // counts as a change; reordering within one panel returns nothing to the parent.
            if (this.checkDimSettingChange()) {
                this.getView().returnDataToParent(this.getReturnParentData());
            }
            this.getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the "btn_ok" dialog is handled: a Yes answer returns the rebuilt model, and any
        // answer closes the view.
        switch (callBackId) {
            case "btn_ok":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getView().returnDataToParent(this.getReturnParentData());
                }
                this.getView().close();
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    /**
     * Builds the two-area page from the model's entry lists, stores it on the view, records the
     * baseline joins and then fills default members; either list may be null and is then skipped.
     */
    private void buildAllData(DynaEntityObject dynaEntityObject) {
        List<CommDimensionEntry> commDimensionEntryList;
        List<SpreadDimensionEntry> spreadDimensionEntryList;
        long modelId;
        if (this.isAdjustTemplate()) {
            AdjustTemplateModel adjustTemplateModel = (AdjustTemplateModel) dynaEntityObject;
            commDimensionEntryList = adjustTemplateModel.getCommDimensionEntries();
            spreadDimensionEntryList = adjustTemplateModel.getSpreadDimensionEntries();
            modelId = adjustTemplateModel.getModelId();
        } else {
            AdjustModel adjustModel = (AdjustModel) dynaEntityObject;
            commDimensionEntryList = adjustModel.getCommDimensionEntries();
            spreadDimensionEntryList = adjustModel.getSpreadDimensionEntries();
            modelId = adjustModel.getModelId();
            // For entries only, the audit-trial dimension is serialized into the page cache under
            // its number, looked up in the common entries or, only when that list is null, in the
            // spread entries.
            if (commDimensionEntryList != null) {
                Optional<CommDimensionEntry> first = commDimensionEntryList.stream().filter(commonDim -> DimTypesEnum.AUDITTRIAL.getNumber().equals(commonDim.getDimension().getNumber())).findFirst();
                if (first.isPresent()) {
                    CommDimensionEntry commDimensionEntry = first.get();
                    Dimension dimension = commDimensionEntry.getDimension();
                    getPageCache().put(DimTypesEnum.AUDITTRIAL.getNumber(), toByteSerialized(dimension));
                }
            }else if (spreadDimensionEntryList != null) {
                Optional<SpreadDimensionEntry> first = spreadDimensionEntryList.stream().filter(dimension -> DimTypesEnum.AUDITTRIAL.getNumber().equals(dimension.getDimension().getNumber())).findFirst();
                if (first.isPresent()) {
                    SpreadDimensionEntry spreadDimensionEntry = first.get();
                    Dimension dimension = spreadDimensionEntry.getDimension();
                    getPageCache().put(DimTypesEnum.AUDITTRIAL.getNumber(), toByteSerialized(dimension));
                }
            }
        }

        // Keyed by dimension number; each entry's dimension number is expected to be present here,
        // and a true first value hides that field via setVisible("").
        Map<String, Pair<Boolean, String>> userDefineDimSet = AdjustmentServiceHelper.getUserDefineDimSet(modelId, dynaEntityObject.getPermClass());
        Page page = new Page();
        page.setChangeable(true);
        Area commonArea = new Area(COMMON_PANEL);
        Style style = this.getF7Style();
        if (commDimensionEntryList != null) {
            for (CommDimensionEntry commonDim : commDimensionEntryList) {
                Dimension dimension = commonDim.getDimension();
                Pair<String, String> signPair = this.getDimSign(commonDim);
                // Built with display name, lowercase sign and member entity number; the user
                // objects "id", "dimId" and "memberEntity" are read back by genCommDimensionEntry
                // and genSpreadDimensionEntry.
                BaseEditElement f7 = new BaseEditElement(signPair.p2, signPair.p1, dimension.getMemberEntityNumber());
                f7.setFieldTextAlign("center");
                f7.setHeight(new LocaleString("40px"));
                f7.addUserObject("dimId", dimension.getId());
                f7.addUserObject("memberEntity", dimension.getMemberEntityNumber());
                f7.setTextAlign("left");
                f7.setStyle(style);
                if (userDefineDimSet.get(dimension.getNumber()).p1) {
                    f7.setVisible("");
                }
                f7.addUserObject("id", commonDim.getId());
                commonArea.addElement(f7);
            }
        }
        page.addArea(commonArea);
        Area spreadArea = new Area(SPREAD_PANEL);
        if (spreadDimensionEntryList != null) {
            for (SpreadDimensionEntry spreadDim : spreadDimensionEntryList) {
                Dimension dimension = spreadDim.getDimension();
                Pair<String, String> signPair = this.getDimSign(spreadDim);
                BaseEditElement f7 = new BaseEditElement(signPair.p2, signPair.p1, dimension.getMemberEntityNumber());
                f7.setFieldTextAlign("center");
                f7.setHeight(new LocaleString("40px"));
                f7.addUserObject("id", spreadDim.getId());
                f7.addUserObject("dimId", dimension.getId());
                f7.addUserObject("memberEntity", dimension.getMemberEntityNumber());
                f7.setTextAlign("left");
                f7.setStyle(style);
                if (userDefineDimSet.get(dimension.getNumber()).p1) {
                    f7.setVisible("");
                }
                spreadArea.addElement(f7);
            }
        }

        page.addArea(spreadArea);
        // The page is stored on the view before caching the joins because
        // getCommonElementEntityJoin reads it back from the view.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        DragUtil.allDrag(this.getView(), page);
        this.cacheCommonElementJoin();
        this.cacheSpreadElementJoin();
        // Defaults are set only after the fields exist on the rendered page.
        if (commDimensionEntryList != null) {
            this.setCommonDimMemberDefaultValue(commDimensionEntryList);
        }
        if (spreadDimensionEntryList != null) {
            this.setSpreadMemberDefaultValue(spreadDimensionEntryList);
        }
    }

    /**
     * 通用维成员设置，并设置能否编辑
     *
     * @param commDimensionEntryList 通用维分录
     */
    private void setCommonDimMemberDefaultValue(List<CommDimensionEntry> commDimensionEntryList) {

        for (CommDimensionEntry commonDim : commDimensionEntryList) {
            Dimension dimension = commonDim.getDimension();
            String dimNumber = dimension.getNumber();
            String sign = getDimSign(commonDim).p1;
            String entity = dimension.getMemberEntityNumber();
            Member member = commonDim.getMember();
            // A stored member is used as is; otherwise, outside paper templates, the first member
            // whose parent number equals the dimension number is loaded, i.e. a direct child of
            // the dimension root.
            Object memberId = member == null ? null : member.get("id");
            if (memberId == null) {
                if (!this.isAdjustPaperTemplate()) {
                    QFilter qFilter = new QFilter("model", "=", this.getModelId()).and("parent.number", "=", dimNumber);
                    // For the audit-trial dimension the default must also be a leaf whose
                    // datasource equals 3, the same filter the audit-trial F7 uses.
                    if(dimNumber.equals(DimTypesEnum.AUDITTRIAL.getNumber())){
                        qFilter.and("isleaf", "=", "1");
                        qFilter.and("datasource", "=", "3");
                    }
                    DynamicObject memDim = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,name,number", new QFilter[] {qFilter});
                    if (memDim != null) {
                        memberId = memDim.getLong("id");
                        this.setValue(sign, memberId);
                    }
                }
            } else {
                this.setValue(sign, memberId);
            }
            // Templates leave every common field editable; for entries the next branches lock
            // scenario, year, period and process, allow currency only for RADJ and lock the merge
            // node unless isHwApp is true.
            if (this.isAdjustTemplate()) {
                this.getView().setEnable(Boolean.TRUE, new String[] {sign});
            } else if (COMMON_DIM_SET.contains(dimNumber.toLowerCase(Locale.ENGLISH))) {
                // 情景、年、期间、过程不可编辑
                this.getView().setEnable(Boolean.FALSE, new String[] {sign});
            } else if("Currency".equalsIgnoreCase(dimNumber)) {
                // 仅报表调整类型允许编辑币种
                String bussnesstype = this.isAdjustTemplate() ? getAdjustPaperTemplate().getBussnesstype() : getAdjustModel().getBussnesstype();
                // Editable only when the business type name matches RADJ's name.
                this.getView().setEnable(BusinessTypeEnum.RADJ.getName().equals(bussnesstype), new String[] {sign});
            } else if ("bcm_mergenode".equals(sign) && !ConfigServiceHelper.isHwApp()) {
                this.getView().setEnable(Boolean.FALSE, new String[] {sign});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[] {sign});
            }
        }

    }

    /**
     * Each spread field gets the member whose number equals the dimension number (the root) within
     * the current model and is always disabled; if no such member exists the value is left
     * untouched but still locked.
     */
    private void setSpreadMemberDefaultValue(List<SpreadDimensionEntry> spreadDimensionEntryList) {

        for (SpreadDimensionEntry spreadDim : spreadDimensionEntryList) {
            Dimension dimension = spreadDim.getDimension();
            String dimNumber = dimension.getNumber();
            String sign = getDimSign(spreadDim).p1;
            String entity = dimension.getMemberEntityNumber();
            // Matches by number, so the root member is found for each dimension of the model.
            QFilter qFilter = new QFilter("model", "=", this.getModelId()).and("number", "=", dimNumber);
            DynamicObject memDim = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,name,number", new QFilter[] {qFilter});
            if (memDim != null) {
                long memberId = memDim.getLong("id");
                this.setValue(sign, memberId);
            }
            getView().setEnable(Boolean.FALSE, new String[] {sign});
        }
    }

    /**
     * 判断维度能否在通用维与表格内维度之间拖动
     *
     * @param sign 维度标识
     * @param signName 维度名称
     * @param sourcePanel 来源面板
     * @param targetPanel 目标面板
     * @return 能否拖动
     */
    private boolean isCanDrop(String sign, String signName, String sourcePanel, String targetPanel) {
        // Moves within the same panel are always allowed; only cross-panel moves are checked, and
        // each refusal shows a tip and returns false.
        if (!sourcePanel.equals(targetPanel)) {
            // Moving into the common panel is refused for entity and account, and for any
            // dimension with two or more distinct members in the table; for example rows with
            // entities 101, 101 and 102 block the move.
            if (COMMON_PANEL.equals(targetPanel)) {
                if (SPREAD_DIM_SET.contains(sign)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该维度不可拖到通用维度。", "RptAdjustDimDesignPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                // 拖到通用维的维度，表格中必须只有一个成员
                if (!this.isSingleMemeber(sign)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("无法将“%s”移动到页面维，请确保所有行中是相同的维度成员。", "RptAdjustDimDesignPlugin_6",
                            "fi-bcm-formplugin", new Object[0]), signName));
                    return false;
                }
            } else {
                // Moving into the spread panel is refused for scenario, year, period and process,
                // and for the merge node unless isHwApp is true.
                if (COMMON_DIM_SET.contains(sign) || ("bcm_mergenode".equals(sign) && !ConfigServiceHelper.isHwApp())) {
                    this.getView().showTipNotification(ResManager.loadKDString("该维度不可拖到表格内维度。", "RptAdjustDimDesignPlugin_5", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取表格中每个维度出现的成员ID
     *
     * @return 每个维度出现的成员ID
     */
    private Map<String, Set<Long>> findSingleMember() {
        // Memoized in singleMemeber; a non-empty "singleMemCache" page-cache entry is deserialized
        // first, otherwise the first sheet of the effect spread is scanned.
        if (this.singleMemeber == null) {
            String singleMemCache = this.getPageCache().get("singleMemCache");
            if (StringUtils.isNotEmpty(singleMemCache)) {
                singleMemeber = (Map<String, Set<Long>>) this.deSerializedBytes(singleMemCache);
            } else {
                // Without an effect sheet, or with a table of at most one row, the map stays empty
                // and isSingleMemeber treats every dimension as single.
                singleMemeber = new HashMap<>();
                SchemeContext ctx = new SchemeContext(this.getAdjustModel().getModelId());
                Sheet effectSheet = this.getEffectSheet();
                if (effectSheet != null) {
                    Map<String, Integer> indexMap = AdjustModelUtil.createOrGetIndexMap(effectSheet);
                    // Rows start at 1, so row 0 is not scanned for members.
                    if(effectSheet.getTable().size()>1) {
                        int maxRow = effectSheet.getMaxRowCount();
                        ctx.getDimensions().forEach(dimension -> {
                            Integer dimIndex = indexMap.get(dimension.getNumber());
                            if (dimIndex != null) {
                                this.singleMemeber.put(dimension.getNumber().toLowerCase(Locale.ENGLISH), new HashSet<>());
                                // indexMap gives each dimension number's column; dimensions with
                                // no column get no map entry.
                                for (int i = 1; i <= maxRow; i++) {
                                    Cell cell = effectSheet.getCell(i, dimIndex);
                                    // Cells without a "membid" user object count as 0 and are
                                    // ignored; stored values are cast to long.
                                    long membid = cell.getUserObject("membid") == null ? 0L : (long) cell.getUserObject("membid");
                                    if (membid != 0L) {
                                        // Only rows whose entity cell has a member also read the
                                        // merge-node cell of that row.
                                        this.singleMemeber.get(dimension.getNumber().toLowerCase(Locale.ENGLISH)).add(membid);
                                        // 获取表格内合并节点的保存值
                                        if (dimension.getNumber().equalsIgnoreCase("entity") && indexMap.get("bcm_mergenode") != null) {
                                            cell = effectSheet.getCell(i, indexMap.get("bcm_mergenode"));
                                            membid = cell.getUserObject("membid") == null ? 0L : (long) cell.getUserObject("membid");
                                            // The merge-node set is created even when its cell is
                                            // empty, so a blank column yields an empty set rather
                                            // than a missing key.
                                            this.singleMemeber.putIfAbsent("bcm_mergenode", new HashSet<>());
                                            if (membid != 0L) {
                                                this.singleMemeber.get("bcm_mergenode").add(membid);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
        return singleMemeber;
    }

    /**
     * 判断维度在表格中是否只有单一成员
     *
     * @param sign 维度标识
     * @return 是否单一成员
     */
    private boolean isSingleMemeber(String sign) {
        this.singleMemeber = this.findSingleMember();
        // A dimension with no entry counts as single; otherwise sets of size 0 or 1 pass and size
        // 2 or more fails.
        return this.singleMemeber.containsKey(sign) ?  this.singleMemeber.get(sign).size() < 2 : true;
    }

    /**
     * Applies one fresh style to every element of both areas and re-renders the page.
     */
    private void batchSetStyle(Page page) {
        Style f7Style = this.getF7Style();
        page.getAreaList().forEach(a -> {
            a.getElementListList().forEach(e -> {
                e.setStyle(f7Style);
            });
        });
        page.updatePage(this.getView());
    }

    /**
     * Shared field style: 14px padding on left, right and top, 10px left and bottom margins, 1px
     * right and top margins.
     */
    private Style getF7Style() {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("14px");
        padding.setLeft("14px");
        padding.setTop("14px");
        margin.setLeft("10px");
        margin.setRight("1px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        style.setPadding(padding);
        return style;
    }

    /**
     * 重构页面布局
     *
     * @param page 页面
     * @param command 拖拽消息
     * @return 始终为true
     */
    private boolean rebuildPage(Page page, String command) {
        // The target sign may name an area (drop onto the panel) or an element (drop onto a
        // field).
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);
        Element source = (Element) (Object) (page.seaechSign(msg[1]));
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();
        boolean targetIsArea = true;
        Area targetArea;
        // Dropping on an area appends the element; dropping on an element inserts it at that
        // element's index, i.e. before it.
        if (target instanceof Area) {
            targetArea = (Area) target;
        } else {
            targetArea = ((Element) (Object) target).getArea();
            targetIsArea = false;
        }

        String sourceAreaSign = sourceArea.getSign();
        String targetAreaSign = targetArea.getSign();
        boolean canDrop = this.isCanDrop(dropSign, source.getName(), sourceAreaSign, targetAreaSign);
        if (canDrop) {
            // Removing from the target list first handles reordering inside one area; removing by
            // sign from the source area handles cross-area moves. Example: [a,b,c] with c dropped
            // on a becomes [a,b], a sits at index 0, result [c,a,b].
            targetArea.getElementListList().remove(source);
            sourceArea.removeElememt(dropSign);
            if (targetIsArea) {
                targetArea.addElement(source);
            } else {
                int index = targetArea.getElementListList().indexOf(target);
                source.setArea(targetArea);
                targetArea.getElementListList().add(index, source);
            }
            boolean isCommonSource = sourceAreaSign.equals(COMMON_PANEL);
            // Entries get their entry lists rewritten and re-cached on every accepted drop;
            // templates are rebuilt only in getReturnParentData. The common area is always passed
            // first.
            if (!this.isAdjustTemplate()) {
                this.rebuildAdjustModel(isCommonSource ? sourceArea : targetArea, isCommonSource ? targetArea : sourceArea);
            }
            // In the common panel the dropped field is locked for scenario, year, period and
            // process, and for currency unless the business type is RADJ; in the spread panel it
            // is always locked.
            if (COMMON_PANEL.equals(targetAreaSign)) {
                BusinessTypeEnum buss = BusinessTypeEnum.searchByName(
                        this.getView().getFormShowParameter().getCustomParam("bussinessType").toString());
                if (COMMON_DIM_SET.contains(dropSign)
                        || (BusinessTypeEnum.RADJ != buss && DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH).equals(dropSign))) {
                    this.getView().setEnable(Boolean.FALSE, new String[] {dropSign});
                } else {
                    this.getView().setEnable(Boolean.TRUE, new String[] {dropSign});
                }
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[] {dropSign});
            }
        }
        return true;
    }

    /**
     * 拖拽维度更新后，获取父页面/弹窗所需的实体实例
     *
     * @return 更新后的模板或分录模型
     */
    private DynaEntityObject getReturnParentData() {
        // Converts the current layout back into dimension entries in panel order.
        Page page = this.getPage(this.getView());
        Area commonArea = page.findAreaBySign(COMMON_PANEL);
        List<Element> commonElementList = commonArea.getElementListList();
        Area spreadArea = page.findAreaBySign(SPREAD_PANEL);
        List<Element> spreadElementList = spreadArea.getElementListList();
        // Templates are deserialized again from the custom parameter and their entry lists
        // replaced with the current layout.
        if (this.isAdjustTemplate()) {// 模板更新
            String objString = (String) this.getFormCustomParam("adjusttmp_model");
            AdjustTemplateModel adjustTemplate = (AdjustTemplateModel) this.deSerializedBytes(objString);
            List<CommDimensionEntry> commDimensionEntryList = this.genCommDimensionEntry(adjustTemplate, commonElementList);
            List<SpreadDimensionEntry> spreadDimensionEntryList = this.genSpreadDimensionEntry(adjustTemplate, spreadElementList);
            adjustTemplate.getCommDimensionEntries().clear();
            adjustTemplate.getCommDimensionEntries().addAll(commDimensionEntryList);
            adjustTemplate.getSpreadDimensionEntries().clear();
            adjustTemplate.getSpreadDimensionEntries().addAll(spreadDimensionEntryList);
            return adjustTemplate;
        } else {// 分录更新
            // Entries are rebuilt from the current areas and the memoized model is returned.
            this.rebuildAdjustModel(commonArea, spreadArea);
            return getAdjustModel();
        }
    }

    /**
     * Replaces the entry lists on the memoized model in place and writes it to the "adjust_model"
     * page cache, so getAdjustModel sees the new layout.
     */
    private void rebuildAdjustModel(Area commonArea, Area spreadArea) {
        List<Element> commonElementList = commonArea.getElementListList();
        List<Element> spreadElementList = spreadArea.getElementListList();
        List<CommDimensionEntry> commDimensionEntryList = this.genCommDimensionEntry(getAdjustModel(), commonElementList);
        List<SpreadDimensionEntry> spreadDimensionEntryList = this.genSpreadDimensionEntry(getAdjustModel(), spreadElementList);
        getAdjustModel().getCommDimensionEntries().clear();
        getAdjustModel().getCommDimensionEntries().addAll(commDimensionEntryList);
        getAdjustModel().getSpreadDimensionEntries().clear();
        getAdjustModel().getSpreadDimensionEntries().addAll(spreadDimensionEntryList);
        cacheAdjustModel(getAdjustModel());
    }

    /**
     * Adds per-key settings to the single-member F7 after the base setup; the member entity is
     * looked up from the key and set at the end.
     */
    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        // Only the "mycompany" field offers the adjustment system variables.
        if ("mycompany".equals(f7Key)) {
            f7.setSystemVariables(SystemVarsEnum.getAdjustVars());
        }

        Map<String, Object> customParam = new HashMap<>(16);
        String entity = DimensionUtil.getDimMembEntityNumByDimNum(f7Key);
        // The merge node picks non-leaf entity-tree members and forwards cslscheme, periodId and
        // yearNum from the show parameters with scheme selection turned off.
        if("bcm_mergenode".equals(f7Key)){
            f7.setType(SingleF7TypeEnum.NOLEAF);
            entity = "bcm_entitymembertree";
            f7.setEntity(entity);
            f7.setDimNumber("Entity");
            f7.setCustomFilter(new QFilter("isleaf","=","0"));
            customParam.put("cslscheme",this.getView().getFormShowParameter().getCustomParam("cslscheme"));
            customParam.put("enableScheme",false);
            customParam.put("periodId",this.getView().getFormShowParameter().getCustomParam("periodId"));
            customParam.put("yearNum",this.getView().getFormShowParameter().getCustomParam("yearNum"));
        } else if(f7Key.equals(DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ENGLISH))){
            // For audit trial, leaf members whose datasource equals 3 are collected together with
            // all their ancestors, so the tree can still show the path to each allowed leaf.
            QFilter qf = new QFilter("model", "=", this.getModelId());
            qf.and("isleaf", "=", "1");
            qf.and("datasource", "=", "3");
            QFilter[] filters = {qf};
            DynamicObjectCollection data = QueryServiceHelper.query("bcm_audittrialmembertree","id,parent",filters);
            List<Long> idList = new ArrayList<>(10);
            if(null != data && data.size()>0){
                for(int i=0;i<data.size();i++) {
                    getALLParent(idList,data.get(i));
                }
            }
             // A HashSet drops the duplicates that shared ancestors and getALLParent produce.
             Set<Long> result = new HashSet<>(idList);
             customParam.put("fifterId",new ArrayList<>(result) );
             customParam.put("ifFifterDataSource", "true");
        }
        // Overwrites the entity set above with the same value for the merge node; other keys get
        // the entity mapped from their dimension number.
        f7.setEntity(entity);
        f7.setCustomData(customParam);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        this.getBcmControl(e);
        // The lowercase key serves as both F7 key and page key and must be in the common panel's
        // sign join to get the custom control.
        String f7Key = e.getKey().toLowerCase(Locale.ENGLISH);
        String pageKey = e.getKey().toLowerCase(Locale.ENGLISH);
        List<String> connonSignList = Arrays.asList(this.getCommonElementEntityJoin().split(";"));
        Map<String, SingleF7TypeEnum> dimKeysFromCache = this.getDimKeysFromCache();
        // Only common-panel fields get this F7; the merge node is limited to non-leaf members and
        // other keys take their type from the redirect helper.
        if (connonSignList.contains(f7Key)) {
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getModelId(), f7Key,
                    pageKey,
                    ev -> this.getSingleMemberF7Handle(Lists.newArrayList(dimKeysFromCache.keySet())).beforeSingleMemberF7Select(ev), false,
                    "bcm_mergenode".equals(f7Key) ? SingleF7TypeEnum.NOLEAF : AdjustDimRedirectHelper.getSingeF7Type(f7Key));
            this.initBasedataEditSingleMemberF7(f7Key, f7);
            f7.setDisplayProp("name");
            e.setControl(f7);
        }
    }

    /**
     * Walks up the audit-trial tree with one query per level until a parent id of 0. Each parent
     * id is added twice (once as parent, once as the next id): leaf 5 under 3 under root gives [5,
     * 3, 3].
     */
    void getALLParent(List<Long> idList, DynamicObject data) {
        Long id = data.getLong("id");
        Long parentId = data.getLong("parent");
        idList.add(id);
        if (parentId != 0) {
            idList.add(parentId);
            QFilter qf = new QFilter("id","=",parentId);
            QFilter[] filters = {qf};
            DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", filters);
            getALLParent(idList, parentData);
        }
    }

    /**
     * Turns common-panel elements into entries in panel order, with seq counting from 1 (index 0
     * gets seq 1).
     */
    private List<CommDimensionEntry> genCommDimensionEntry(DynaEntityObject dynaEntityObject, List<Element> commonElementList) {
        List<CommDimensionEntry> commDimensionEntryList = new ArrayList<>(16);

        for (int i = 0; i < commonElementList.size(); i++) {
            Element element = commonElementList.get(i);
            CommDimensionEntry entry = new CommDimensionEntry(dynaEntityObject);
            entry.setId((Long) element.getUserObject("id"));
            entry.setSeq(i + 1);
            Dimension dimension = new Dimension();
            // The dimension is reloaded from bcm_dimension by the element's "dimId"; a missing
            // record leaves the Dimension with default values.
            DynamicObject dimDy = BusinessDataServiceHelper.loadSingle(element.getUserObject("dimId"), "bcm_dimension");
            this.loadSimpleDynamicObject(dimension, dimDy);
            // 记录维度对应的member模型
            if (dimDy != null) {
                dimension.setMemberEntityNumber(dimDy.getString("membermodel"));
            }
            entry.setDimension(dimension);
            Member member = new Member();
            // The member comes from the field's current value, reloaded from the element's member
            // entity; an empty field yields a Member holding only its dimension and entity number.
            DynamicObject memberValue = (DynamicObject) this.getValue(element.getSign());
            if (memberValue != null) {
                DynamicObject memberDy = BusinessDataServiceHelper.loadSingle(memberValue.getLong("id"),(String) element.getUserObject("memberEntity"));
                this.loadSimpleDynamicObject(member, memberDy);
            }
            member.setDimension(dimension);
            member.setDataEntityNumber(dimension.getMemberEntityNumber());
            entry.setMember(member);
            // The merge node keeps "bcm_mergenode" as its entry number so getDimSign gives it the
            // same sign on the next load.
            entry.setNumber("bcm_mergenode".equals(element.getSign()) ? "bcm_mergenode" : dimension.getMemberEntityNumber());
            commDimensionEntryList.add(entry);
        }
        return commDimensionEntryList;
    }

    /**
     * Same as the common version but without a member, since spread members live in the table
     * rows.
     */
    private List<SpreadDimensionEntry> genSpreadDimensionEntry(DynaEntityObject dynaEntityObject, List<Element> spreadElementList) {
        List<SpreadDimensionEntry> spreadDimensionEntryList = new ArrayList<>(16);
        for (int i = 0; i < spreadElementList.size(); i++) {
            Element element = spreadElementList.get(i);
            SpreadDimensionEntry entry = new SpreadDimensionEntry(dynaEntityObject);
            entry.setId((Long) element.getUserObject("id"));
            entry.setSeq(i + 1);
            Dimension dimension = new Dimension();
            DynamicObject dimDy = BusinessDataServiceHelper.loadSingle(element.getUserObject("dimId"), "bcm_dimension");
            this.loadSimpleDynamicObject(dimension, dimDy);
            // 记录维度对应的member模型和映射模型
            if (dimDy != null) {
                // Spread entries also keep the dimension's field mapping and name.
                dimension.setMemberEntityNumber(dimDy.getString("membermodel"));
                dimension.setFieldmapped(dimDy.getString("fieldmapped"));
            }
            // 记录下维度名字
            entry.setName(dimension.getName());
            entry.setDimension(dimension);
            entry.setNumber("bcm_mergenode".equals(element.getSign()) ? "bcm_mergenode" : dimension.getMemberEntityNumber());
            spreadDimensionEntryList.add(entry);
        }
        return spreadDimensionEntryList;
    }

    /**
     * Copies id, name, number and entity type name; a null record leaves the target unchanged.
     */
    private void loadSimpleDynamicObject(DynaEntityObject dynaEntityObject, DynamicObject d) {
        if (d != null) {
            dynaEntityObject.setId(d.getLong("id"));
            dynaEntityObject.setName(d.getString("name"));
            dynaEntityObject.setNumber(d.getString("number"));
            dynaEntityObject.setDataEntityNumber(d.getDataEntityType().getName());
        }

    }

    /**
     * Which parent form opened this view decides the mode: template edit, paper template, or
     * otherwise an adjustment entry.
     */
    private boolean isAdjustTemplate() {
        String parentViewEntityId = getView().getParentView().getEntityId();
        if ("bcm_adjusttemplate_edit".equals(parentViewEntityId)) {
            return true;
        }
        return false;
    }

    private boolean isAdjustPaperTemplate() {
        String parentViewEntityId = getView().getParentView().getEntityId();
        if ("bcm_adjustpapertempedit".equals(parentViewEntityId)) {
            return true;
        }
        return false;
    }

    /**
     * Signs are deduplicated, sorted in descending order and joined with ";", e.g.
     * {"year","scenario","currency"} gives "year;scenario;currency", so panel order never affects
     * the result.
     */
    private String getCommonElementEntityJoin() {
        Area area = this.getPage(this.getView()).findAreaBySign(COMMON_PANEL);
        Set<String> set = new HashSet<>(area.getElementListList().size());
        for (Element element : area.getElementListList()) {
            set.add(element.getSign());
        }
        return set.stream().sorted(Comparator.reverseOrder()).collect(Collectors.joining(";"));
    }

    private String getSpreadElementEntityJoin() {
        Area area = this.getPage(this.getView()).findAreaBySign(SPREAD_PANEL);
        Set<String> set = new HashSet<>(area.getElementListList().size());
        for (Element element : area.getElementListList()) {
            set.add(element.getSign());
        }
        return set.stream().sorted(Comparator.reverseOrder()).collect(Collectors.joining(";"));
    }

    /**
     * Recorded once after the first layout as the baseline for checkDimSettingChange.
     */
    private void cacheCommonElementJoin() {
        String joinStr = this.getCommonElementEntityJoin();
        this.getPageCache().put(COMMON_ELEMENT_JOIN, joinStr);
    }

    private void cacheSpreadElementJoin() {
        String joinStr = this.getSpreadElementEntityJoin();
        // The spread entry is filled from the spread-panel join.
        this.getPageCache().put(SPREAD_ELEMENT_JOIN, joinStr);
    }

    private String getCommonElementJoinFormCache() {
        return this.getPageCache().get(COMMON_ELEMENT_JOIN);
    }

    private String getSpreadElementJoinFormCache() {
        return this.getPageCache().get(SPREAD_ELEMENT_JOIN);
    }

    /**
     * True when either panel's sign set differs from the baseline recorded in buildAllData.
     */
    private boolean checkDimSettingChange() {
        String startCommonJoin = this.getCommonElementJoinFormCache();
        String endCommonJoin = this.getCommonElementEntityJoin();
        String startSpreadJoin = this.getSpreadElementJoinFormCache();
        String endSpreadJoin = this.getSpreadElementEntityJoin();
        if (startCommonJoin.equals(endCommonJoin) && startSpreadJoin.equals(endSpreadJoin)) {
            return false;
        }
        return true;
    }

    /**
     * Every common field needs a member, except scenario, year and period on paper templates; a
     * member whose number equals the sign (the dimension root) also counts as missing.
     */
    private boolean checkCommonElement() {
        Area area = this.getPage(this.getView()).findAreaBySign(COMMON_PANEL);
        for (Element element : area.getElementListList()) {
            Object value = this.getValue(element.getSign());
            if (value == null) {
               if(this.isAdjustPaperTemplate() && ("scenario".equals(element.getSign()) || "year".equals(element.getSign()) || "period".equals(element.getSign()))) {
                   continue;
               }
               return false;
            } else {
                // Example: field "currency" holding member number "Currency" fails the check.
                if (element.getSign().equalsIgnoreCase(((DynamicObject) value).getString("number"))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Memoized in the model field, which getAdjustPaperTemplate shares; the page cache wins over
     * the form parameter so drops cached by rebuildAdjustModel are seen. Returns null when both
     * are empty.
     */
    private AdjustModel getAdjustModel() {
        Predicate<String> p = StringUtils::isEmpty;
        final String cacheKey = "adjust_model";
        if (this.model == null) {
            String schema = this.getPageCache().get(cacheKey);
            if (p.test(schema)) {
                schema = (String) getFormCustomParam(cacheKey);
            }
            if (!p.test(schema)) {
                this.model = (DynaEntityObject) this.deSerializedBytes(schema);
            }
        }
        return (AdjustModel) this.model;
    }

    /**
     * Uses the template key but the same model field, so whichever getter runs first decides the
     * cached object.
     */
    private AdjustTemplateModel getAdjustPaperTemplate() {
        Predicate<String> p = StringUtils::isEmpty;
        final String cacheKey = "adjusttmp_model";
        if (this.model == null) {
            String schema = this.getPageCache().get(cacheKey);
            if (p.test(schema)) {
                schema = (String) getFormCustomParam(cacheKey);
            }
            if (!p.test(schema)) {
                this.model = (DynaEntityObject) this.deSerializedBytes(schema);
            }
        }
        return (AdjustTemplateModel) this.model;
    }

    /**
     * A null model is stored as null rather than serialized.
     */
    private void cacheAdjustModel(AdjustModel adjust) {
        this.getPageCache().put("adjust_model", adjust == null ? null : toByteSerialized(adjust));
    }

    /**
     * Lazily deserialized from the "effectSheet" show parameter with the adjustment deserializer;
     * stays null when the parameter is empty.
     */
    public SpreadManager getSpreadModel() {
        if (this.spread == null) {
            String schema = (String) this.getView().getFormShowParameter().getCustomParam("effectSheet");
            Predicate<String> p = t -> StringUtils.isEmpty(t);
            if (!p.test(schema)) {
                this.spread = (SpreadManager) ObjectSerialUtil.deSerializedBytesAdjust(schema);
            }
        }
        return this.spread;
    }

    /**
     * 获取分录表格的第一个页签
     *
     * @return 页签，无表格模型时为null
     */
    private Sheet getEffectSheet() {
        // Null when no spread model was passed, which findSingleMember treats as an empty table.
        return this.getSpreadModel() != null ? this.getSpreadModel().getBook().getSheet(0) : null;
    }
}
