package kd.fi.bcm.formplugin.report;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {


    /**
     * Returns true at once when unCheck is set. Otherwise the check runs only when the template
     * saves by dimension. For each user-defined dimension whose member is fixed in the spread
     * filter, the member is looked up. A non-leaf member, or one with label storage type, shows a
     * tip and returns false. Dimensions with no filter member, or whose member is not found, pass.
     */
    private boolean checkAtUserDefine(boolean unCheck) {
        if (unCheck) {
            return true;
        }
        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(this.getModelId());
        if (getTemplateModel().isSaveByDim()) {
            for (String member : userDefines.keySet()) {
                String userDefine = SpreadMemUtil.getMemFromFilter(getSpreadModel(), member);
                if (userDefine != null) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(), member, userDefine);
                    if (node != null && (!node.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(node.getStorageType().index))) {
                        this.getView().showTipNotification(ResManager.loadKDString("视点页面维中自定义维度为非明细成员或标签类成员，不允许公式取数！", "AbstractMultiReportPlugin_216", "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean isAdjust() {
        return false;
    }

    /**
     * 是否在行或者列维度上
     */
    private boolean isOnRowOrColDim(String dimNum) {
        // True when any area range has the dimension on its row or column entries. The number
        // match is exact and case-sensitive.
        return getTemplateModel().getAreaRangeEntries().stream()
                .anyMatch(areaEntry -> areaEntry.getRowDimEntries().stream().anyMatch(rowEntry -> rowEntry.getDimension().getNumber().equals(dimNum)) || areaEntry.getColDimEntries().stream().anyMatch(colEntry -> colEntry.getDimension().getNumber().equals(dimNum)));
    }


    /**
     * 使用原实体类型的克隆作为表单的实体类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // Cloning gives the form its own entity type object. The checked clone exception is
        // rethrown unchecked.
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);

    }

    private Style getDefaultStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }


    private void initEntryFieldStyle(FieldAp f7Field) {
        f7Field.setFieldTextAlign("left");
        f7Field.setTextAlign("left");
        f7Field.setAlignSelf("center");
        f7Field.setLabelWidth(new LocaleString("54px"));
        f7Field.setWidth(new LocaleString("200px"));
        f7Field.setStyle(getDefaultStyle());
    }

    private void addF7Items(List<? extends BaseEntry> entries, boolean locked, Consumer<EntryFieldAp> consumer) {
        // 添加维度
        BasedataField basedata = new BasedataField();
        for (BaseEntry e : entries) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setQuickAddNew(false);
            basedata = new BasedataField();
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setLabelDirection("h");

            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber()));
            initEntryFieldStyle(f7Field);
            // A locked field is locked in new, edit and view states.
            if (locked) {
                f7Field.setLock("new,edit,view");
            }
            f7Field.setWidth(new LocaleString("200px"));
            // The label width is 12px per character of the dimension name, e.g. 4 characters give
            // 48px. This replaces the 54px set by initEntryFieldStyle.
            int labelSize = e.getDimension().getName().length();
            f7Field.setLabelWidth(new LocaleString(12 * labelSize + "px"));
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField((Field) basedata);
            consumer.accept(f7Field);
        }
    }

    /**
     * Only the first position with a variable dimension is used, and the Set's iteration order
     * decides which one that is. The key size+1 appends after keys 1..n, assuming they are
     * contiguous.
     */
    private void addF72defaultDisplayField(TreeMap<Integer, EntryFieldAp> defaultDisplayField) {
        // 将第一个变量维度添加为默认显示字段
        Set<PositionInfo> infos = getSpreadModel().getAreaManager().getPostionInfoSet();
        for (PositionInfo positionInfo : infos) {
            if (positionInfo.getVarDimension() != null) {
                defaultDisplayField.put(defaultDisplayField.size() + 1, createVarDim(positionInfo.getVarDimension()));
                break;
            }
        }

    }

    private EntryFieldAp createVarDim(IDimension dimension) {
        String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
        // The page cache holds the member entity of the latest variable dimension built; each call
        // overwrites it.
        this.getPageCache().put("vardimension", memberEntity);
        EntryFieldAp f7Field = new EntryFieldAp();
        f7Field.setQuickAddNew(false);
        BasedataField basedata = new BasedataField();
        basedata.setViewDetail(false);
        f7Field.setName(new LocaleString(dimension.getName()));
        f7Field.setLabelDirection("h");
        f7Field.setKey(sugarF7Key(memberEntity, dimension.getNumber()));
        initEntryFieldStyle(f7Field);
        basedata.setKey(memberEntity);
        basedata.setBaseEntityId(memberEntity);
        f7Field.setField((Field) basedata);
        return f7Field;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Keys ending in "_id" are skipped even when the prefix matches.
        if (checkControlKeyPrefix(this.getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
            //剔除后缀 _id后只能是维度或者成员树
            if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
                // 关联交易对
                BasedataEdit bsEdit = getBosF7(ctrlKey);
                // If the data is modified and the ignore flag is not cached, and autosave is
                // needed, the F7 is cancelled and a save confirm is shown. The flag is then cached
                // so the next open goes through, and that open clears it. If the data is modified
                // but autosave is not needed, the F7 opens without the caption being set.
                bsEdit.addBeforeF7SelectListener(selectEvent -> {
                    if (!this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified()) {
                        if (needAutoSave()) {
                            this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "beforeChangeMember_confirmSave");
                            selectEvent.setCancel(true);
                            this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                        }
                    } else {
                        selectEvent.getFormShowParameter().setCaption(this.getDimName(ctrlKey));
                        this.removeCache("isIgnoreChangeSaved");
                    }
                });
                e.setControl(bsEdit);
                return;
            }
            String dimNumber = getDimNumberByCtrlKey(ctrlKey);
            BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);
            e.setControl(bsEdit);
        } else if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
            ButtonAp btnMore = new ButtonAp();
            btnMore.setKey(ctrlKey);
            btnMore.setForeColor("#0000ff");
            btnMore.setButtonStyle(1);
            e.setControl(((ControlAp) btnMore).buildRuntimeControl());
        } else if ("shortcut_select".equals(ctrlKey)) {
            ComboEdit combo = new ComboEdit();
            combo.setFieldKey("shortcut_select");
            combo.setKey(ctrlKey);
            combo.setModel(this.getModel());
            combo.setView(this.getView());
            combo.setFieldKey(ctrlKey);
            e.setControl(combo);
        }
    }

    private BasedataEdit getBosF7(String ctrlKey) {
        BasedataEdit bsEdit = new BasedataEdit();
        bsEdit.setKey(ctrlKey);
        bsEdit.setModel(this.getModel());
        bsEdit.setView(this.getView());
        bsEdit.setFieldKey(ctrlKey);
        QFilter qFilter =  new QFilter("model", "=", this.getModelId());
        QFilter  rangeFilter=getAllMemberByRange(ctrlKey);
        qFilter.and(rangeFilter);
        bsEdit.setQFilter(qFilter);
        return bsEdit;
    }

    private String getDimNumberByCtrlKey(String ctrlKey) {
        String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);
        // If dimNumber does not match with SysDimensionEnum
        return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
    }

    private void commonSelect(BeforeF7SelectEvent e, String ctrlKey) {
        // Same save-confirm guard as the intercompany F7: cancel once, cache the flag, and let the
        // next open through.
        if (!this.isTrueFlagInCache("isIgnoreChangeSaved") && this.isModified()) {
            if (needAutoSave()) {
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "beforeChangeMember_confirmSave");
                e.setCancel(true);
                this.cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
        } else {
            e.getFormShowParameter().setCaption(this.getDimName(ctrlKey));
            this.removeCache("isIgnoreChangeSaved");
        }

        // 给dimId从新赋值
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // 重置基础资料单据的标题
        formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70", "fi-bcm-formplugin", new Object[0]));
        BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) e.getSource();
        QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
        QFilter numberFilter = new QFilter("number", "=", QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
        // The dimension is matched by number within the model, ignoring case. If none is found,
        // the F7 keeps its earlier dim id, sequence and entity.
        DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform", new QFilter[]{modelFilter, numberFilter});
        if (dimObj != null) {
            bdEdit.setDimId(dimObj.getLong("id"));
            bdEdit.setF7Value(dimObj.getInt("dseq"));
            bdEdit.setEntity(dimObj.getString("memberform"));
        }
        // 重置过滤条件
        boolean isVarDimension = this.isVarDimension(ctrlKey);
        // Variable dimensions get a model-only filter, so the range filter and the custom-filter
        // rules below do not apply to them.
        if (isVarDimension) {
            // 自定义一般不带参数过滤
            bdEdit.setQFilter(new QFilter("model", "=", this.getModelId()));
        } else if ("bcm_entitymembertree".equals(ctrlKey)) {
            QFilter rangeFilter = getAllMemberByRange(ctrlKey);
            //判断过滤器是否有组织维度过滤
            boolean isOrgInFilter = false;
            // The check needs an exact match on "Entity" among the filter domain dimensions. A
            // null filter or domain counts as "not in filter".
            if (getSpreadModel().getFilter() != null && getSpreadModel().getFilter().getFilterDomain() != null) {
                for (IDimension dimension : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
                    if ("Entity".equals(dimension.getNumber())) {
                        isOrgInFilter = true;
                    }
                }
            }
            //组织维度没在过滤器上，则取模板分配的组织
            if (!isOrgInFilter) {
                // Without Entity in the filter, choices are limited to the orgs distributed to
                // this template.
                Set<Long> orgIdsByTemplate = TemplateDistributionOrgUtil.getOrgIdsByTemplateDis(getTemplateModel().getModelId(), getTemplateId());
                rangeFilter.and("id", "in", orgIdsByTemplate);
            }

            // Exchange-rate members are always excluded. Under CSTE, only members with isleaf '0'
            // remain.
            QFilter dis = rangeFilter.and(new QFilter("isexchangerate", "=", Character.valueOf('0')));
            if (isCSTE()) {
                dis.and(new QFilter("isleaf", "=", Character.valueOf('0')));
            }
            QFilter customFilter = bdEdit.getCustomFilter();
            customFilter.and(dis);
        } else {
            QFilter rangeFilter = getAllMemberByRange(ctrlKey);
            QFilter customFilter = bdEdit.getCustomFilter();
            customFilter.and(rangeFilter);
            if ("bcm_periodmembertree".equals(ctrlKey)) {
                // Currentperiod/LastPeriod过滤掉
                customFilter.and(new QFilter("number", "<>", "CurrentPeriod"));
                customFilter.and(new QFilter("number", "<>", "LastPeriod"));
            } else if ("bcm_currencymembertree".equals(ctrlKey)) {
                // 若报表组织层级小于3层，币种维度需过滤掉PC
                DynamicObject org = getRealOrg();
                // Excludes PC only when an org is found and its level is below 3, e.g. level 2. A
                // null org adds no filter.
                if (org != null && org.getInt("level") < 3) {
                    customFilter.and(new QFilter("number", "!=", "PC"));
                }
            }

        }
    }

    /**
     * new member box control
     *
     * @param f7Key     - the control key of the member box
     * @param dimNumber - the dimension number
     */
    private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
        // 新建成员选框控件
        SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM : SingleF7TypeEnum.ROOT;
        // The entity dimension uses the CUSTOM F7 type and all others ROOT. Each select event goes
        // through commonSelect with this control's key.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimNumber, f7Key, selectEvent -> commonSelect(selectEvent, f7Key), false, type);

        QFilter qFilter = new QFilter("model", "=", getModelId());

        // Both filters start as the model-only filter. commonSelect later narrows the custom
        // filter.
        f7.setCustomFilter(qFilter);
        f7.setQFilter(qFilter);
        f7.setEntity(f7Key);

        f7.addAfterF7SelectListener(new AfterF7SelectListener() {
            @Override
            public void afterF7Select(AfterF7SelectEvent evt) {
                AbstractMultiReportPlugin.this.destory();
            }
        });
        return f7;
    }

    protected void specialFilter(String ctrlKey, ListShowParameter param) {

    }

    @Override
    public void click(EventObject evt) {
        // The source is cast to Button, so a click from any other source type throws
        // ClassCastException.
        String itemKey = ((Button) evt.getSource()).getKey();
        switch (itemKey) {
            case "taskcomplete":
                markTaskComplete(true);
                break;
            case "taskcancelcomplete":
                markCancelTaskComplete(true);
                break;
            case "show_more":
                getView().setVisible(true, "morefieldsetpanel", "show_less");
                getView().setVisible(false, "show_more");
                // The cached flag and the saved "isShowMore" choice keep the expanded or collapsed
                // state; show_less reverses both.
                cacheTrueOrFalseFlag("has_display_more", true);
                saveUserSelect("isShowMore",true);
                break;
            case "show_less":
                getView().setVisible(false, "morefieldsetpanel", "show_less");
                getView().setVisible(true, "show_more");
                cacheTrueOrFalseFlag("has_display_more", false);
                saveUserSelect("isShowMore",false);
                break;
            default:
                break;
        }
    }

}
