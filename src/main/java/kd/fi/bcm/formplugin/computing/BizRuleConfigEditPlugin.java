/*
 * Drives the edit form of a business rule whose entry grid "entryentity" holds its logic rows.
 * Before binding, it turns each row's stored condition, scope and expression strings into readable
 * text, and it opens a main-window tab for editing each logic row. Toolbar clicks add, copy,
 * delete or preview logics. Copy and delete write the rule straight to the database, then refresh
 * or save the form, and they keep logic numbers in step with the code rule of
 * "bcm_bizruleentityconfig". Ids of opened logic tabs go into the page cache under "subViewNums",
 * so the rule cannot be closed while any of those tabs is still open, and the "debug" script is
 * rebuilt from the logics before every save.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.prop.DimPropList;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.BizRuleLogicStatusEnum;
import kd.fi.bcm.common.util.CodeRuleUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.util.FormUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class BizRuleConfigEditPlugin extends BizRuleEditPlugin {

    /**
     * Page cache key for the Base64-serialized list of logic tab page ids; addSubViewNums writes
     * it and getSubViewNums reads it.
     */
    private static final String subViewNums = "subViewNums";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The read-only flag is read once, when listeners are registered, and the lambda below
        // captures it; a null flag counts as editable.
        Boolean isOnlyRead = (Boolean) getView().getFormShowParameter().getCustomParam("isOnlyRead");
        EntryGrid ruleConfigEntry = this.getControl("entryentity");
        // A hyperlink click on a logic row opens or re-activates that logic's own tab. On a
        // read-only form it only shows a tip for 2000 ms and returns.
        ruleConfigEntry.addHyperClickListener(evt -> {
            if (isOnlyRead != null && isOnlyRead) {
                getView().showTipNotification(ResManager.loadKDString("当前是只读模式，不能编辑规则逻辑", "BizRuleConfigEditPlugin_9", "fi-bcm-formplugin", new Object[0]), 2000);
                return;
            }
            // 激活规则逻辑行
            EntryGrid source = (EntryGrid) evt.getSource();
            // The event's row index points into the grid's bound data array, so it refers to the
            // rows currently shown, after beforeBindData has dropped deleted ones.
            DynamicObject[] dataEntitys = source.getEntryData().getDataEntitys();
            int rowIndex = evt.getRowIndex();
            DynamicObject bizruleConfig = dataEntitys[rowIndex];
            this.openNewTab(new FormShowParameter(), bizruleConfig);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Rows flagged as deleted are taken out of the model collection before binding, so they
        // are neither shown nor given display text below.
        entryentity.removeIf(BizRuleHelper::isDelete);

        int rows = entryentity.size();
        // For each remaining row, the three raw "logic_*" strings are turned into readable text
        // and written to the matching "_appear" fields of the same row. A null value in any of the
        // three would make toString throw, so every row must hold all three strings.
        for (int i = 0; i < rows; i++) {
            String condition = this.getModel().getValue("logic_condition", i).toString();
            String scope = this.getModel().getValue("logic_scope", i).toString();
            String expression = this.getModel().getValue("logic_expression", i).toString();
            this.getModel().setValue("logic_condition_appear", getAppearCondition(condition), i);
            this.getModel().setValue("logic_scope_appear", getAppearScope(scope), i);
            this.getModel().setValue("logic_expression_appear", getAppearExpression(expression), i);
        }
    }

    /**
     * 公式替换
     */
    private String getAppearExpression(String expression) {
        // getXList pulls the embedded formula fragments out of the expression, and each one is
        // swapped for its formatted form from formatXdmExpression. String.replace changes every
        // occurrence of a fragment, so a repeated fragment is formatted in one pass, and an
        // expression without fragments comes back unchanged.
        List<String> xList = ChkFormulaServiceHelper.getXList(expression);
        if (CollectionUtils.isNotEmpty(xList)) {
            for (String xFormula : xList) {
                expression = expression.replace(xFormula, ChkFormulaServiceHelper.formatXdmExpression(xFormula));
            }
        }
        return expression;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 检查当前用户是否有相关权限
        String key = evt.getItemKey();
        // The permission check runs for every item key before the switch, including keys that no
        // case below handles.
        checkPerm(key);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        FormShowParameter showParameter = new FormShowParameter();
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getEntryState().getSelectedRows();
        // These values are read up front for every branch. The rule id is 0 while the rule is
        // unsaved, "number" must not be null or toString throws, and selectRows may be empty.
        long bizRuleId = (Long) this.getModel().getValue("id");
        String number = this.getModel().getValue("number").toString();
        switch (key) {
            case "btn_add":
            case "btn_copy":
            case "btn_clear": {
                // Adding, copying or clearing a logic needs both number and name filled in. A new
                // rule that has never been saved (ADDNEW status, id 0) is saved first so the logic
                // tab gets a real bizRuleId. If that save fails, no tab opens and nothing is
                // logged.
                if (!StringUtils.isEmpty(this.getModel().getValue("number").toString()) && !StringUtils.isEmpty(this.getModel().getValue("name").toString())) {
                    String name = this.getModel().getValue("name").toString();
                    if (status == OperationStatus.ADDNEW && bizRuleId == 0) {
                        // 新增状态规则未保存跳转逻辑页签进行保存数据
                        OperationResult result = this.getView().invokeOperation("save");
                        if (!result.isSuccess()) {
                            return;
                        }
                    }
                    // The item key is passed on so that BizRuleUtil.getLogicForm can pick the form
                    // to open. The add is logged with the rule number and name after the tab has
                    // been requested.
                    this.openNewTab(showParameter, key);
                    // 写操作日志
                    this.writeOperationLog(BizRuleConstant.getOperationAdd(), number, name, BizRuleConstant.getOperationStatusSuccess());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("规则必录项不能为空。", "BizRuleConfigFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                break;
            }
            case "btn_preview": {
                // Preview opens "bcm_configruleview" as a modal dialog with the model id and rule
                // id. Its callback id "btn_preview" gets no handling of its own in closedCallBack;
                // only the superclass sees it.
                showParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                showParameter.setCustomParam("bizRuleId", bizRuleId);
                showParameter.setFormId("bcm_configruleview");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "btn_preview"));
                // 写操作日志
                this.writeOperationLog(BizRuleConstant.getOperationPreView(), ResManager.loadKDString("脚本", "BizRuleConfigEditPlugin_10", "fi-bcm-formplugin", new Object[0]), number, BizRuleConstant.getOperationStatusSuccess());
                this.getView().showForm(showParameter);
                break;
            }
            case "btn_delete": {
                // This only asks for confirmation. The actual deletion runs in confirmCallBack
                // under the id "delLogicCofirm" once the user answers Yes.
                if (selectRows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("未选择可删除的行记录。", "BizRuleConfigFormPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("是否删除所选逻辑，删除后无法恢复。", "BizRuleConfigFormPlugin_5", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("delLogicCofirm"));
                break;
            }
            case "btn_copylogic": {
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的逻辑。","BizRuleConfigEditPlugin_6","fi-bcm-formplugin",new Object[0]),3000);
                    return;
                }
                this.getView().getModel().getEntryEntity("entryentity");
                // Each selected row is cloned into a separate collection. The clone's name gets
                // "copy" appended, and in its script the first match of the old number and then of
                // the old name is swapped for the clone's values. replaceFirst treats its search
                // text as a regular expression.
                DynamicObjectCollection collections = new DynamicObjectCollection();
                for (int selectRow : selectRows) {
                    CloneUtils cloneUtils = new CloneUtils(false, true);
                    DynamicObject src = this.getModel().getEntryRowEntity("entryentity", selectRow);
                    DynamicObject tar = (DynamicObject) cloneUtils.clone(src.getDataEntityType(), src);
                    tar.set("logic_name", src.getString("logic_name") + "copy");
                    tar.set("logic_js", src.getString("logic_js")
                            .replaceFirst(src.getString("logic_number"), tar.getString("logic_number"))
                            .replaceFirst(src.getString("logic_name"), tar.getString("logic_name")));
                    collections.add(tar);
                }
                // The rule is reloaded from the database rather than taken from the form, so the
                // copies are appended to the stored logic list and saved directly. oldCodeNums
                // holds the stored logic numbers sorted as strings.
                DynamicObject old = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), this.getModel().getDataEntityType());
                DynamicObjectCollection entryentity = old.getDynamicObjectCollection("entryentity");
                List<String> oldCodeNums = entryentity.stream().map(entry -> entry.getString("logic_number"))
                        .sorted().collect(Collectors.toList());
                // 取出下一个流水号后立即回收，用于与已有编码比较
                String fistCode = CodeRuleUtil.getCodeRuleNumber("bcm_bizruleentityconfig", "number", this.getModel().getValue("number").toString());
                CodeRuleUtil.recycleCodeRuleNumber("bcm_bizruleentityconfig", "number",
                            this.getModel().getValue("number").toString(), fistCode);
                // compareTo is plain string order, so this test matches numeric order only when
                // all numbers share the same prefix and width.
                if(oldCodeNums.stream().anyMatch(oldOne->oldOne.compareTo(fistCode)>= 0)){
                    //同步最大值
                    CodeRuleUtil.syncCodeRuleNumbers("bcm_bizruleentityconfig", "number",
                            this.getModel().getValue("number").toString(), oldCodeNums.get(oldCodeNums.size()-1));

                }
                entryentity.addAll(collections);

                // Rows with id 0 are the new copies. Each one draws a fresh number, which replaces
                // the cloned number in its script and in its number field, and is logged as a
                // copy. Every row, old or new, is then renumbered in list order with seq starting
                // at 0.
                int seq = 0;
                for(DynamicObject newDyn : entryentity){
                    if(newDyn.getLong("id") == 0){
                        String num = CodeRuleUtil.getCodeRuleNumber("bcm_bizruleentityconfig", "number",
                                this.getModel().getValue("number").toString());
                        newDyn.set("logic_js", newDyn.getString("logic_js").replaceFirst(newDyn.getString("logic_number"), num));
                        newDyn.set("logic_number", num);
                        this.writeOperationLog(BizRuleConstant.getOperationCopy(),
                                num,
                                newDyn.getString("logic_name"),
                                BizRuleConstant.getOperationStatusSuccess());
                    }
                    newDyn.set("seq", seq);
                    seq++;
                }
                // The reloaded rule is saved first. The form is then refreshed so it shows the
                // copies, and the form's save runs, which passes through beforeDoOperation and
                // rebuilds the debug script.
                SaveServiceHelper.save(new DynamicObject[]{old});
                this.getView().invokeOperation("refresh");
                this.getView().invokeOperation("save");
                break;
            }
            case "bar_save": {
                // doSave and doCommit belong to the superclass. saveCommitLogicRule below is its
                // overridable step for the commit path.
                doSave();
                break;
            }
            case "bar_commit": {
                doCommit();
                break;
            }
            case "bar_exit": {
                this.getView().invokeOperation("close");
                break;
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 脚本拼接: the rule's script is its logics' scripts, in a batch when there are several (as the import joins them)
        if (args.getSource() instanceof Save) {
            // The script is built from the whole rule entity, entries included. Only rows not
            // flagged as deleted are counted. With two or more live logics the script is wrapped
            // in batch calls on their own lines, and with one or none it is stored unchanged.
            // Example: 3 live logics give "beginBatch();\r\n" + script + "\r\nendBatch();".
            DynamicObject bizRule = this.getModel().getDataEntity(true);
            String script = BizRuleConfigFormulaHelper.buildScript(bizRule);
            long logics = bizRule.getDynamicObjectCollection("entryentity").stream().filter(logic -> !BizRuleHelper.isDelete(logic)).count();
            this.getModel().setValue("debug", logics > 1 ? "beginBatch();\r\n" + script + "\r\nendBatch();" : script);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 规则逻辑页签返回刷新
        if ("add_logic".equals(actionId)) {
            refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();

        // Guava's Objects.equal compares the answer with Yes, so a No answer or another callback
        // id does nothing here.
        if ("delLogicCofirm".equals(callBackId) && Objects.equal(event.getResult(),
                MessageBoxResult.Yes)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getEntryState().getSelectedRows();
            // Selected grid rows are mapped to entry ids, which are then matched against the full
            // entity's logic rows. Matching rows are flagged DELETE rather than removed, logged,
            // and their numbers collected.
            Set<Long> entryIds = new HashSet<>(selectRows.length);
            for (int i = 0; i < selectRows.length; i++) {
                entryIds.add(this.getModel().getEntryRowEntity("entryentity", selectRows[i]).getLong("id"));
            }
            DynamicObject bizRule = this.getView().getModel().getDataEntity(true);
            DynamicObjectCollection logics = bizRule.getDynamicObjectCollection("entryentity");
            Set<String> deleteLogicNumbers = new HashSet<>();
            for (DynamicObject dyo : logics) {
                if (entryIds.contains(dyo.getLong("id"))) {
                    String logicNumber = dyo.getString("logic_number");
                    String logic_name = dyo.getString("logic_name");
                    deleteLogicNumbers.add(logicNumber);
                    this.writeOperationLog(BizRuleConstant.getOperationDel(),
                            logicNumber,
                            logic_name,
                            BizRuleConstant.getOperationStatusSuccess());
                    dyo.set("isdelete", BizRuleLogicStatusEnum.DELETE.getStatus());
                }
            }
            // The flagged rule is saved, the form's save runs, and the view is refreshed. Only
            // after that are the collected numbers returned to the code rule keyed by the rule
            // number, so they can be issued again.
            SaveServiceHelper.save(new DynamicObject[]{bizRule});
            this.getView().invokeOperation("save");
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BizRuleConfigFormPlugin_4", "fi-bcm-formplugin", new Object[0]));
            this.refresh();
            for (String logicNumber : deleteLogicNumbers) {
                CodeRuleUtil.recycleCodeRuleNumber("bcm_bizruleentityconfig","number",
                        String.valueOf(this.getModel().getValue("number")),logicNumber);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is cancelled while any logic tab opened from this rule is still found in the
        // main view, and the user gets an OK-only message instead.
        if (getSubViewNums() > 0) {
            e.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("请关闭所有逻辑配置子页面后再关闭此规则页面","BizRuleConfigEditPlugin_5","fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OK);
        }
    }

    /**
     * 获取子页面数量
     */
    private int getSubViewNums() {

        // Each cached page id is looked up in the main view. The method returns 1 at the first id
        // still found and 0 when none is found, nothing is cached or there is no main view. Ids of
        // tabs already closed stay in the list but no longer count.
        String cacheStr = getPageCache().get(subViewNums);
        if (StringUtils.isNotEmpty(cacheStr)) {
            List<String> pages = (List<String>) SerializationUtils.deSerializeFromBase64(cacheStr);
            for (String page : pages) {
                if (getView().getMainView() != null) {
                    IFormView view = getView().getMainView();
                    if (view!=null&&view.getView(page) != null){
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * 添加子页面
     */
    private void addSubViewNums(String pageId) {
        // The whole list is read, extended and written back in serialized form. Nothing ever
        // removes ids, so the list grows with every tab opened from this page.
        String cacheStr = getPageCache().get(subViewNums);

        List<String> pages = new ArrayList<>();
        if (StringUtils.isNotEmpty(cacheStr)) {
            pages = (List<String>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        pages.add(pageId);
        getPageCache().put(subViewNums,SerializationUtils.serializeToBase64(pages));
    }

    /**
     * 界面刷新
     */
    private void refresh() {
        this.getView().invokeOperation("refresh");
    }

    /**
     * 打开规则逻辑页签
     *
     * @param showParameter 页签形态
     * @param key           操作标识
     */
    private void openNewTab(FormShowParameter showParameter, String key) {
        // Opens a new logic tab in ADDNEW status under the home page reached from the parent view.
        // Its params carry the model id, rule number and name, rule id, this page's id, and the
        // largest current logic number as "max_number". The largest number is chosen by string
        // order, so "L10" sorts before "L9".
        Map<String, Object> params = new HashMap<>(16);
        IFormView parentView = this.getView().getParentView();
        parentView = FormUtils.findHomePage(parentView);

        showParameter.setFormId(BizRuleUtil.getLogicForm(key));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "add_logic"));
        // The "model" value is cast to DynamicObject; if no model is set, getString is called on
        // null and throws.
        params.put("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        params.put("number", this.getModel().getValue("number").toString());
        params.put("name", this.getModel().getValue("name").toString());

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if(CollectionUtils.isNotEmpty(entryEntity)){
            Optional<DynamicObject> logicNumber = entryEntity.stream().max(Comparator.comparing(dy -> dy.getString("logic_number"), (x, y) -> x.compareTo(y)));
            if(logicNumber.isPresent()){
                params.put("max_number", logicNumber.get().getString("logic_number"));
            }
        }

        params.put("bizRuleId", this.getModel().getValue("id"));
        params.put("pageId",this.getView().getPageId());
        showParameter.setCustomParams(params);
        showParameter.setStatus(OperationStatus.ADDNEW);

        if (parentView != null) {
            showParameter.setParentPageId(parentView.getPageId());
        }
        // A random UUID without dashes becomes the tab's page id. It is recorded through
        // addSubViewNums so that beforeClosed can find the tab later.
        String pageId = UUID.randomUUID().toString().replace("-","");
        showParameter.setPageId(pageId);
        addSubViewNums(pageId);

        getView().showForm(showParameter);
    }

    /**
     * 打开规则逻辑页签
     *
     * @param showParameter 页签参数
     * @param bizruleConfig 传递逻辑行
     */
    private void openNewTab(FormShowParameter showParameter, DynamicObject bizruleConfig) {
        // The page id is this page's id followed by the logic row id, so a row always maps to the
        // same tab. If the main view still holds that page, it is activated and the action is
        // sent, instead of opening a second tab.
        IFormView mainView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String id = bizruleConfig.getString("id");
        String pageId = getView().getPageId()+id;
        if (mainView != null && mainView.getView(pageId) != null){
            IFormView childFormView = mainView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            Map<String, Object> params = new HashMap<>(16);
            // The target form is chosen from the row's logic_type. The row itself goes into the
            // params under "bizruleconfig", and the tab opens in EDIT status.
            showParameter.setFormId(BizRuleUtil.getLogicForm(bizruleConfig.getString("logic_type")));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "add_logic"));
            showParameter.setPageId(pageId);

            parentView = FormUtils.findHomePage(parentView);
            if (parentView != null) {
                showParameter.setParentPageId(parentView.getPageId());
            }

            // 打开逻辑页签
            showParameter.setCaption(String.format(ResManager.loadKDString("%1$s-%2$s","BizRuleListPlugin_65","fi-bcm-formplugin",new Object[0])
                    , MetadataServiceHelper.getDataEntityType(showParameter.getFormId()).getDisplayName().getLocaleValue(),
                    this.getModel().getValue("logic_name")));
            params.put("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
            params.put("bizruleconfig", bizruleConfig);
            params.put("bizRuleId", this.getModel().getValue("id"));
            params.put("id",id);
            params.put("pageId",this.getView().getPageId());
            showParameter.setCustomParams(params);

            showParameter.setStatus(OperationStatus.EDIT);
            // When a home page exists, the form is shown through it and the action is sent to that
            // view; otherwise this view shows the form. In both cases the page id is recorded
            // afterwards.
            if (parentView != null) {
                parentView.showForm(showParameter);
                addSubViewNums(pageId);
                getView().sendFormAction(parentView);
            } else {
                getView().showForm(showParameter);
                addSubViewNums(pageId);
            }

        }
    }

    /**
     * 获取显示逻辑
     */
    private String getAppearCondition(String condition) {
        // Rows are split on ";" and cells on "|". A row of exactly 5 cells has no link cell:
        // dimension, check condition, method, value, then a last cell. A longer row starts with
        // the link, e.g. 6 cells give link cells[0], value cells[4] and last cell cells[5]. Each
        // row is rebuilt with readable names, keeps its last cell raw and ends with ";". A string
        // without ";" gives "", and a row without "|" adds only ";".
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(condition) && condition.contains(";")) {
            String[] rows = condition.split(";");
            for (String row : rows) {
                if (row.contains("|")) {
                    String[] cells = row.split("\\|");
                    String link = "";
                    String dimension = "";
                    String checkCondition = "";
                    String checkMethod = "";
                    String value = "";
                    if (cells.length == 5) {
                        dimension = cells[0];
                        checkCondition = cells[1];
                        checkMethod = cells[2];
                        value = cells[3];
                    } else {
                        link = cells[0];
                        dimension = cells[1];
                        checkCondition = cells[2];
                        checkMethod = cells[3];
                        value = cells[4];
                    }
                    if (StringUtils.isNotEmpty(link)) {
                        sb.append(convertCombo(link, "link"));
                        sb.append("|");
                    }
                    // The raw dimension code is kept for the member and property lookups below,
                    // because the shown dimension text has already been replaced by its combo
                    // name.
                    String entityNumber = dimension;
                    sb.append(convertCombo(dimension, "main_dimension"));
                    sb.append("|");
                    sb.append(convertCheckCondition(checkCondition));
                    sb.append("|");
                    sb.append(convertCombo(checkMethod, "check_method"));
                    sb.append("|");
                    String checkValue;
                    // The value is shown according to the check condition. Storage type and
                    // aggregation use the constant maps. "properties" uses every property value of
                    // the dimension. Number and control org use member names, and EC and PC use
                    // the model's currency members as "number-name". For the dependent and IC
                    // flags, "2" shows yes and anything else no. Any other condition is read as
                    // the number of a single property.
                    switch (checkCondition) {
                        case "storageType":
                            checkValue = getCheckValue(value, BizRuleConstant.STORAGE_NUMBER_NAME);
                            break;
                        case "aggOprt":
                            checkValue = getCheckValue(value, BizRuleConstant.AGG_NUMBER_NAME);
                            break;
                        case "properties":
                            checkValue = convertProperty(entityNumber, null, value);
                            break;
                        case "number":
                        case "controlOrg":
                            checkValue = convertMember(entityNumber, value);
                            break;
                        case "EC":
                        case "PC":
                            long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
                            IDNumberTreeNode node = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), value);
                            checkValue = node.getNumber() + "-" + node.getName();
                            break;
                        case "isDependent":
                        case "isIC":
                            checkValue = "2".equals(value) ? ResManager.loadKDString("是", "BizRuleConfigPlugin_0", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("否", "BizRuleConfigPlugin_1", "fi-bcm-formplugin", new Object[0]);
                            break;
                        default:
                            checkValue = convertProperty(entityNumber, checkCondition, value);
                            break;
                    }
                    sb.append(checkValue);
                    sb.append("|");
                    // The last cell is appended unchanged. After it, only the row separator ";"
                    // follows.
                    sb.append(cells[cells.length - 1]);
                }
                sb.append(";");
            }
        }
        return sb.toString();
    }

    /**
     * Splits the comma list and maps each number through the given map. A number missing from the
     * map appears as the text "null", because StringJoiner.add turns a null element into "null".
     * Example: "1,3" with {1=a, 3=c} gives "a,c".
     */
    private static String getCheckValue(String value, Map<String, String> numberName) {
        StringJoiner joiner = new StringJoiner(",");
        for (String number : value.split(",")) {
            joiner.add(numberName.get(number));
        }
        return joiner.toString();
    }

    /**
     * Builds a map from value number to value name for the property values of entityNumber's
     * dimension, limited to the property whose number equals checkCondition when that is not null.
     * The result is cached as JSON in the page cache under "properties-<entity>-<condition>"; a
     * null condition gives a key ending in "-null". An empty map is cached too, so a miss is not
     * queried again on this page.
     */
    private Map<String, String> getPropertyMap(String entityNumber, String checkCondition) {
        Map<String, String> map = new HashMap<>(16);
        String propertyMap = this.getPageCache().get("properties" + "-" + entityNumber + "-" + checkCondition);
        if (propertyMap == null) {
            List<Long> propertyIds = new ArrayList<>();
            String selectFields = "id";
            long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            QFilter dimensionFilter = new QFilter("dimension", "=", MemberReader.getDimensionIdByNum(modelId, SysDimensionEnum.getDimNumberByMemberTreefrom(entityNumber)));
            QFilter[] filters;
            if (checkCondition != null) {
                filters = new QFilter[]{dimensionFilter, new QFilter("number", "=", checkCondition)};
            } else {
                filters = new QFilter[]{dimensionFilter};
            }
            // First query: the ids of the property definitions that match. Second query: the
            // values of those properties, run only when at least one id was found.
            DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),"bcm_definedproperty", selectFields, filters, null);
            dcs.forEach(dc -> propertyIds.add(dc.getLong("id")));
            if (CollectionUtils.isNotEmpty(propertyIds)) {
                String selectMemberFields = "number,name";
                DynamicObjectCollection members = QueryServiceHelper.query("bcm_definedpropertyvalue", selectMemberFields, new QFilter("propertyid", "in", propertyIds).toArray());
                if (CollectionUtils.isNotEmpty(members)) {
                    for (DynamicObject member : members) {
                        map.put(member.getString("number"), member.getString("name"));
                    }
                }
            }
            this.getPageCache().put("properties" + "-" + entityNumber + "-" + checkCondition, SerializationUtils.toJsonString(map));
        } else {
            map = SerializationUtils.fromJsonString(propertyMap, Map.class);
        }
        return map;
    }

    /**
     * Returns "" when the entity code maps to no system dimension. Each comma item becomes
     * "number-name", or goes through getPropertyAppearName when it is a "key:value" item, and the
     * items are joined with ",". Example: "A,B" gives "A-nameA,B-nameB". Items are trimmed only
     * for the member lookup, not in the text that is appended.
     */
    private String convertMember(String entityNumber, String value) {
        String result = "";
        StringBuilder sb = new StringBuilder();
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByMemberTreemodel(entityNumber);
        if (dimensionEnum == null) {
            return sb.toString();
        }
        if (value.contains(",")) {
            String[] splits = value.split(",");
            for (String split : splits) {
                if (split.contains(":")) {
                    getPropertyAppearName(sb, modelId, dimensionEnum, split);
                } else {
                    sb.append(split).append("-").append(MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), SysDimensionEnum.getDimNumberByMemberTreefrom(entityNumber), split.trim()).getName());
                }
                sb.append(",");
            }
            result = sb.substring(0, sb.length() - 1);
        } else {
            if (value.contains(":")) {
                getPropertyAppearName(sb, modelId, dimensionEnum, value);
                result = sb.toString();
            } else {
                result = sb.append(value).append("-").append(MemberReader.findMemberByNumber(MemberReader.findModelNumberById(LongUtil.toLong(modelId)), SysDimensionEnum.getDimNumberByMemberTreefrom(entityNumber), value).getName()).toString();
            }
        }
        return result;
    }

    /**
     * Expects "key:value". With no ':' property[1] fails. When several nodes of the dimension
     * share the value number, the last one wins. For "k:v" the output is "k:" plus the property
     * field name, then "-v:" followed by the value name, or empty when no match is found.
     */
    private static void getPropertyAppearName(StringBuilder sb, long modelId, SysDimensionEnum dimensionEnum, String split) {
        String[] property = split.split(":");
        String propertyKey = property[0];
        String propertyVal = property[1];
        Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimensionEnum.getNumber());
        String fieldName = DimPropList.getDimPropList(dimensionId).getFieldName(propertyKey);
        // The scan filters only on dimension id and value number, not on propertyKey, so every
        // cached property value of the model is checked.
        Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId);
        String valName = "";
        for (IDNumberTreeNode node : allNodeFromCache.values()) {
            if (java.util.Objects.equals(node.getDimId(), dimensionId)) {
                if (node.getNumber().equals(propertyVal)) {
                    valName = node.getName();
                }
            }
        }
        sb.append(propertyKey).append(":").append(fieldName).append("-").append(propertyVal).append(":").append(valName);
    }

    /**
     * Each comma item is shown as "item-name" using getPropertyMap. An item missing from the map
     * shows as "item-null", because StringBuilder appends a null as "null". Example: "x,y" gives
     * "x-nameX,y-nameY", built by dropping the trailing comma.
     */
    private String convertProperty(String entityNumber, String checkCondition, String value) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> propertyMap = getPropertyMap(entityNumber, checkCondition);
        if (value.contains(",")) {
            String[] splits = value.split(",");
            for (String split : splits) {
                sb.append(split).append("-").append(propertyMap.get(split));
                sb.append(",");
            }
            return sb.substring(0, sb.length() - 1);
        } else {
            return sb.append(value).append("-").append(propertyMap.get(value)).toString();
        }
    }

    /**
     * Looks up the field key in the "bcm_bizrulelogicalcal" metadata. If the field is a combo, it
     * returns the localized name of the first item whose value equals the code; if the field is
     * not a combo or no item matches, the code comes back unchanged.
     */
    private String convertCombo(String condition, String key) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("bcm_bizrulelogicalcal");
        IDataEntityProperty dimensionProp = entityType.getAllFields().get(key);
        if (dimensionProp instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) dimensionProp).getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                if (comboItem.getValue().equals(condition)) {
                    condition = comboItem.getName().getLocaleValue();
                    break;
                }
            }
        }
        return condition;
    }

    /**
     * Same kind of lookup over BizRuleCheckConditionPlugin.ENTITYLIST: the first entry whose
     * "number" equals the code gives its "name", and an unknown code is returned as it is.
     */
    private String convertCheckCondition(String condition) {
        List<Map<String, String>> list = BizRuleCheckConditionPlugin.ENTITYLIST;
        for (Map<String, String> map : list) {
            if (map.get("number").equals(condition)) {
                condition = map.get("name");
                break;
            }
        }
        return condition;
    }

    /**
     * Each scope row is "dimension|include|exclude". A single space stands for an empty list,
     * since split drops trailing empty strings and would otherwise shift or lose the fields. A row
     * without the exclude field shows no excluded members.
     */
    private String getAppearScope(String scope) {
        // An empty scope gives "". The first cell of each row is shown as the dimension type name
        // when it is a system dimension number, and otherwise kept raw. The member lookups use the
        // model number read once here.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(scope)) {
            String[] rows = scope.split(";");
            Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            String modelNumber = MemberReader.findModelNumberById(modelId);
            for (String str : rows) {
                String[] strs = str.split("\\|");
                if (SysDimensionEnum.getEnumByNumber(strs[0]) != null) {
                    DimTypesEnum dimTypesEnum = DimTypesEnum.getDimTypesEnumByNumber(strs[0]);
                    sb.append(dimTypesEnum.getName()).append("|");
                } else {
                    sb.append(strs[0]).append("|");
                }
                if (!" ".equals(strs[1])) {
                    // Each include item may end in "@n". The part before "@" is looked up as a
                    // member, and n is shown after "的" as its RangeEnum name. Since the test is
                    // index > 0, a leading "@" adds no range text. An item that is not found as a
                    // member but contains ":" is shown as key and field name, then value and value
                    // name. Example: "A@3,B" gives "A-nameA的<range of 3>,B-nameB|".
                    String[] includeNumbers = strs[1].split(",");
                    int i = 0;
                    for (String number : includeNumbers) {
                        int index = number.indexOf("@");
                        IDNumberTreeNode memberByNumber;
                        if (index < 0) {
                             memberByNumber =  MemberReader.findMemberByNumber(modelNumber, strs[0], number);
                        } else {
                            memberByNumber = MemberReader.findMemberByNumber(modelNumber, strs[0], number.substring(0, index));
                        }
                        String memNumber = memberByNumber.getNumber();
                        String memName = memberByNumber.getName();
                        if (memberByNumber== IDNumberTreeNode.NotFoundTreeNode&&number.contains(":")) {
                            String[] splits = number.split(":");
                            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, strs[0]);
                            memNumber = splits[0] + ":" + DimPropList.getDimPropList(dimensionId).getFieldName(splits[0]);
                            Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId);
                            for (IDNumberTreeNode node : allNodeFromCache.values()) {
                                if (java.util.Objects.equals(node.getDimId(), dimensionId)) {
                                    if (node.getNumber().equals(splits[1])) {
                                        memName = splits[1] + ":" + node.getName();
                                    }
                                }
                            }
                        }
                        // Both branches build the same text; the only difference is that the last
                        // item gets no trailing comma.
                        if (!(i == includeNumbers.length - 1)) {
                            sb.append(memNumber).append("-").append(memName);
                            if (index > 0) {
                                String sc = number.substring(index+1);
                                sb.append(ResManager.loadKDString("的","BizRuleConfigEditPlugin_8",
                                        "fi-bcm-formplugin",new Object[0])).append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
                            }
                            sb.append(",");
                        } else {
                            sb.append(memNumber).append("-").append(memName);
                            if (index > 0) {
                                String sc = number.substring(index+1);
                                sb.append(ResManager.loadKDString("的","BizRuleConfigEditPlugin_8",
                                        "fi-bcm-formplugin",new Object[0])).append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
                            }
                        }
                        i++;
                    }
                    sb.append("|");
                } else {
                    sb.append(" ").append("|");
                }
                // Exclude items are handled exactly like include items, and the row ends with ";".
                // A missing exclude field or a single space gives " ;".
                if (strs.length > 2 && !" ".equals(strs[2])) {
                    String[] excludeNumbers = strs[2].split(",");
                    int j = 0;
                    for (String number : excludeNumbers) {
                        int index = number.indexOf("@");
                        IDNumberTreeNode memberByNumber;
                        if (index < 0) {
                            memberByNumber =  MemberReader.findMemberByNumber(modelNumber, strs[0], number);
                        } else {
                            memberByNumber = MemberReader.findMemberByNumber(modelNumber, strs[0], number.substring(0, index));
                        }
                        String memNumber = memberByNumber.getNumber();
                        String memName = memberByNumber.getName();
                        if (memberByNumber==IDNumberTreeNode.NotFoundTreeNode&&number.contains(":")) {
                            String[] splits = number.split(":");
                            Long dimensionId = MemberReader.getDimensionIdByNum(modelId, strs[0]);
                            memNumber = splits[0] + ":" + DimPropList.getDimPropList(dimensionId).getFieldName(splits[0]);
                            Map<Long, IDNumberTreeNode> allNodeFromCache = MemberReader.getAllNodeFromCache("bcm_definedpropertyvalue", modelId);
                            for (IDNumberTreeNode node : allNodeFromCache.values()) {
                                if (java.util.Objects.equals(node.getDimId(), dimensionId)) {
                                    if (node.getNumber().equals(splits[1])) {
                                        memName = splits[1] + ":" + node.getName();
                                    }
                                }
                            }
                        }
                        if (!(j == excludeNumbers.length - 1)) {
                            sb.append(memNumber).append("-").append(memName);
                            if (index > 0) {
                                String sc = number.substring(index+1);
                                sb.append(ResManager.loadKDString("的","BizRuleConfigEditPlugin_8",
                                        "fi-bcm-formplugin",new Object[0])).append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
                            }
                            sb.append(",");
                        } else {
                            sb.append(memNumber).append("-").append(memName);
                            if (index > 0) {
                                String sc = number.substring(index+1);
                                sb.append(ResManager.loadKDString("的","BizRuleConfigEditPlugin_8",
                                        "fi-bcm-formplugin",new Object[0])).append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
                            }
                        }
                        j++;
                    }
                    sb.append(";");
                } else {
                    sb.append(" ;");
                }
            }
        }
        return sb.toString();
    }

    @Override
    protected void saveCommitLogicRule() {
        // Runs after the superclass commit step. Deleted rows leave the model, NEW rows become
        // VALID, and only then is each row's "logic_commitexpr" set to the string form of the
        // export bean built from that row.
        super.saveCommitLogicRule();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        entryentity.removeIf(BizRuleHelper::isDelete);
        // 将新增的变成未删除
        entryentity.forEach(ruleLogic -> {
            if (BizRuleLogicStatusEnum.NEW.getStatus().equals(ruleLogic.getString("isdelete"))) {
                ruleLogic.set("isdelete", BizRuleLogicStatusEnum.VALID.getStatus());
            }
        });
        for (DynamicObject logicRule : entryentity) {
            BizRuleConfigImportAndExport ruleInfoBean = BizRuleExportHelper.getRuleInfoBean(logicRule);
            logicRule.set("logic_commitexpr", ruleInfoBean.toString());
        }
    }
}
