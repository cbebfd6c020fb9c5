/*
 * Validates and imports equity-change rows, one row per pair of calls. beforeImportData runs a
 * chain of checks. Each check resolves part of the row, such as the model, investee company,
 * change date, account member, optional change type and up to five converted currencies, and
 * stores the result in an instance field. importData then reads those same fields to build one
 * bcm_invchangeentry record, saves it inside a transaction under the chosen import mode, and
 * writes an operation log. Because the row's state lives only in these fields, beforeImportData
 * must succeed for a row before importData is called for it.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @category 股权变动数据导入插件
 */
public class InvChangeAcctImportPlugin extends AbstractFormPlugin implements IImportPlugin {

    /**
     * The same key names the row's model entry, the model filter field on member and entry
     * entities, and the property set on new records.
     */
    private static final String MODEL = "model";
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String NUMBER = "number";
    //模型ID
    private String modelId;
    //是否开启变动类型维度
    private boolean existChangeType;
    //单位
    private DynamicObject investeecompany;
    //币种
    private List<Pair<String, Double>> cvtcurrenyid = new ArrayList<>(10);
    //科目
    private DynamicObject account;
    //变动类型
    private DynamicObject changeType;
    //变动时间
    private Date changeDate;

    /**
     * 获取操作状态：失败
     */
    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "InvChangeAcctImportPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * 获取操作状态：成功
     */
    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvChangeAcctImportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
    }

    /**
     * 操作：导入
     */
    private String getOperationImport() {
        return ResManager.loadKDString("导入","InvChangeAcctImportPlugin_0", FI_BCM_FORMPLUGIN,new Object[0]);
    }

    /**
     * The checks run left to right and stop at the first false, so each can rely on fields set
     * before it. setModel fills modelId and existChangeType, which every later lookup filter and
     * the change-type step need. The change-type lookup is skipped entirely when the model has no
     * change-type dimension. Every failing check has already added its own message to importlogs;
     * only when all pass does invalidate decide.
     */
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        if (setModel(data, importlogs)
                && setImportInvesteeCompany(data, importlogs)
                && setInvestDate(data, importlogs)
                && setAccountModel(data, importlogs)
                && (!existChangeType || setChangeTypeModel(data, importlogs))
                && setCvtCurrenyid(data, importlogs)
                && setChangeAmount(data, importlogs)) {
            return invalidate(importlogs);
        }
        return false;
    }

    private boolean setModel(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        // A missing model entry ends validation here, before any query runs.
        JSONObject modelJson = (JSONObject) data.get(MODEL);
        if (modelJson == null) {
            String msg = ResManager.loadKDString("体系不能为空", "InvChangeAcctImportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // shownumber is preferred. When the row has none, the value under number is matched
        // against shownumber instead.
        String number = (String) modelJson.get("shownumber");
        QFilter numberFilter = null;
        if (number != null) {
            numberFilter = new QFilter("shownumber", "=", number);
        } else {
            numberFilter = new QFilter("shownumber", "=", modelJson.get(NUMBER));
        }
        DynamicObject model = BusinessDataServiceHelper
                .loadSingle("bcm_model", "id", new QFilter[]{numberFilter});
        if (model != null) {
            // modelId is kept as text and converted again by getModelId and importData.
            // existChangeType decides later whether a change type is required, filtered on and
            // stored.
            modelId = model.getString("id");
            existChangeType = MemberReader.isExistChangeTypeDimension(Long.parseLong(modelId));
            return true;
        }
        String msg = ResManager.loadKDString("请确认体系是否输入正确", "InvChangeAcctImportPlugin_4", FI_BCM_FORMPLUGIN,new Object[0]);
        importlogs.add(new ImportLogger.ImportLog(msg));
        return false;
    }

    private Long getModelId() {
        return LongUtil.toLong(modelId);
    }

    /**
     * The investee company must exist as a storage-type entity member of this model (see
     * getFilters) and must have isindependentorg set. On success the loaded member stays in
     * investeecompany for the unique key and the saved entry.
     */
    protected boolean setImportInvesteeCompany(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        investeecompany = checkBaseData(data, importlogs, "investeecompany", "bcm_entitymembertree");
        if (investeecompany != null) {
            //校验是否为独立核算主体
            if (!investeecompany.getBoolean("isindependentorg")) {
                // The number is read from the row's JSON only to fill the message, since
                // checkBaseData has already confirmed the entry exists.
                Object number = ((JSONObject) data.get("investeecompany")).get(NUMBER);
                String msg = ResManager.loadKDString("被投资公司[%s]必须为独立法人公司", "InvChangeAcctImportPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(String.format(msg, number)));
                return false;
            }
            return true;
        }
        return false;
    }

    protected boolean setInvestDate(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        Object cDate = data.get("changedate");
        if (cDate == null) {
            String msg = ResManager.loadKDString("变动日期不能为空", "InvChangeAcctImportPlugin_31", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        // The formats are tried in order and the first successful parse wins. The "yy" patterns
        // come first: they read a two-digit year in the current century and a four-digit year
        // literally.
        List<String> dateFomats = Arrays.asList(
                "yy-MM-dd", "yy/MM/dd",
                ResManager.loadKDString("yy年MM月dd日", "InvChangeAcctImportPlugin_7",FI_BCM_FORMPLUGIN, new Object[0]),
                "yyyy-MM-dd",
                ResManager.loadKDString("yyyy年MM月dd日", "InvChangeAcctImportPlugin_6",FI_BCM_FORMPLUGIN,new Object[0]),
                "yyyy/MM/dd");
        for (String dateFomat : dateFomats) {
            try {
                // A fresh SimpleDateFormat is built per pattern. parse(String) reads from the
                // start of the text and ignores anything left over, so "23-05-01 10:00" is
                // accepted by the first pattern.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFomat);
                changeDate = sdf.parse((String) data.get("changedate"));
                return true;
            } catch (ParseException e) {
                // Cleared so changeDate cannot keep a value from an earlier row when no pattern
                // matches.
                changeDate = null;
            }
        }
        String msg = ResManager.loadKDString("变动日期不满足格式要求", "InvChangeAcctImportPlugin_8", FI_BCM_FORMPLUGIN,new Object[0]);
        importlogs.add(new ImportLogger.ImportLog(msg));
        return false;
    }

    /**
     * Only presence and range are checked here. The amount is not kept in a field;
     * getDimmembMapping reads it from the row again. A false result from
     * InvestUtils.checkAmountOutOfRange on the BigDecimal form rejects the row.
     */
    private boolean setChangeAmount(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        Object changeamount = data.get("changeamount");
        if (data.get("changeamount") == null) {
            String msg = ResManager.loadKDString("变动金额不能为空", "InvChangeAcctImportPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        } else {
            if (!InvestUtils.checkAmountOutOfRange(InvestUtils.convertToBigDecimal(changeamount))) {
                importlogs.add(new ImportLogger.ImportLog("变动金额数值越界,精度应为[19,6]"));
                return false;
            }
            return true;
        }

    }

    /**
     * Looks up the account member of this model whose number matches and whose accountpart is
     * flagged as an offset account. A missing account entry or no matching member raises
     * NullPointerException, which becomes the "check the equity account" message. When no
     * bcm_invchangeacct record points at the member yet, one is created and saved right away, even
     * if a later check rejects the row.
     */
    private boolean setAccountModel(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        JSONObject modelJson = (JSONObject) data.get("account");
        String number = (String) modelJson.get(NUMBER);
        QFilter numberFilter = new QFilter(NUMBER, "=", number);
        QFilter offsetFilter = new QFilter("accountpart.isaccountoffset", "=", true);
        QFilter modelFilter = new QFilter(MODEL, "=", getModelId());
        try {
            DynamicObject dimmembMapping = BusinessDataServiceHelper
                    .loadSingle("bcm_accountmembertree", "id,model", new QFilter[]{modelFilter, numberFilter, offsetFilter});
            DynamicObjectCollection accountNumbers = QueryServiceHelper.query("bcm_invchangeacct", "id",
                    new QFilter[]{new QFilter("account", "=", dimmembMapping.get("id"))});
            if (accountNumbers.isEmpty()) {
                account = getDimmembMappingDynamicObject("bcm_invchangeacct");
                account.set("account", dimmembMapping.get("id"));
                account.set(MODEL, dimmembMapping.get(MODEL));
                SaveServiceHelper.save(new DynamicObject[]{account});
            }
            // account ends up holding the account member, not the bcm_invchangeacct record, so
            // account id in getUniqueFilters and getDimmembMapping is the member id.
            account = dimmembMapping;
            return true;
        } catch (NullPointerException e) {
            String msg = ResManager.loadKDString("请核对权益科目是否正确", "InvChangeAcctImportPlugin_10", FI_BCM_FORMPLUGIN,new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
    }

    /**
     * Called only when existChangeType is true. The resolved member feeds the unique key and the
     * saved entry.
     */
    private boolean setChangeTypeModel(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        changeType = checkBaseData(data, importlogs, "changetype", "bcm_changetypemembertree");
        return changeType != null;
    }

    /**
     * Checks five converted-currency slots, each made of cvtNcurrenyid, rateNid and changeNamount,
     * and collects a (currency member id, rate) pair per filled slot. A slot with all three empty
     * is skipped, and a slot missing its currency or rate fails. A filled slot also needs an
     * in-range amount, a currency number unused by earlier slots, and a matching currency member.
     * Pairs are packed in order, so a row filling only slots 2 and 4 yields pairs written to slots
     * 1 and 2.
     */
    private boolean setCvtCurrenyid(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        // Maps each slot key to its display label, used only by the catch block's message.
        Map<String, String> markSet = new HashMap<String, String>(16) {{
            put("cvt1currenyid", ResManager.loadKDString("折算币1", "InvChangeAcctImportPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
            put("cvt2currenyid", ResManager.loadKDString("折算币2", "InvChangeAcctImportPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
            put("cvt3currenyid", ResManager.loadKDString("折算币3", "InvChangeAcctImportPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
            put("cvt4currenyid", ResManager.loadKDString("折算币4", "InvChangeAcctImportPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
            put("cvt5currenyid", ResManager.loadKDString("折算币5", "InvChangeAcctImportPlugin_15", FI_BCM_FORMPLUGIN, new Object[0]));
        }};
        // Cleared so pairs from a previous row never carry into this one.
        this.cvtcurrenyid.clear();
        List<String> currency = new ArrayList<>(10);
        for (int i = 1; i <= 5; i++) {
            String identity = String.format("cvt%scurrenyid", i);
            try {
                JSONObject currencyJson = (JSONObject) data.get(identity);
                Double rateid = InvestUtils.convertToDouble(data.get("rate" + i + "id"));
                Double changeamount = InvestUtils.convertToDouble(data.get("change" + i + "amount"));
                // A currency counts as given when its object has a number or a name.
                boolean isCurrenyEmpty = currencyJson == null || (currencyJson.get(NUMBER) == null && currencyJson.get("name") == null);
                boolean isRateEmpty = InvestUtils.isNullDouble(rateid);
                boolean ischangeamountEmpty = InvestUtils.isNullDouble(changeamount);
                if (isCurrenyEmpty && isRateEmpty && ischangeamountEmpty) {
                    continue;
                } else if (isCurrenyEmpty || isRateEmpty) {

                    String msg = String.format(ResManager.loadKDString("请核对折算币%s信息是否正确", "InvChangeAcctImportPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]), i);
                    importlogs.add(new ImportLogger.ImportLog(msg));
                    return false;
                } else {
                    // The slot's own amount is only range-checked. The stored converted amount is
                    // recomputed from the rate in getDimmembMapping.
                    if (!InvestUtils.checkAmountOutOfRange(InvestUtils.convertToBigDecimal(changeamount))) {
                        importlogs.add(new ImportLogger.ImportLog("折算后变动金额数额超过精度[17,4]"));
                        return false;
                    }
                    // Duplicates are detected by the currency number as text. Two slots given only
                    // by name both become "null" and are reported as the same currency.
                    if (!currency.contains(currencyJson.get(NUMBER) + "")) {
                        currency.add(currencyJson.get(NUMBER) + "");
                        QFilter[] filters = getFilters(data, identity);
                        DynamicObject temp = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree",
                                "id,name", filters);                        if (temp != null) {
                            this.cvtcurrenyid.add(Pair.onePair(temp.getString("id"), rateid));
                        } else {
                            String msg = String.format(ResManager.loadKDString("请核对折算币%s信息是否正确", "InvChangeAcctImportPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]), i);
                            importlogs.add(new ImportLogger.ImportLog(msg));
                            return false;
                        }
                    } else {
                        importlogs.add(new ImportLogger.ImportLog("折算币不能相同"));
                        return false;
                    }
                }
            } catch (Exception e) {
                // Any exception inside a slot, for example from casting a slot value that is not a
                // JSON object, is reported against that slot's label.
                String msg = String.format(ResManager.loadKDString("请核对%s信息是否正确", "InvChangeAcctImportPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]), markSet.get(identity));
                importlogs.add(new ImportLogger.ImportLog(msg));
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves a member of entityName from the row's entry under identity and writes the found id
     * back into that JSON entry. A missing entry gives the "cannot be empty" message. A lookup
     * that finds nothing ends in a NullPointerException, which is reported as the member not
     * existing. The lookup also requires checkData to pass, so a missing account blocks resolving
     * the investee company too.
     */
    protected DynamicObject checkBaseData(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs, String identity, String entityName) {

        Map<String, String> markSet = new HashMap<String, String>() {{
            put("investeecompany", ResManager.loadKDString("被投资单位", "InvChangeAcctImportPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
            put("changetype", ResManager.loadKDString("变动类型", "InvChangeAcctImportPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
        }};
        DynamicObject temp = null;
        QFilter[] filters = getFilters(data, identity);
        if (filters != null && filters.length != 0) {
            if (checkData(data, importlogs)) {
                try {
                    // The extra investee-company fields serve two later steps:
                    // setImportInvesteeCompany checks isindependentorg and getDimmembMapping
                    // copies currency.
                    String select = "id,name,number" + (("investeecompany".equals(identity)) ? ",isleaf,currency,isindependentorg" : "");
                    temp = BusinessDataServiceHelper.loadSingle(entityName, select, filters);
                    JSONObject modelJson = (JSONObject) data.get(identity);
                    modelJson.put("id", temp.get("id"));
                    return temp;
                } catch (NullPointerException e) {
                    String msg = String.format(ResManager.loadKDString("请核对此%s是否存在", "InvChangeAcctImportPlugin_20", FI_BCM_FORMPLUGIN,new Object[0]), markSet.get(identity));
                    importlogs.add(new ImportLogger.ImportLog(msg));
                }
            }
        } else {
            String msg = String.format(ResManager.loadKDString("%s不能为空", "InvChangeAcctImportPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]), markSet.get(identity));
            importlogs.add(new ImportLogger.ImportLog(msg));
        }
        return null;
    }

    /**
     * Returns null when the row has no entry for identity, which checkBaseData treats as an empty
     * value. Otherwise the number is matched within the current model, so setModel must have run
     * first. Investee companies are further limited to the storage type.
     */
    protected QFilter[] getFilters(Map<String, Object> data, String identity) {
        JSONObject modelJson = (JSONObject) data.get(identity);
        if (modelJson == null) {
            return null;
        } else {
            String number = (String) modelJson.get(NUMBER);
            QFilter numberFilter = new QFilter(NUMBER, "=", number);
            QFilter modelFilter = new QFilter(MODEL, "=", getModelId());
            if ("investeecompany".equals(identity)) {
                QFilter storageType = new QFilter("storagetype", "=", StorageTypeEnum.STORAGE.getOIndex());
                return new QFilter[]{modelFilter, numberFilter, storageType};
            }
            return new QFilter[]{modelFilter, numberFilter};
        }
    }

    /**
     * A final guard over the three fields the import needs as keys: model id, investee company and
     * account member.
     */
    private boolean invalidate(List<ImportLogger.ImportLog> importlogs) {
        if (getModelId() == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的体系编码", "InvChangeAcctImportPlugin_24", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }

        if (investeecompany == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的被投资公司编码", "InvChangeAcctImportPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        if (account == null) {
            String msg = ResManager.loadKDString("系统中不存在导入的权益变动科目编码", "InvChangeAcctImportPlugin_26", FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        return true;
    }

    /**
     * Dispatches on the importtype option. "new" inserts only when no entry with the same key
     * exists, "override" replaces an existing one and fails when there is none, and "overridenew"
     * replaces or inserts. Any other value leaves the result empty. Afterwards the currency pairs
     * are cleared and one operation log entry is written, marked failed whenever importlogs holds
     * any entry.
     */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        String action = (String) option.get("importtype");
        List<Object> list = new ArrayList<>(16);
        switch (action) {
            case "overridenew":
                list = overridenew(data, option, importlogs);
                break;
            case "override":
                list = override(data, option, importlogs);
                break;
            case "new":
                list = addNew(data, option, importlogs);
                break;
        }
        cvtcurrenyid.clear();
        JSONObject shareholder = (JSONObject) data.get("investeecompany");
        // Concatenating with "" turns a missing number or name into the text "null" in the log
        // message.
        String number=shareholder.get(NUMBER)+"";
        String name=shareholder.get("name")+"";
        //写入操作日志
        if (importlogs.size() > 0) {
         OperationLogUtil.writeOperationLog(getOperationImport(), number+name+getOperationImport()+getOperationStstusFail(),Long.valueOf(Long.parseLong(this.modelId)), "bcm_invsharerelalist");
        }else{
            OperationLogUtil.writeOperationLog(getOperationImport(), number+name+getOperationImport()+getOperationStstusSuccess(),Long.valueOf(Long.parseLong(this.modelId)), "bcm_invsharerelalist");
        }
        return list;
    }

    /**
     * The existence query runs before the transaction opens. An existing key only adds a message
     * and leaves the result empty. Any exception, including one from the save, is logged by its
     * message rather than rethrown.
     */
    private List<Object> addNew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>(10);
        DynamicObjectCollection temp = QueryServiceHelper
                .query("bcm_invchangeentry", "id", getUniqueFilters());
        try (TXHandle tx = TX.required()) {
            if (!(temp == null || temp.isEmpty())) {
                String msg = ResManager.loadKDString("本条数据已存在，无法新增", "InvChangeAcctImportPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
            } else {
                DynamicObject[] sucessIds = SaveServiceHelper
                        .save(new DynamicObject[]{getDimmembMapping(data, option, importlogs)});
                // The single saved object comes back first, and its id is reported as the imported
                // row.
                success.add(sucessIds[0].get("id"));
            }
        } catch (Exception e) {
            importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
        }
        return success;
    }

    /**
     * Deletes entries with the same key and saves the new one only if at least one was deleted.
     * Any failure marks the transaction for rollback, so the delete is undone when the save fails.
     * The rethrown exception is caught outside and logged.
     */
    private List<Object> override(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>(10);
        try (TXHandle tx = TX.required()) {
            try {
            if (deleteRepeatData() != 0) {
                DynamicObject[] sucessIds = SaveServiceHelper
                        .save(new DynamicObject[]{getDimmembMapping(data, option, importlogs)});
                success.add(sucessIds[0].get("id"));
            } else {
                // Nothing was deleted, so nothing is saved and the row is reported as missing.
                String msg = ResManager.loadKDString("本条数据不存在，覆盖失败", "InvChangeAcctImportPlugin_28", FI_BCM_FORMPLUGIN,new Object[0]);
                importlogs.add(new ImportLogger.ImportLog(msg));
            }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
        }
        return success;
    }

    /**
     * Works like override except the delete count is ignored, so the entry is saved whether or not
     * an old one existed. A failed save still rolls back the delete.
     */
    private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> success = new ArrayList<>(10);
        try (TXHandle tx = TX.required()) {
            try {
            deleteRepeatData();
            DynamicObject[] sucessIds = SaveServiceHelper
                    .save(new DynamicObject[]{getDimmembMapping(data, option, importlogs)});
            success.add(sucessIds[0].get("id"));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
        }
        return success;
    }

    /**
     * Builds the key of one equity-change entry from model, investee company, account member and
     * change date, plus change type when the model has that dimension. It reads the fields set by
     * beforeImportData, so it only holds after validation succeeded for the current row.
     */
    private QFilter[] getUniqueFilters() {
        QFilter modelFilter = new QFilter(MODEL, "=", getModelId());
        QFilter accountFilter = new QFilter("account", "=", account.getLong("id"));
        QFilter investeeCompanyFilter = new QFilter("investeecompany", "=", investeecompany.getLong("id"));
        // None of the accepted date formats carries a time, so rows on the same day with equal
        // other keys share one entry.
        QFilter changeDateFilter = new QFilter("changedate", "=", changeDate);
        // 未启用变动类型维度时不按变动类型过滤
        if (existChangeType) {
            QFilter changeTypeFilter = new QFilter("changetype", "=", changeType.get("id"));
            return new QFilter[]{modelFilter, investeeCompanyFilter, accountFilter, changeDateFilter, changeTypeFilter};
        }
        return new QFilter[]{modelFilter, investeeCompanyFilter, accountFilter, changeDateFilter};
    }

    /**
     * Returns the number of deleted entries. override treats zero as "no existing entry".
     */
    public int deleteRepeatData() {
        return DeleteServiceHelper.delete("bcm_invchangeentry", getUniqueFilters());
    }

    /**
     * Builds the new bcm_invchangeentry from the validated fields and copies the company's
     * currency as invcompanycurrency. For each collected pair, the converted amount is the rate
     * times the row's change amount, rounded half-up to 4 places. For example, rate 6.5 and amount
     * 100.123456 give 650.802464, stored as 650.8025.
     */
    private DynamicObject getDimmembMapping(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        DynamicObject dimmembMapping = getDimmembMappingDynamicObject("bcm_invchangeentry");
        dimmembMapping.set(MODEL, getModelId());
        dimmembMapping.set("investeecompany", investeecompany.get("id"));
        dimmembMapping.set("invcompanycurrency", investeecompany.get("currency"));
        dimmembMapping.set("changedate", changeDate);
        if (existChangeType) {
            dimmembMapping.set("changetype", changeType.get("id"));
        }
        dimmembMapping.set("changeamount", data.get("changeamount"));
        dimmembMapping.set("account", account.get("id"));
        dimmembMapping.set("remark", data.get("remark"));
        if (cvtcurrenyid != null && !cvtcurrenyid.isEmpty()) {
            for (int i = 0; i < cvtcurrenyid.size(); i++) {
                Double rateid = InvestUtils.convertToDouble(cvtcurrenyid.get(i).p2);
                // The row amount is read again on each pass; setChangeAmount has already confirmed
                // it is present.
                Double changeamount = InvestUtils.convertToDouble(data.get("changeamount"));
                int Num = i + 1;
                if (rateid != null && cvtcurrenyid.get(i).p1 != null) {
                    // Slot numbers follow the packed list order, not the slot numbers used in the
                    // row.
                    dimmembMapping.set("cvt" + Num + "currenyid", cvtcurrenyid.get(i).p1);
                    dimmembMapping.set("rate" + Num + "id", rateid);
                    dimmembMapping.set("change" + Num + "amount", BigDecimal.valueOf(rateid).multiply(BigDecimal.valueOf(changeamount)).setScale(4, BigDecimal.ROUND_HALF_UP));
                }
            }
        }
        return dimmembMapping;
    }

    private DynamicObject getDimmembMappingDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    /**
     * Runs inside checkBaseData before any member lookup, so these presence rules gate resolving
     * both the investee company and the change type.
     */
    private boolean checkData(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        if (null == data.get("account")) {
            String msg = ResManager.loadKDString("科目不能为空", "InvChangeAcctImportPlugin_29",FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        if (existChangeType && null == data.get("changetype")) {
            String msg = ResManager.loadKDString("变动类型不能为空",  "InvChangeAcctImportPlugin_30",FI_BCM_FORMPLUGIN, new Object[0]);
            importlogs.add(new ImportLogger.ImportLog(msg));
            return false;
        }
        return true;
    }
}
