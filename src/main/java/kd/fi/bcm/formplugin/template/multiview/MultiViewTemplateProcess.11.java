package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {
    /**
     * 是否显示内部往来维度F7
     */
    private boolean needDisplayIcF7 = true;

    /**
     * 缺省编制信息
     */
    private void handleCallBackWeaveInfo(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String[] returndata = (String[]) (String[]) closedCallBackEvent.getReturnData();
            Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
            String cellvalue = null;
            String formula = returndata[0];
            // The formula is stored even when null, which clears the displayed value. Otherwise
            // the value is returndata[1], a space and a localized label picked by formula prefix.
            // For example, "X" with the unit prefix becomes "X " plus the unit label. A formula
            // matching no prefix leaves the value null.
            cell.setFormula(formula);
            if (formula == null) {
                cellvalue = null;
            } else if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("编制单位", "MultiViewTemplateProcess_54", "fi-bcm-formplugin",
                        new Object[0]);
            } else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("编制日期", "MultiViewTemplateProcess_55", "fi-bcm-formplugin",
                        new Object[0]);
            } else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                cellvalue = returndata[1] + " " + ResManager.loadKDString("金额单位", "MultiViewTemplateProcess_56", "fi-bcm-formplugin",
                        new Object[0]);
            }
            cell.setValue(cellvalue);
            invokeSpreadUpdateValueMethod(Lists
                    .newArrayList(new Map[]{packedUpdateCellMap(getSelectorStartRow(), getSelectorStartCol(), cellvalue)}));
            cacheSpreadModel();
        }
    }

    /**
     * 处理取数公式
     */
    private void handleCallBackFormula(String returndata) {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        if (TemplateVerification.isSeqDataAreaRange(cell.getRow(), cell.getCol(), getSpreadModel())) {
            getView().showTipNotification(ResManager.loadKDString("报表模板中行次设置区域不可填写公式。",
                    "MultiViewTemplateProcess_104", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // When a target cell is cached under sfr/sfc, the formula goes there instead of the
        // selected cell. The row-sequence check above looked at the selected cell.
        if (getPageCache().get("sfr") != null) {
            int row = Integer.parseInt(getPageCache().get("sfr"));
            int col = Integer.parseInt(getPageCache().get("sfc"));
            cell = getEffectiveSheet().getCell(row, col);
        }
        // The server-side cell and the client spread are both given the formula, and the model is
        // then re-cached so the two stay in step.
        cell.setFormula(returndata);
        Map<String, Object> formula = new HashMap<String, Object>();
        formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
        formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(),
                "template_spread", Lists.newArrayList(new Map[]{formula}));
        cacheSpreadModel();
    }

    /**
     * 检验实体编码是否存在
     */
    private void checkEntityExists(List<Tuple<String, String, String>> rowColDimList, int row, int col) {
        // An empty dimension list means no entity number was found for the cell, so this stops
        // with the row and column in the message.
        if (rowColDimList.isEmpty()) {
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("找不到对应的维度成员实体编码，r:%1$s c:%2$s", "MultiViewTemplateProcess_57", "fi-bcm-formplugin",
                            new Object[0]), row, col));
        }
    }

    /**
     * 成员单元格打开F7选择值
     */
    @SuppressWarnings("rawtypes")
    private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent, boolean isOnCross) {
        // A cancelled F7 only drops the selection cache, and the cross view is not switched back.
        if (closedCallBackEvent.getReturnData() == null) {
            removeF7SelectCache();
            return;
        }
        int row = getF7SelectRow();
        int col = getF7SelectCol();
        String position = this.getPageCache().get("f7select");
        List<Tuple<String, String, String>> rowColDimList = findRowColDimList(position, isOnCross);
        checkEntityExists(rowColDimList, row, col);
        Object result = closedCallBackEvent.getReturnData();
        int positionType = -1;
        // A single DynamicObject is wrapped into a one-row collection so both return shapes take
        // the same path. A Map carries the position type and the real result under "result". Any
        // other shape leaves positionType at -1, so the tuples are never rebuilt.
        if (result instanceof DynamicObject) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(((DynamicObject) result).get("id")));
            result = rows;
        } else if (result instanceof Map) {
            positionType = ((Integer) ((Map) result).get("positionType")).intValue();
            result = ((Map) result).get("result");
        }
        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            List<IDimMember> members = new ArrayList<IDimMember>();
            // An empty selection clears the cell's members. On the cross view it also resets
            // not_cross to false.
            if (coll.isEmpty()) {
                // 所选数据删除
                getEffectiveSheet().getCell(row, col).clearMembersOfUserObject();
                invokeJsupdateCellValues(row, col);
                if (isOnCross)
                    getEffectiveSheet().getCell(row, col).setUserObject("not_cross", false);
            } else {
                // The loop below pairs the i-th dimension tuple with the i-th selected row, so the
                // two lists must line up. When the F7 reported a position type and the counts
                // differ, the tuples are rebuilt from the area entry along that row or column.
                if (positionType != -1 && rowColDimList.size() != coll.size()) {
                    // 跨选的维度
                    AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(position);
                    rowColDimList.clear();
                    if (positionType == PositionTypeEnum.ONROW.getValue()) {
                        fillDimTupleList(areaEntry, rowColDimList, PositionTypeEnum.ONROW);
                    } else {
                        fillDimTupleList(areaEntry, rowColDimList, PositionTypeEnum.ONCOL);
                    }
                }
                for (int i = 0; i < rowColDimList.size(); i++) {
                    Tuple<String, String, String> tuple = rowColDimList.get(i);
                    String entityNumber = (String) tuple.p1;
                    IDimension dimension = new Dimension((String) tuple.p3, (String) tuple.p2, null);
                    Long memberId = LongUtil.toLong(coll.get(i).getPrimaryKeyValue());
                    IDNumberTreeNode node = null;
                    // The CURRENT system variable is not read through MemberReader. Its node is
                    // built by hand with a null parent, so the entity prefix below never applies
                    // to it.
                    if (LongUtil.toLong(SystemVarsEnum.CURRENT.getId()).equals(memberId)) {
                        node = new IDNumberTreeNode(LongUtil.toLong(SystemVarsEnum.CURRENT.getId()),
                                SystemVarsEnum.CURRENT.getNumber(), "", -1, -1, null, StorageTypeEnum.STORAGE, true, null,
                                -1L, SystemVarsEnum.CURRENT.getName());
                    } else {
                        node = MemberReader.findMemberById(getModelId(), entityNumber, memberId);
                    }
                    IDimMember member = ObjectConvertUtils.toDimMember(node, dimension);
                    /**
                     * 多法人 实体加前缀 F7多选时，转IDimMember后，parentsonnumber的赋值
                     */
                    if (dimension.getNumber().equals(DimTypesEnum.ENTITY.getNumber())
                            && node.getParent() != null) {
                        String num = node.getParent().getNumber() + "_" + node.getNumber();
                        ((DimMember) member).setPar_SonNum(num);
                    }
                    members.add(member);
                }
                if (!members.isEmpty()) {
                    // On the cross view the members go to the client only, and the cell is flagged
                    // with not_cross, cross_nums and edit_cross. Elsewhere the cell's members are
                    // replaced, cleared first, before the client refresh.
                    if (isOnCross)
                        invokeJsupdateCellValues(row, col, members);
                    else {
                        getEffectiveSheet().getCell(row, col).clearMembersOfUserObject();
                        getEffectiveSheet().getCell(row, col).addDims2UserObject(members);
                        invokeJsupdateCellValues(row, col);
                    }
                    if (isOnCross) {
                        getEffectiveSheet().getCell(row, col).setUserObject("not_cross", true);
                        getEffectiveSheet().getCell(row, col).setMdDataDomain(true);
                        StringBuilder sb = new StringBuilder();
                        members.forEach(m -> {
                            String memNum = m.getNumber();
                            if (DimTypesEnum.ENTITY.getNumber().equals(m.getDimension().getNumber())) {
                                if (StringUtils.isNotEmpty(m.getPar_SonNum())) {
                                    memNum = m.getPar_SonNum();
                                }
                            }
                            // Each member adds its dimension number, COLON_SPLIT, its member
                            // number and S_SPLIT. The enclosing check guarantees at least one
                            // member, so there is always a trailing character to drop below.
                            sb.append(m.getDimension().getNumber()).append(SystemSeparatorChar.COLON_SPLIT).append(memNum).append(SystemSeparatorChar.S_SPLIT);
                        });
                        sb.deleteCharAt(sb.length() - 1);
                        getEffectiveSheet().getCell(row, col).setUserObject("cross_nums", sb.toString());
                        getEffectiveSheet().getCell(row, col).setUserObject("edit_cross", true);
                    }
                }
            }
        }
        // Any non-null return, empty selections included, switches back to the cross tab when on
        // the cross view.
        if (isOnCross)
            new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
    }

    /**
     * 缓存返回的模板
     */
    private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        TemplateModel template = (TemplateModel) getReturnData(closedCallBackEvent);
        if (template != null) {
            cacheTemplateModel(template);
            // The modified flag moves from the returned template into the page cache as
            // "isModified". The template is cached before the flag is removed from it.
            if ((Boolean) template.get("templateisModified", false)) {
                getPageCache().put("isModified", "true");
                template.remove("templateisModified");
            }
            this.template = template;
        }
    }

    /**
     * 创建视点页面维面板
     */
    private void buildPageViewPanel() {
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("dimpanel");
        pageviewpanel.setTextAlign(ResManager.loadKDString("视点页面维", "MultiViewTemplateProcess_58", "fi-bcm-formplugin", new Object[0]));
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        pageviewpanel.getItems().add(fieldsetpanelap);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("1px");
        margin.setBottom("1px");
        style.setMargin(margin);
        fieldsetpanelap.setStyle(style);
        // One style object is shared, so the panel and the fieldset both get 1px top and bottom
        // margins.
        pageviewpanel.setStyle(style);
        // Viewpoint entries are added with the flag true, while page dimensions and properties use
        // false. The controls are added in this order.
        addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getViewPointDimensionEntries(), true);
        addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getPageDimensionEntries(), false);
        addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getPagePropEntries(), false);
        getView().updateControlMetadata("dimpanel", pageviewpanel.createControl());
    }

    /**
     * 动态添加控件绑定映射
     */
    private void bindCtrlMapping() {
        // Viewpoint controls are bound before page dimension and property controls.
        bindViewPointDimCtrlMapping();
        bindPageDimCtrlMapping();

    }

    /**
     * 模板配置的页面视点&&页面维成员ID赋值到页面控件上
     */
    private void initPageviewPanelValues() {
        ApplicationTypeEnum appType = ModelUtil.queryApp(getView());
        // This stays true only when no viewpoint or page dimension is the scenario. In that case
        // the convert2scenario keys are cleared at the end. A Recorder is used because the lambdas
        // cannot reassign a local.
        Recorder<Boolean> scenarioInRank = new Recorder<Boolean>(true);
        getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())) {
                // The intercompany F7 is skipped here under the same rule used when binding, since
                // its control may not exist.
                if (!needDisplayIcF7()) return;
            }
            String f7Key = sugarKey(e.getDimension().getNumber());
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                // The scenario also fills a hidden "4formula" control and caches its id and number
                // for later use.
                String f7Key4Formula = f7Key + "4formula";
                getModel().setValue(f7Key4Formula, e.getMember().convert2SimpleDynamicObject());
                getPageCache().put("convert2scenarioid", String.valueOf(e.getMember().getId()));
                getPageCache().put("convert2scenarionumber", e.getMember().getNumber());
                getView().setVisible(false, f7Key4Formula);
                scenarioInRank.setRecord(false);
            }
            getModel().setValue(f7Key, e.getMember().convert2SimpleDynamicObject());
            hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
        });
        getTemplateModel().getPageDimensionEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            List<Object> ids = new ArrayList();
            e.getMembers().forEach(m -> ids.add(m.getId()));
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                String f7Key4Formula = f7Key + "4formula";
                // Page scenarios use only their first member for the formula control and cache.
                // This needs at least one member, or get(0) throws.
                getModel().setValue(f7Key4Formula, ids.get(0));
                getPageCache().put("convert2scenarioid", String.valueOf(ids.get(0)));
                getPageCache().put("convert2scenarionumber", e.getMembers().get(0).getNumber());
                getView().setVisible(false, f7Key4Formula);
                scenarioInRank.setRecord(false);
            }
            getView().updateView(f7Key);
            // When bcm_scenario has no value after the refresh, its ids are not set and the
            // report-app hiding is skipped.
            if (getModel().getValue(f7Key) == null && f7Key.equals("bcm_scenario")) return;
            getModel().setValue(f7Key, ids.toArray());
            hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
        });
        getTemplateModel().getPagePropEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            List<Object> ids = new ArrayList();
            e.getAllMembProperties().forEach(p -> ids.add(p.getId()));
            getModel().setValue(f7Key, ids.toArray());
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                String f7Key4Formula = f7Key + "4formula";
                getView().setVisible(false, f7Key4Formula);
            }
        });
        if (scenarioInRank.getRecord()) {
            getPageCache().remove("convert2scenarioid");
            getPageCache().remove("convert2scenarionumber");
        }
    }

    /**
     * 隐藏软报表中 审计轨迹，实体，流程
     */
    private void hideRptAppCtrl(String dimNum, String f7Key, ApplicationTypeEnum appType) {
        // In report applications the audit trail, entity and process F7s are hidden.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
            if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum) || DimTypesEnum.ENTITY.getNumber().equals(dimNum)
                    || DimTypesEnum.PROCESS.getNumber().equals(dimNum))
                getView().setVisible(false, f7Key);
        }
    }

    /**
     * 视点维度绑定F7控件到主实体
     */
    private void bindViewPointDimCtrlMapping() {
        MainEntityType mainEntityType = (MainEntityType) getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            // A control is added only when the main entity lacks the property, so binding again
            // adds no duplicates.
            if (!props.containsKey(f7Key)) {
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())) {
                    if (!needDisplayIcF7()) return;
                }
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    // Viewpoint dimensions get single-select F7s. The scenario gets an extra
                    // single-select "4formula" control.
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
                DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, getModel(), getView());
            }
        });
    }

    /**
     * 页面维度绑定F7控件到主实体
     */
    private void bindPageDimCtrlMapping() {
        MainEntityType mainEntityType = (MainEntityType) getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        getTemplateModel().getPageDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            if (!props.containsKey(f7Key)) {
                // Page dimensions get multi-select F7s over the dimension's member entity. Only
                // the scenario's "4formula" control is single-select.
                DataEntityUtils.addMultiBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, getModel(), getView());
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
            }
        });
        getTemplateModel().getPagePropEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            if (!props.containsKey(f7Key)) {
                // Page property entries select from bcm_definedpropertyvalue rather than the
                // dimension's member entity.
                DataEntityUtils.addMultiBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key, "bcm_definedpropertyvalue", getModel(), getView());
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, getModel(), getView());
                }
            }
        });
    }

}
