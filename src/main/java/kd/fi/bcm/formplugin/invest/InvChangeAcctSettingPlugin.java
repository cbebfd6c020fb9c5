/*
 * Maintains, for the model passed in the KEY_MODEL_ID custom parameter, the set of equity change
 * accounts stored as bcm_invchangeacct rows, which are shown in the billlistap list. To add
 * accounts, btnadd clears and opens the multi-select F7. beforeF7Select limits the picker to
 * offset accounts of the model, and propertyChanged saves only picks whose account number is not
 * yet stored. To delete, selected rows are removed unless an Inv formula in an elimination
 * template uses the account or equity change entries exist for it. Skipped accounts are reported
 * in one error and each deleted account is logged.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 权益变动科目设置
 *
 */
public class InvChangeAcctSettingPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    /** 权益变动科目设置单据体实体标识 */
    public static final String KEY_INVCHANGEACCT_ENTITY = "bcm_invchangeacct";

    /** 权益变动科目设置单据体f7控件标识 */
    public static final String KEY_INVCHANGEACCT_F7 = "invchangeacct";

    /**
     * Field name used by every query and list filter in this class to scope rows to the current
     * model.
     */
    private static final String MODEL = "model";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * Each of these getters loads a localized text by key from the fi-bcm-formplugin resources at
     * call time. The texts are passed to writeOperationLog as the operation name or the status.
     */
    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "InvChangeAcctSettingPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvChangeAcctSettingPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationSetUpEquityAccount () {
        return ResManager.loadKDString("设置权益科目", "InvChangeAcctSettingPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    private String getOperationDelEquityAccount() {
        return ResManager.loadKDString("删除权益科目", "InvChangeAcctSettingPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A model id of zero shows a tip and hides the advconap container, so the add and delete
        // buttons are not offered. Otherwise the list is loaded for that model.
        if (getModelIds() == 0) {
            getView().showTipNotification(ResManager.loadKDString("体系不能为空", "InvChangeAcctSettingPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
            getView().setVisible(false, new String[]{"advconap"});
        } else {
            refreshBillList();
        }
    }
    
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        // Listeners are attached only when the F7 control exists on the form.
        MulBasedataEdit edit = (MulBasedataEdit) this.getControl(KEY_INVCHANGEACCT_F7);
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
            edit.addAfterF7SelectListener(new AfterF7SelectListener() {
                
                @Override
                public void afterF7Select(AfterF7SelectEvent evt) {
                    ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
                    String logStatus;
                    // One success log is written per picked row, whether or not propertyChanged
                    // later finds the account already stored and skips saving it.
                    for(int i = 0; i < listSelectedRowCollection.size(); i++) {
                        logStatus = getOperationStstusSuccess();
                        writeOperationLog(getOperationSetUpEquityAccount(), listSelectedRowCollection.get(i).getNumber(), listSelectedRowCollection.get(i).getName(), logStatus);
                    }
                    
                }
            }
                );
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 这里先将选择控件清空
        this.getModel().setValue(KEY_INVCHANGEACCT_F7, new HashMap());
        // The picker's list is filtered by getInitialFilters, so only offset accounts of the
        // current model can be chosen.
        List<QFilter> qFilterList = new ArrayList<QFilter>();
        qFilterList.add(this.getInitialFilters());
        ((ListShowParameter) e.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qFilterList, null));

    }

    private QFilter getInitialFilters() {
        // The account's accountpart must have isaccountoffset equal to "1", and the account must
        // belong to the current model.
        QFilter accounttypeFilters = new QFilter("accountpart.isaccountoffset", "=", "1");
        return accounttypeFilters.and("model", "=", this.getModelIds());
    }

    private void refreshBillList() {
        // Reapplies the model filter, clears the old selection so stale rows cannot be deleted by
        // mistake, then reloads the list.
        BillList billList = (BillList) this.getControl("billlistap");
        QFilter qf1 = getQFilter(MODEL, this.getModelIds());
        billList.setFilterParameter(new FilterParameter(qf1, null));
        billList.clearSelection();
        billList.refresh();
    }

    public Long getModelIds() {
        return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btnadd":
                // The value is cleared before the simulated click opens the picker, so the next
                // value change holds only the new picks. The saving itself happens in
                // propertyChanged, which refreshes the list again once rows are saved.
                this.getModel().setValue(KEY_INVCHANGEACCT_F7, new HashMap());
                BasedataEdit bsEdit = (BasedataEdit) this.getControl(KEY_INVCHANGEACCT_F7);
                bsEdit.click();
                refreshBillList();
                break;
            case "btndelete":
                deleteRowItem();
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (KEY_INVCHANGEACCT_F7.equals(key)) {
            DynamicObjectCollection invchangeaccts = (DynamicObjectCollection) this.getModel().getValue(KEY_INVCHANGEACCT_F7);
            // New picks are checked against stored account numbers, not ids. For example, with
            // 1001 stored and 1001 and 1002 picked, only a 1002 row is created.
            List<String> account = getAcctIds();
            List<DynamicObject> preparedSave = new ArrayList<>();
            for (DynamicObject invchangeacct : invchangeaccts) {
                // Each entry of the multi-select value wraps the chosen account under fbasedataid.
                DynamicObject invchangeacctParam = (DynamicObject) invchangeacct.get("fbasedataid");
                if (!account.contains(invchangeacctParam.getString("number"))) {
                    DynamicObject noRepeatAcct = BusinessDataServiceHelper.newDynamicObject(KEY_INVCHANGEACCT_ENTITY);
                    noRepeatAcct.set(MODEL, this.getModelIds());
                    noRepeatAcct.set("account", invchangeacctParam.getString("id"));
                    preparedSave.add(noRepeatAcct);
                }
            }
            // Nothing is saved or refreshed when every pick was already stored, or when the value
            // was just cleared.
            if (!preparedSave.isEmpty()) {
                SaveServiceHelper.save(toArray(preparedSave));
                refreshBillList();
            }
        }
    }

    public DynamicObject[] toArray(List<DynamicObject> noRepeatAccts) {
        // Copies the list into an array of the same size and order for SaveServiceHelper.save.
        DynamicObject[] temp = new DynamicObject[noRepeatAccts.size()];
        for (int i = 0; i < noRepeatAccts.size(); i++) {
            temp[i] = noRepeatAccts.get(i);
        }
        return temp;
    }

    public void deleteRowItem() {
        List<String> warnings = new ArrayList<>();
        ListSelectedRowCollection selectedRowNums = getSelectedRows();
        // Null means nothing was selected, and getSelectedRows has already shown a tip.
        if (selectedRowNums == null) {
            return;
        }
        List<Object> deleteRowAccountIds = new ArrayList<>();
        DynamicObjectCollection invAcct = QueryServiceHelper.query("bcm_invelimtemplate",
                "invelimtplentry.account,invelimtplentry.ruleexprsource",
                new QFilter[] { new QFilter(MODEL, "=", getModelId()) });
        // Account numbers that the model's elimination templates use as the second argument of an
        // Inv formula.
        List<String> accounts = toList(invAcct);
        List<String> unull = new ArrayList<>();
        DynamicObjectCollection delDoc = new DynamicObjectCollection();
        DynamicObject account;
        Object[] primaryKeyValues = selectedRowNums.getPrimaryKeyValues();
        // The selected rows are loaded in one query by primary key. If duplicate ids are returned,
        // the first one is kept in the map.
        DynamicObjectCollection accountEntity = QueryServiceHelper.query("bcm_invchangeacct", "id,account,account.name,account.number",
            new QFilter[] { new QFilter("id", "in", primaryKeyValues)});
        // 这里把权益设置科目以id为key，DynamicObject为value，存到accountEntityMap中去
        Map<Long, DynamicObject> accountEntityMap = accountEntity.stream()
            .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2)-> v1));
        Long id;
        String anumber;
        for (ListSelectedRow selectedRowNum : selectedRowNums) {
            Object key = selectedRowNum.getPrimaryKeyValue();
            // A selected key with no loaded row gets an error notification for that row and is
            // skipped. The other rows are still handled.
            if (!accountEntityMap.containsKey(key)) {
                getView().showErrorNotification(ResManager.loadKDString("权益科目信息存在异常！", "InvChangeAcctSettingPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
                continue;
            }
            account = accountEntityMap.get(key);
            id = account.getLong("account");
            anumber = account.getString("account.number");
            // The formula check runs first, so an account that is both referenced and has data is
            // listed only among the formula warnings.
            if (accounts.contains(anumber)) {
                warnings.add(account.getString("account.name"));
                continue;
            }
            // The account has entries in bcm_invchangeentry for this model, so it is kept and
            // reported.
            if (!checkAccountIsEmpty(id)) {
                unull.add(account.getString("account.name"));
                continue;
            }
            deleteRowAccountIds.add(key);
            delDoc.add(account);
        }
        // Skipped accounts are reported even when other selected rows are deleted.
        showInfor(warnings, unull);
        if (!deleteRowAccountIds.isEmpty()) {
            // All remaining rows are deleted by id in one call, and a log is written only for
            // those rows.
            DeleteServiceHelper.delete(KEY_INVCHANGEACCT_ENTITY,
                    new QFilter[] { new QFilter("id", "in", deleteRowAccountIds) });
            // 生成删除日志
            writeDelOpLog(delDoc);
        }
        // The refresh runs in every case, which also clears the selection.
        refreshBillList();
    }

    /**
     * One success log per deleted row, using the number and name loaded before deletion.
     */
    private void writeDelOpLog(DynamicObjectCollection delDoc) {
        String anumber;
        String aname;
        String logStatus;
        for (DynamicObject dy : delDoc) {
            anumber = dy.getString("account.number");
            aname = dy.getString("account.name");
            logStatus = getOperationStstusSuccess();
            writeOperationLog(getOperationDelEquityAccount(), anumber, aname, logStatus);
        }
    }

    private boolean checkAccountIsEmpty(Long accountId) {
        // Returns true when no equity change entry of this model uses the account. A null result
        // is treated the same as an empty one.
        DynamicObjectCollection accountTemp = QueryServiceHelper.query("bcm_invchangeentry", "investeecompany",
                new QFilter[] { new QFilter("account", "=", accountId), new QFilter(MODEL, "=", this.getModelIds()) });
        return accountTemp == null || accountTemp.isEmpty();
    }

    private void showInfor(List<String> warnings, List<String> unull) {
        // The two messages are concatenated into one notification. For example, warnings [A, B]
        // fill the first text with "A,B". Nothing is shown when both lists are empty.
        String infor = "";
        if (!warnings.isEmpty()) {
            infor = infor + String.format(
                    ResManager.loadKDString("%s科目被股权抵销模板inv公式引用，不允许删除。", "InvChangeAcctSettingPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]),
                    String.join(",", warnings));
        }
        if (!unull.isEmpty()) {
            infor = infor + String
                    .format(ResManager.loadKDString("%s科目下有权益变动数据，不允许删除。", "InvChangeAcctSettingPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), String.join(",", unull));
        }
        if (!infor.equals("")) {
            this.getView().showErrorNotification(infor);
        }
    }

    private List<String> getAcctIds() {
        // Despite the method name, this collects the account numbers already stored for the model,
        // and propertyChanged compares them against picked numbers.
        DynamicObjectCollection data = QueryServiceHelper.query(KEY_INVCHANGEACCT_ENTITY,
                "account.number", new QFilter[] { this.getQFilter(MODEL, this.getModelIds()) });
        List<String> acctids = new ArrayList<>();
        for (DynamicObject row : data) {
            acctids.add(row.getString("account.number"));
        }
        return acctids;
    }

    /**
     * 得到列表中选中的行
     * 
     * @return 选中的行，未选中时返回null
     */
    private ListSelectedRowCollection getSelectedRows() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // On an empty selection a tip is shown and null is returned, so callers must check for
        // null.
        if (!selectedRows.isEmpty()) {
            return selectedRows;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请选中至少一行。", "InvChangeAcctSettingPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
        return null;
    }

    private QFilter getQFilter(String FieldName, Object parameter) {
        return new QFilter(FieldName, "=", parameter);
    }

    public List<String> toList(DynamicObjectCollection accounts) {
        // Only template rows whose rule expression contains "Inv(" are kept. Rows with a null
        // expression are dropped.
        List<String> lst = accounts.stream().filter(t -> {
            Object rule = t.get("invelimtplentry.ruleexprsource");
            return rule == null ? false : rule.toString().contains("Inv(");
        }).map(a -> {
            String ruleExp = a.getString("invelimtplentry.ruleexprsource");
            // 取Inv(...)括号内的参数，第二个参数为科目编码
            String invExp = ruleExp.replaceAll("^.*Inv\\(([^\\)]+)\\).*$", "$1");
            String accountNumb = invExp.split(",")[1];
            return accountNumb.replaceAll("\"", "");
        }).collect(Collectors.toList());
        return lst;
    }

}
