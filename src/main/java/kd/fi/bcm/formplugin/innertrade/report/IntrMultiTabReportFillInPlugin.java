/*
 * Runs an internal-trade working paper with one spreadsheet per tab, and works on the tab the
 * report-tab manager has selected. Toolbar clicks lead to three actions: generating data, linking
 * to a report, and sending a notice. Generating data resets the tab's sheet from its stored
 * template and then fills it with merged data. If the sheet has unsaved edits, it saves first and
 * leaves a page-cache flag that afterSaveSubAction picks up. The notice action opens a modal
 * dialog; when it closes, the selected seller/counterparty pairs are turned into system messages.
 * The base-class hooks read, validate, lock and style rows from the tab's start row down to the
 * first empty seller-organisation cell.
 */
package kd.fi.bcm.formplugin.innertrade.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.business.innertrade.report.IntrMergeHelper;
import kd.fi.bcm.business.innertrade.report.IntrReportHelper;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.innertrade.report.multi.IntrReportTabInfo;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.collections4.CollectionUtils;

public class IntrMultiTabReportFillInPlugin extends AbstractIntrReportPlugin {
    /**
     * Page-cache key set when generation must wait for a save. It holds the string "true" from
     * that point until afterSaveSubAction removes it.
     */
    public static final String GENERATE_DATA = "generate_data";
    /**
     * Link attached to each notice message. It is the domain context URL plus a form query, and
     * the receiving report's id is appended when a message is sent.
     */
    private static final String RPT_LINK = UrlService.getDomainContextUrl() + "?formId=bcm_cslreportprocess&reportId=";

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first, so shared toolbar keys are handled there; only the three
        // keys below are handled in this class.
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "btn_caculate":
                // With unsaved edits, generating straight away would throw them away, because
                // generateData reloads the template. So the save is started here and the flag
                // tells afterSaveSubAction to run generation once the save has finished.
                if (isModified()) {
                    invokeSaveSpreadJsonEvent();
                    getPageCache().put(GENERATE_DATA, "true");
                } else {
                    // With nothing to save, generation, the log entry and the success message all
                    // happen at once; afterSaveSubAction repeats the same three steps on the
                    // deferred path.
                    generateData();
                    writeLog(ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0])));
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_linkreport":
                linkReport();
                break;
            case "btn_smartnotice":
                sendDiffNotice();
                break;
        }
    }

    /**
     * Overridden with an empty body, so this plugin registers no sub-spread listeners.
     */
    @Override
    public void initSubSpreadListener() {

    }

    @Override
    protected int getMaxRowCount(Sheet sheet) {
        // Counts downward from the tab's start row until the seller-organisation column is empty
        // or the sheet ends. The result is the index of the first empty row, not a count of data
        // rows. For example, a start row of 3 with rows 3, 4 and 5 filled returns 6.
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Integer rowCount = tab.getStartPoint().p1;
        for (int i = tab.getStartPoint().p1; i < sheet.getMaxRowCount()
                && !sheet.getCell(i, tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER)).isNullValue();
             i++) {
            rowCount++;
        }
        return rowCount;
    }

    private void generateData() {
        // When the search conditions are incomplete, this returns before the loading mask is
        // shown, so no hideLoading call is needed on this path.
        if (!validateCondition()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请完善搜索条件！", "IntrMultiTabReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        getView().showLoading(new LocaleString(
                ResManager.loadKDString("数据加载中，请稍后...", "IntrMultiTabReportFillInPlugin_1", "fi-bcm-formplugin", new Object[0])));


        IntrReportTabInfo csrt = getReportTabInfoManager().getCurrSelectReportTabInfo();
        //reset.
        DynamicObject ts = IntrTemplateHelper.getTemplateSpread(csrt.getModelId(), csrt.getTemplateId());
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", ts.getString("spreadjson"));
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
        IntrTemplateHelper.repairTableRow(sm);
        updateTemplateConfig(csrt, sm);

        // Builds merge parameters from the tab, generates the rows and writes them into the tab.
        // Buttons and styles are then refreshed for the new row count before the mask is hidden.
        updateTab(csrt, sm, IntrMergeHelper.generateData(getIntrParam(csrt)));
        updateButtonAndStyle(csrt);
        getView().hideLoading();

    }


    @Override
    protected void updateStyle(boolean lock) {
        // Collects the lock calls into one batch; startToInvoke at the end sends them to the
        // client together.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        List<IntrField> head = tab.getFileds();
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        // Number of data rows below the start row. For example, start row 3 and getMaxRowCount 6
        // give rowSize 3.
        int rowSize = getMaxRowCount(sheet) - startPoint.p1;
        for (IntrField intrField : head) {
            int colIndex = tab.getColIndex(intrField.getNumber());
            // The header band above the start row is locked in every field's column, whatever the
            // lock flag says.
            invoker.lockCell(0, colIndex, startPoint.p1, 1);
            if (lock || intrField.isReadOnly()) {
                // For a locked table or a read-only field, the lock covers the data rows plus the
                // first empty row below them. With start 3 and rowSize 3 that is rows 3 to 6.
                invoker.lockCell(startPoint.p1, colIndex, rowSize + 1, 1);
            } else {
                // For an editable field, only the first empty row under the data (row 6 in the
                // example above) is locked, so the data cells stay editable.
                invoker.lockCell(startPoint.p1 + rowSize, colIndex, 1, 1);
            }
        }

        invoker.startToInvoke();
    }


    /**
     * 发送智能通知
     */
    private void sendDiffNotice() {
        // Notices are built from report data on the server, so unsaved sheet edits would not be
        // reflected in them; the action is refused until the sheet is saved.
        if (isModified()) {
            getView().showTipNotification(ResManager.loadKDString("当前底稿数据未保存，请保存后再执行智能通知。", "IntrMultiTabReportFillInPlugin_40", "fi-bcm-formplugin", new Object[0]));
            return;
        }


        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        // An empty set means no selected row has both a seller and a counterparty number. The
        // dialog is then never opened.
        Set<Pair<String, String>> orgs = getIntrOrgs();
        if (CollectionUtils.isEmpty(orgs)) {
            getView().showTipNotification(ResManager.loadKDString("请选择数据行进行智能通知。", "IntrMultiTabReportFillInPlugin_35", "fi-bcm-formplugin", new Object[0]));
            return;
        }


        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrreportnotice");
        param.getOpenStyle().setShowType(ShowType.Modal);
        if (getView().getParentView() != null) {
            // The dialog's root page is set to the parent view's page when there is one.
            param.setRootPageId(getView().getParentView().getPageId());
        }
        param.setCaption(ResManager.loadKDString("通知设置", "IntrMultiTabReportFillInPlugin_39", "fi-bcm-formplugin", new Object[0]));
        // The model id is passed to the dialog; the dialog's answer comes back through
        // closedCallBack under the action id "smart_notice".
        param.setCustomParam("KEY_MODEL_ID", tab.getModelId());

        CloseCallBack closeCallBack = new CloseCallBack(this, "smart_notice");
        param.setCloseCallBack(closeCallBack);

        getView().showForm(param);

    }

    private Set<Pair<String, String>> getIntrOrgs() {
        // Returns the distinct (seller number, counterparty number) pairs for the selected rows,
        // taken from the "number" entry in each cell's user object.
        SpreadSelector selector = getSpreadSelector();

        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Sheet sheet = getEffectiveSheet(tab.getSpreadManager());
        int orgIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
        int icIndex = tab.getColIndex(IntrConstant.FIELD_IC_NUMBER);
        Set<Pair<String, String>> orgs = new HashSet<>(16);
        // Multi-area selections come as maps with "row" and "rowCount". For example, row 5 with
        // rowCount 2 reads rows 5 and 6.
        if (selector.getSelections() != null) {
            for (Map<String, Integer> selection : selector.getSelections()) {
                Integer row = selection.get("row");
                Integer rowCount = selection.get("rowCount");
                for (Integer i = 0; i < rowCount; i++) {
                    Object cellOrgNum = sheet.getCell(row + i, orgIndex).getUserObject().get("number");
                    Object buyOrgNum = sheet.getCell(row + i, icIndex).getUserObject().get("number");
                    // A row is skipped when either number is missing. The set also drops a pair
                    // repeated across overlapping selections.
                    if (cellOrgNum != null && buyOrgNum != null) {
                        orgs.add(Pair.onePair(cellOrgNum.toString(), buyOrgNum.toString()));
                    }
                }
            }
        } else {
            // Without a selection list, the single range string is parsed, and its rows from Y
            // start to Y end, both inclusive, are read. An empty range string gives an empty set.
            String rangePosition = selector.getRangePosition();
            if (StringUtils.isEmpty(rangePosition)) {
                return orgs;
            }
            RangeModel range = SpreadAreaUtil.getRangModel(rangePosition);
            for (int i = range.getY_start(); i <= range.getY_end(); i++) {
                Object cellOrgNum = sheet.getCell(i, orgIndex).getUserObject().get("number");
                Object buyOrgNum = sheet.getCell(i, icIndex).getUserObject().get("number");
                if (cellOrgNum != null && buyOrgNum != null) {
                    orgs.add(Pair.onePair(cellOrgNum.toString(), buyOrgNum.toString()));
                }
            }
        }

        return orgs;
    }
    

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        if ("smart_notice".equals(actionId)) {
            // A null return means the dialog closed without confirming, so nothing is sent or
            // logged.
            if (data == null) {
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) data;

            // Model, scenario, year and period come from the form's filter fields. Their ids are
            // used to find the extension templates and reports that receive the messages.
            DynamicObject model = (DynamicObject) getModel().getValue("model");
            DynamicObject scene = (DynamicObject) getModel().getValue("scenario");
            DynamicObject year = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");

            IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
            DynamicObject intrTmpl = IntrTemplateHelper.getTemplateInfo(tab.getModelId(), tab.getTemplateId());

            // Seller-side messages need the extension template that matches the template's seller
            // dimension. If it is missing, the whole action stops with an error and nothing is
            // sent, including to buyers.
            DynamicObject sellExtTemplate = IntrTemplateHelper.getExtTemplate(model.getLong("id"), intrTmpl.getLong("seller.id"), year.getLong("id"), period.getLong("id"));
            if (sellExtTemplate == null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("拓展维：%1$s，财年：%2$s，期间：%3$s，找不到对应的拓展维销售方报表模板，请检查拓展维报表模板的数据。", "IntrMultiTabReportFillInPlugin_37", "fi-bcm-formplugin", new Object[0]),
                        intrTmpl.getString("seller.name"), year.getLong("name"), period.getLong("name")));
                return;
            }

            // Same lookup for the purchaser side; it also stops everything when nothing is found.
            DynamicObject buyExtTemplate = IntrTemplateHelper.getExtTemplate(model.getLong("id"), intrTmpl.getLong("purchaser.id"), year.getLong("id"), period.getLong("id"));
            if (buyExtTemplate == null) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("拓展维：%1$s，财年：%2$s，期间：%3$s，找不到对应的拓展维采购方报表模板，请检查拓展维报表模板的数据。", "IntrMultiTabReportFillInPlugin_44", "fi-bcm-formplugin", new Object[0]),
                        intrTmpl.getString("purchaser.name"), year.getLong("name"), period.getLong("name")));
                return;
            }

            String title = ResManager.loadKDString("合并报表内部交易底稿消息通知", "IntrMultiTabReportFillInPlugin_38", "fi-bcm-formplugin", new Object[0]);
            String contentTemplate = (String) returnData.get("content");
            Boolean isSendSeller = (Boolean) returnData.get("isSendSeller");
            Boolean isSendbuyer = (Boolean) returnData.get("isSendBuyer");

            // The pairs are read again from the sheet's current selection when the dialog closes,
            // not kept from when it was opened.
            Set<Pair<String, String>> orgs = getIntrOrgs();

            // HashMultimap keeps each value only once per key. For example, pairs (A,B), (A,C) and
            // (D,B) give seller map A→{B,C}, D→{B} and buyer map B→{A,D}, C→{A}.
            Multimap<String, String> sellMap = HashMultimap.create();
            Multimap<String, String> buyMap = HashMultimap.create();
            for (Pair<String, String> orgPair : orgs) {
                sellMap.put(orgPair.p1, orgPair.p2);
                buyMap.put(orgPair.p2, orgPair.p1);
            }

            String modelNumber = model.getString("number");

            if (isSendSeller) {
                for (String sellOrg : sellMap.keySet()) {
                    IDNumberTreeNode sellOrgNode = MemberReader.findEntityMemberByNum(modelNumber, sellOrg);
                    // The counterparty member names are joined with commas. In the example above,
                    // seller A's message lists the names of B and C.
                    String icOrgs = sellMap.get(sellOrg).stream().map(item -> MemberReader.findEntityMemberByNum(modelNumber, item).getName()).collect(Collectors.joining(","));
                    String content = getContent(contentTemplate, sellOrgNode.getName(), sellExtTemplate.getString("name"),
                            year.getString("name"), period.getString("name"), icOrgs);

                    // The extension report for this organisation, scenario, year and period is
                    // looked up. Its modifier is the one recipient, and the link points at that
                    // report's id.
                    DynamicObject rpt = IntrReportHelper.getExtReport(model.getLong("id"), sellExtTemplate.getLong("id"), sellOrgNode.getId(), scene.getLong("id"), year.getLong("id"), period.getLong("id"));
                    // When no report exists for an organisation, that organisation gets no
                    // message, and this is not reported to the user.
                    if (rpt != null) {
                        long executeId = rpt.getLong("modifier.id");
                        MessageBcmServiceHelper.sendSystemMessage(title, content, Lists.newArrayList(executeId), RPT_LINK + rpt.getLong("id"));

                    }
                }
            }
            if (isSendbuyer) {
                for (String buyOrg : buyMap.keySet()) {
                    IDNumberTreeNode buyOrgNode = MemberReader.findEntityMemberByNum(modelNumber, buyOrg);
                    String icOrgs = buyMap.get(buyOrg).stream().map(item -> MemberReader.findEntityMemberByNum(modelNumber, item).getName()).collect(Collectors.joining(","));
                    String content = getContent(contentTemplate, buyOrgNode.getName(), buyExtTemplate.getString("name"),
                            year.getString("name"), period.getString("name"), icOrgs);

                    DynamicObject rpt = IntrReportHelper.getExtReport(model.getLong("id"), buyExtTemplate.getLong("id"), buyOrgNode.getId(), scene.getLong("id"), year.getLong("id"), period.getLong("id"));
                    if (rpt != null) {
                        long executeId = rpt.getLong("modifier.id");
                        MessageBcmServiceHelper.sendSystemMessage(title, content, Lists.newArrayList(executeId), RPT_LINK + rpt.getLong("id"));

                    }
                }
            }


            // Success is shown and logged once both loops have run, whether or not any message was
            // actually sent.
            getView().showSuccessNotification(ResManager.loadKDString("通知发送成功。", "IntrMultiTabReportFillInPlugin_36", "fi-bcm-formplugin", new Object[0]));
            writeLog(ResManager.loadKDString("智能通知", "IntrMultiTabReportFillInPlugin_42", "fi-bcm-formplugin", new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("智能通知", "IntrMultiTabReportFillInPlugin_42", "fi-bcm-formplugin", new Object[0])));
        }


    }

    /**
     * Fills the dialog's template by replacing each placeholder from IntrConstant.getMessageParam
     * with a bracketed value. The template name fills the "report" placeholder. A null or empty
     * template is returned unchanged.
     */
    private String getContent(String contentTemplate, String mcOrgName, String tmplName, String year, String period, String icOrgName) {
        if (StringUtils.isEmpty(contentTemplate)) {
            return contentTemplate;
        }
        Map<String, String> messageParam = IntrConstant.getMessageParam();
        return contentTemplate.replace(messageParam.get("mcOrg"), formateParam(mcOrgName))
                .replace(messageParam.get("year"), formateParam(year))
                .replace(messageParam.get("period"), formateParam(period))
                .replace(messageParam.get("report"), formateParam(tmplName))
                .replace(messageParam.get("icOrg"), formateParam(icOrgName));
    }

    private String formateParam(String str) {
        // Wraps a value in square brackets, so "Org A" becomes "[Org A]".
        return String.format("[%s]", str);
    }

    @Override
    protected void handleMenuItem(boolean lockTable) {
        // First un-hides the context-menu items on the "report" spread, then hides the chosen
        // items on the current spread key. This stops users from changing rows or columns,
        // sorting, formatting, or hiding and un-hiding them.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));
        List<Map<String, Object>> menuItems = new ArrayList<>(10);
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        // Items given a work area are hidden only in the column header or row header menu. The
        // others carry just a name and the hide flag.
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsLeft, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cols_insertColsRight, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsTop, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsBottom, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.cellsFormat, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.colHeader, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), menuItems);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        // Three link entries are added to the cell-area (viewport) context menu.
        invoker.addContextMenuItem("linkReport", ResManager.loadKDString("联查报表", "IntrMultiTabReportFillInPlugin_29", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        invoker.addContextMenuItem("linkAdjust", ResManager.loadKDString("联查分录", "IntrMultiTabReportFillInPlugin_32", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        invoker.addContextMenuItem("linkHistory", ResManager.loadKDString("联查历史", "IntrCslReportFillInPlugin_5", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
        invoker.startToInvoke();
    }

    @Override
    protected void updateTemplateConfig(IntrReportTabInfo tab, SpreadManager spreadManager) {
        // Turns off the workbook option that lets a paste extend past its range; the tab and
        // spreadManager arguments are not used.
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), false));
    }

    @Override
    protected void insertRows(Sheet sheet, int copyIndex, int needtotalrows) {
        // Rows are counted from whichever is larger, the sheet's row count or the initial template
        // row count. For example, with 50 available and 80 needed, 30 rows are inserted at
        // copyIndex; when 50 or fewer are needed, nothing is inserted.
        int realMaxRowCount = Math.max(sheet.getMaxRowCount(), IntrConstant.TMP_INIT_ROW_COUNT);
        if (needtotalrows > realMaxRowCount) {
            SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), getSpreadKey(), copyIndex, (needtotalrows - realMaxRowCount), true);
        }
    }


    @Override
    protected void afterUpdateSpread(IntrReportTabInfo tab, IntrTable table, SpreadEasyInvoker invoker, Sheet sheet, List<IntrField> head) {
        Pair<Integer, Integer> startPoint = tab.getStartPoint();
        for (IntrField intrField : head) {
            int colIndex = tab.getColIndex(intrField.getNumber());
            // Only editable fields that have a show type get input-type cells. They cover as many
            // rows as the table has, starting at the start row.
            if (!intrField.isReadOnly() && StringUtils.isNotEmpty(intrField.getShowType())) {
                int dst = 1;
                // The last argument passed to setF7TypeCell is 0 for the "F7" show type and 1 for
                // any other non-empty show type.
                if ("F7".equals(intrField.getShowType())) {
                    dst = 0;
                }
                invoker.setF7TypeCell(startPoint.p1, colIndex, table.getRows().size(), 1, 0, dst);
            }
        }
    }


    @Override
    protected List<IntrRow> getAllRowData(IntrReportTabInfo tab, SpreadManager spreadManager) {
        List<IntrRow> rows = new ArrayList<>(16);
        Sheet sheet = getEffectiveSheet(spreadManager);
        Pair<Integer, Integer> point = tab.getStartPoint();
        List<IntrField> mergeFieldList = tab.getFileds();
        Integer rowIndex = point.p1;
        int sellIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);
        // Reads rows from the start row until the seller-organisation cell is null or blank. So
        // the first gap ends the data, and rows below it are ignored.
        while (true) {
            Map<String, Object> row = new HashMap<>(mergeFieldList.size());
            Object value = sheet.getCell(rowIndex, sellIndex).getValue();
            if (value == null || StringUtils.isBlank(value.toString())) {
                break;
            }
            for (IntrField intrField : mergeFieldList) {
                String fieldNumber = intrField.getNumber();
                Cell cell = sheet.getCell(rowIndex, tab.getColIndex(fieldNumber));
                Map<String, Object> userObject = cell.getUserObject();
                // A cell's member number in its user object is preferred over its displayed value,
                // so F7 cells give numbers and plain cells give their raw values.
                if (userObject != null && userObject.containsKey("number")) {
                    row.put(fieldNumber, userObject.get("number"));
                } else {
                    row.put(fieldNumber, cell.getValue());
                }
            }
            rows.add(new IntrRow(row));
            rowIndex++;
        }
        return rows;
    }


    @Override
    protected boolean validateData() {
        IntrReportTabInfo tab = getReportTabInfoManager().getCurrSelectReportTabInfo();
        String modelNumber = MemberReader.findModelNumberById(tab.getModelId());
        Sheet sheet = getEffectiveSheet(getSpreadModel());
        Pair<Integer, Integer> point = tab.getStartPoint();
        List<IntrField> fileds = tab.getFileds();
        // Only F7 show-type fields are checked as dimension members, using the model's number to
        // look them up.
        List<IntrField> dimFields = fileds.stream().filter(e -> "F7".equals(e.getShowType())).collect(Collectors.toList());
        int sellIndex = tab.getColIndex(IntrConstant.FIELD_ORG_NUMBER);

        // Rows are checked from the start row until the seller cell is empty. The first row that
        // fails validateDim stops the loop and returns false.
        for (int i = point.p1; i <= sheet.getMaxRowCount() && !sheet.getCell(i, sellIndex).isNullValue(); i++) {
            List<Cell> row = sheet.getRow(i, Boolean.TRUE);
            if (!validateDim(modelNumber, tab, i, row, dimFields)) {
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }

    @Override
    protected boolean isClsReport() {
        // Always returns false, so base-class branches keyed on isClsReport take the non-Cls path.
        return Boolean.FALSE;
    }


    @Override
    protected void extendRowStyle(IntrReportTabInfo tab, Sheet newSheet, List<LinkedHashMap<String, Object>> values) {

    }

    @Override
    protected void afterSaveSubAction() {
        // The flag is removed before generating, so a later save does not run generation again.
        if ("true".equals(getPageCache().get(GENERATE_DATA))) {
            getPageCache().remove(GENERATE_DATA);
            generateData();
            writeLog(ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0]), getLogDescription(getReportTabInfoManager().getCurrSelectReportTabInfo(), ResManager.loadKDString("生成底稿", "IntrMultiTabReportFillInPlugin_13", "fi-bcm-formplugin", new Object[0])));
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "IntrMultiTabReportFillInPlugin_15", "fi-bcm-formplugin", new Object[0]));
        }
    }


}
