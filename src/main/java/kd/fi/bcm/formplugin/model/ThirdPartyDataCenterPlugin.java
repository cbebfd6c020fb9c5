/*
 * Drives a form that creates and edits third-party data-center records in the bcm_tdp_datacenter
 * entity. Field changes in propertyChanged reset the cached check status and reload the
 * data-center options from the entered address. The test and save buttons both run the shared
 * checks in validateCom first, then usually the remote key check in validateAppPwd, whose result
 * decides the status that is written. Two page-cache entries, the check status and whether the key
 * was changed, carry state between events and choose the status and flag each save writes. Edit
 * mode reads the custom parameters ismodifypwd and teststatus in afterBindData, so the opener must
 * pass both.
 */
package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.LogConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataCenterCheckStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferHelper;
import kd.fi.bcm.formplugin.util.ThirdPartyDataCenterUtil;

/**
 * description: 第三方数据中心管理界面插件
 */
public class ThirdPartyDataCenterPlugin extends AbstractBaseFormPlugin {
    /**
     * Used only by getDataSourceByAddress, to log a failure while listing data centers.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ThirdPartyDataCenterPlugin.class);
    // 实体
    private static final String NUMBER = "number";          // 编码
    private static final String NAME = "name";          // 名称
    private static final String ADDRESS = "address"; // 目标环境地址
    private static final String DATASOURCE = "datasource";  // 数据中心
    private static final String DESCRIPTION = "description";  // 描述
    private static final String IS_SPE_MODEL = "isspemodel"; // 适用特定体系
    private static final String MODEL = "model"; // 体系
    private static final String APP_ID = "appid"; // 应用id
    private static final String PASSWORD = "password"; // 应用密钥
    /**
     * Keys of the test and save button controls; click tells the two buttons apart by these keys.
     */
    private static final String BARITE_TEST = "baritetest";
    private static final String BARITE_SAVE = "baritesave";
    /**
     * Fixed value that afterBindData always writes into the app id field, in both add and edit
     * mode.
     */
    private static final String BCM_PEER = "bcm_peer";
    // 缓存
    private static final String PWD_VALIDATE_STATUS = "pwd_validate_status"; // 密码验证状态
    /**
     * Holds the string "true" or "false". Readers compare it with Boolean.TRUE.toString(), so a
     * missing entry counts as not modified.
     */
    private static final String IS_MODIFY_PWD = "is_modify_pwd"; // 是否修改了应用密钥

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BARITE_TEST, BARITE_SAVE);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        // 体系选择
        if (MODEL.equals(key)) {
            // isCM picks the report type. The filter limits the F7 list to models of that type
            // that MemberPermHelper allows for the current user.
            ApplicationTypeEnum app = isCM() ? ApplicationTypeEnum.CM : ApplicationTypeEnum.RPT;
            QFilter qf = new QFilter("reporttype", "=", app.getOIndex());
            qf.and("id", "in", MemberPermHelper.getLimitedModelListByUser(app));
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record starts with model, app id and key hidden. Switching IS_SPE_MODEL on shows
        // the model, and a failed check shows the key fields.
        this.getView().setVisible(false, MODEL, APP_ID, PASSWORD);
        // Prefills the key with getThirdAppPassword passed through encrypterPwd. validateAppPwd
        // decrypts the field again before using it.
        this.getModel().setValue(PASSWORD, ThirdPartyDataCenterUtil.encrypterPwd(ThirdPartyDataCenterUtil.getThirdAppPassword()));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Edit-only setup: the number is locked because getDyByNumber and the duplicate rule rely
        // on it.
        if (OperationStatus.EDIT == status) {
            // 编辑状态，编码不可修改
            this.getView().setEnable(false, NUMBER);
            if (!(Boolean) this.getModel().getValue(IS_SPE_MODEL)) {
                this.getView().setVisible(false, MODEL);
            }
            // The opener's ismodifypwd flag decides whether the key fields are shown and seeds
            // IS_MODIFY_PWD. With false, the key stays hidden until a failed check reveals it.
            if (!(Boolean) this.getView().getFormShowParameter().getCustomParam("ismodifypwd")) {
                this.getView().setVisible(false, APP_ID, PASSWORD);
                this.getPageCache().put(IS_MODIFY_PWD, Boolean.FALSE.toString());
            } else {
                this.getPageCache().put(IS_MODIFY_PWD, Boolean.TRUE.toString());
            }
            // Seeds the cached status with the stored test status, so a save with no field changes
            // writes the same status back.
            this.getPageCache().put(PWD_VALIDATE_STATUS, (String) this.getView().getFormShowParameter().getCustomParam("teststatus"));
            // 查询所有数据中心
            String address = (String) this.getModel().getValue(ADDRESS);
            if (StringUtils.isNotEmpty(address)) {
                // Refills the combo options so the stored datasource value has a matching item to
                // show.
                getDataSourceByAddress();
            }
        }
        // The app id is reset on every bind. setDataChanged(false) keeps this programmatic write
        // from marking the form dirty.
        this.getModel().setValue(APP_ID, BCM_PEER);
        this.getModel().setDataChanged(false);
        this.getView().setEnable(false, APP_ID);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The app id comes from the CM or RPT app metadata. A non-empty message from checkSysPerm
        // stops both buttons before any check or save runs.
        String appId = AppMetadataCache.getAppInfo(isCM() ? ApplicationTypeEnum.CM.appnum :
                ApplicationTypeEnum.RPT.appnum).getId();
        String msg_add = ThirdPartyDataCenterUtil.checkSysPerm(appId, "47156aff000000ac");
        if (StringUtils.isNotEmpty(msg_add)) {
            this.getView().showTipNotification(msg_add);
            return;
        }
        String key = ((Control) evt.getSource()).getKey();
        if (BARITE_TEST.equals(key)) {
            testDataAndPwd();
        }
        if (BARITE_SAVE.equals(key)) {
            saveThirdDataCenter();
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String name = e.getProperty().getName();
        switch (name) {
            case ADDRESS:
                // 目标环境发生改变，清空数据源
                this.getModel().setValue(DATASOURCE, "");
                getDataSourceByAddress();
                // Only edit mode resets the status to STATELESS; in add mode the cached status is
                // left as it is.
                if (OperationStatus.EDIT == status) {
                    this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.STATELESS.getIndex());
                }
                break;
            case DATASOURCE:
                if (OperationStatus.EDIT == status) {
                    this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.STATELESS.getIndex());
                }
                break;
            case IS_SPE_MODEL:
                // Turning this on makes the model mandatory. Turning it off also clears the model,
                // so neither validateCom nor the saves keep a stale value.
                if ((Boolean) this.getModel().getValue(IS_SPE_MODEL)) {
                    this.getView().setVisible(true, MODEL);
                    ((BasedataEdit) this.getControl(MODEL)).setMustInput(true);
                } else {
                    this.getView().setVisible(false, MODEL);
                    this.getModel().setValue(MODEL, null);
                }
                break;
            case PASSWORD:
                // Any key edit marks it both unverified and modified. With IS_MODIFY_PWD true, a
                // later save still persists even when the remote check fails.
                this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.STATELESS.getIndex());
                this.getPageCache().put(IS_MODIFY_PWD, Boolean.TRUE.toString());
                break;
            default:
                break;
        }

    }

    /**
     * 记录测试状态
     */
    private void recordTestingStatus(long id, boolean valResult) {
        // 记录测试状态
        QFilter qf = new QFilter("id", "=", id);
        // Loads only the three fields it changes. The result becomes SUCCESS or FAIL, and testtime
        // and modifytime share one timestamp.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_tdp_datacenter",
                "teststatus, modifytime, testtime", qf.toArray());
        if (valResult) {
            dynamicObject.set("teststatus", DataCenterCheckStatusEnum.SUCCESS.getIndex());
        } else {
            dynamicObject.set("teststatus", DataCenterCheckStatusEnum.FAIL.getIndex());
        }
        Date date = new Date();
        dynamicObject.set("testtime", date);
        dynamicObject.set("modifytime", date);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
    }

    /**
     * 通过编码获取对象
     */
    private DynamicObject getDyByNumber() {
        // Looks up the stored record with the form's number. It returns null when none exists, and
        // callers use that to detect duplicates and to read the stored ismodifypwd.
        QFilter qf = new QFilter("number", "=", this.getModel().getValue("number"));
        return QueryServiceHelper.queryOne("bcm_tdp_datacenter", "id, ismodifypwd, password", qf.toArray());
    }

    /**
     * Returns the first failing message, in the order of the checks below, or "" when all pass.
     * Callers treat any non-empty result as a failure and show it.
     */
    private String validateCom(DynamicObject dy) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String number = (String) this.getModel().getValue(NUMBER);
        Object name = this.getModel().getValue(NAME);
        String address = (String) this.getModel().getValue(ADDRESS);
        String datasource = (String) this.getModel().getValue(DATASOURCE);
        Boolean isSpeModel = (Boolean) this.getModel().getValue(IS_SPE_MODEL);
        Object model = this.getModel().getValue(MODEL);
        String password = (String) this.getModel().getValue(PASSWORD);

        // 1. 编码不为空，
        if (StringUtils.isEmpty(number)) {
            return ResManager.loadKDString("编码不能为空", "ThirdPartyDataCenterPlugin_0",
                    "fi-bcm-formplugin", new Object[0]);
        }
        // The whole number must match, with at least one character. For example "DC_01" passes,
        // while "dc-01" fails because of the hyphen.
        String regEx = "[A-Za-z0-9_]+";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符。", "ThirdPartyDataCenterPlugin_1",
                    "fi-bcm-formplugin", new Object[0]);
        }
        // 新增状态下，编码不可重复
        if (OperationStatus.ADDNEW == status && dy != null) {
            return ResManager.loadKDString("编码重复，请修改后提交。", "ThirdPartyDataCenterPlugin_2",
                    "fi-bcm-formplugin", new Object[0]);
        }

        // 2. 名称、环境地址、数据中心不为空
        if (Objects.isNull(name) || ((OrmLocaleValue) name).size() == 0) {
            return ResManager.loadKDString("名称不能为空", "ThirdPartyDataCenterPlugin_3",
                    "fi-bcm-formplugin", new Object[0]);
        }
        List<String> noEmptys = ((OrmLocaleValue)name).values().stream().filter(x -> StringUtils.isNotEmpty(x))
                .collect(Collectors.toList());
        if (noEmptys.size() == 0) {
            return ResManager.loadKDString("名称不能为空", "ThirdPartyDataCenterPlugin_3",
                    "fi-bcm-formplugin", new Object[0]);
        }

        if (StringUtils.isEmpty(address)) {
            return ResManager.loadKDString("目标环境地址不能为空。", "ThirdPartyDataCenterPlugin_4",
                    "fi-bcm-formplugin", new Object[0]);
        }

        if (StringUtils.isEmpty(datasource)) {
            return ResManager.loadKDString("数据中心不能为空。", "ThirdPartyDataCenterPlugin_5",
                    "fi-bcm-formplugin", new Object[0]);
        }
        // 3. 适用特定体系开启，体系不能为空
        if (isSpeModel && Objects.isNull(model)) {
            return ResManager.loadKDString("适用特定体系开启后，体系不能为空。", "ThirdPartyDataCenterPlugin_6",
                    "fi-bcm-formplugin", new Object[0]);
        }

        // 4. 应用密钥不为空, 应用id屏蔽
        if (StringUtils.isEmpty(password)) {
            return ResManager.loadKDString("应用密钥不能为空。", "ThirdPartyDataCenterPlugin_7",
                    "fi-bcm-formplugin", new Object[0]);
        }

        return "";
    }

    private boolean validateAppPwd() {
        // 获取目标环境地址， 应用id， 应用密钥
        String address = (String) this.getModel().getValue(ADDRESS);
        String datasource = (String) this.getModel().getValue(DATASOURCE);
        String appId = (String) this.getModel().getValue(APP_ID);
        String pwd = (String) this.getModel().getValue(PASSWORD);
        // 解密后调用
        pwd = ThirdPartyDataCenterUtil.decrypterPwd(pwd);
        return ThirdPartyDataCenterUtil.getAppToken(address, datasource, appId, pwd);
    }

    /**
     * Each branch that persists also clears the dirty flag and closes the view. Only the final
     * else leaves the form open for a second attempt.
     */
    private void saveThirdDataCenter() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        DynamicObject dy = getDyByNumber();
        String msg = validateCom(dy);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        // 非新增状态，且记录不存在或已修改过密码的
        if (OperationStatus.ADDNEW != status && (dy == null || dy.getBoolean("ismodifypwd"))) {
            saveThirdDataCenterOfEdit();
            this.getModel().setDataChanged(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "ThirdPartyDataCenterPlugin_8", "fi-bcm-formplugin", new Object[0]));
            this.getView().close();
            return;
        }

        // 新增状态或者编辑状态但未修改过密码
        boolean valResult = validateAppPwd();
        if (valResult) {
            // 第三方校验通过，保存第三方数据中心数据
            setStatusOfPwdCheck();
            if (OperationStatus.ADDNEW == status) {
                saveThirdDataCenterFirst();
            } else {
                saveThirdDataCenterOfEdit();
            }

            this.getModel().setDataChanged(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "ThirdPartyDataCenterPlugin_8", "fi-bcm-formplugin", new Object[0]));
            this.getView().close();
            return;
        }
        // 第三方校验未通过，判断密钥是否修改； 未修改打开密码校验框，提示重新输入； 修改后执行保存动作
        this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.FAIL.getIndex());
        String isModify = this.getPageCache().get(IS_MODIFY_PWD);
        if (Boolean.TRUE.toString().equals(isModify)) {
            if (OperationStatus.ADDNEW == status) {
                saveThirdDataCenterFirst();
            } else {
                saveThirdDataCenterOfEdit();
            }
            this.getModel().setDataChanged(false);
            this.getView().close();
        } else {
            this.getPageCache().put(IS_MODIFY_PWD, Boolean.TRUE.toString());
            this.getView().showTipNotification(ResManager.loadKDString("第三方验权失败，请修改密钥后重新保存。",
                    "ThirdPartyDataCenterPlugin_9", "fi-bcm-formplugin", new Object[0]));
            this.getView().setVisible(true, APP_ID, PASSWORD);
        }
    }

    /**
     * 编辑状态更新数据
     */
    private void saveThirdDataCenterOfEdit() {
        // Loads the full record by the form's id rather than by number. The number and app id are
        // not copied; only the fields below change.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"), "bcm_tdp_datacenter");
        String pwd = ThirdPartyDataCenterUtil.decrypterPwd(dy.getString(PASSWORD));
        String pwdNew = (String) this.getModel().getValue(PASSWORD);
        pwdNew = ThirdPartyDataCenterUtil.decrypterPwd(pwdNew);
        // Both keys are compared after decryption. A new encrypted value is stored only when the
        // plain keys differ.
        if (!pwdNew.equals(pwd)) {
            dy.set("password", ThirdPartyDataCenterUtil.encrypterPwd(pwdNew));
        }
        dy.set("teststatus", this.getPageCache().get(PWD_VALIDATE_STATUS));
        // The flag is stored as "1" or "0" from the cached string, and it decides which save path
        // later runs for this record.
        dy.set("ismodifypwd", Boolean.TRUE.toString().equals(this.getPageCache().get(IS_MODIFY_PWD)) ? "1" : "0");
        dy.set(NAME , this.getModel().getValue(NAME));
        dy.set(ADDRESS, this.getModel().getValue(ADDRESS));
        dy.set(DATASOURCE, this.getModel().getValue(DATASOURCE));
        dy.set(DESCRIPTION, this.getModel().getValue(DESCRIPTION));
        dy.set(IS_SPE_MODEL, this.getModel().getValue(IS_SPE_MODEL));
        dy.set(MODEL, this.getModel().getValue(MODEL));
        dy.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{dy});
        this.writeOperationLog(LogConstant.getOperationStatusSave(), this.getModel().getValue("number").toString(),
                ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue(), LogConstant.getOperationStatusSuccess());

    }

    /**
     * 新增状态第一次保存
     */
    private void saveThirdDataCenterFirst() {
        // Builds a fresh record from the form. Its status is "C", and apptype follows isCM, as the
        // F7 filter does.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_tdp_datacenter");
        dynamicObject.set(NUMBER, this.getModel().getValue(NUMBER));
        dynamicObject.set(NAME, this.getModel().getValue(NAME));
        dynamicObject.set(ADDRESS, this.getModel().getValue(ADDRESS));
        dynamicObject.set(DATASOURCE, this.getModel().getValue(DATASOURCE));
        dynamicObject.set(DESCRIPTION, this.getModel().getValue(DESCRIPTION));
        dynamicObject.set(IS_SPE_MODEL, this.getModel().getValue(IS_SPE_MODEL));
        dynamicObject.set(MODEL, this.getModel().getValue(MODEL));
        dynamicObject.set(APP_ID, this.getModel().getValue(APP_ID));
        String pwd = (String) this.getModel().getValue(PASSWORD);
        // The form value is passed through encrypterPwd once more before it is stored.
        dynamicObject.set(PASSWORD, ThirdPartyDataCenterUtil.encrypterPwd(pwd));
        dynamicObject.set("apptype", isCM() ? ApplicationTypeEnum.CM.getOIndex() : ApplicationTypeEnum.RPT.getOIndex());
        dynamicObject.set("teststatus", this.getPageCache().get(PWD_VALIDATE_STATUS));
        dynamicObject.set("status", "C");
        boolean flag = Boolean.TRUE.toString().equals(this.getPageCache().get(IS_MODIFY_PWD));
        dynamicObject.set("ismodifypwd", flag ? "1" : "0");
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        // The create, modify and test times share one Date, so they are equal on insert.
        Date date = new Date();
        dynamicObject.set("createtime", date);
        dynamicObject.set("modifytime", date);
        dynamicObject.set("testtime", date);

        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        this.writeOperationLog(LogConstant.getOperationStatusAddSave(), this.getModel().getValue(NUMBER).toString(),
                ((OrmLocaleValue) this.getModel().getValue(NAME)).getLocaleValue(), LogConstant.getOperationStatusSuccess());
    }

    /**
     * 测试安全秘钥
     */
    private void testDataAndPwd() {
        // Runs the same field checks as save, including the duplicate rule in add mode, before
        // calling the remote check.
        DynamicObject dy = getDyByNumber();
        // 校验所有表单信息是否符合新增要求
        String msg = validateCom(dy);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            return;
        }
        // 第三方校验
        boolean valResult = validateAppPwd();

        // 校验通过，测试状态成功，并缓存测试时间；校验未通过，测试状态失败；
        // 新增状态直接缓存测试结果，编辑状态修改密码后更新测试结果
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Same condition as the direct-save path in saveThirdDataCenter. In this branch the result
        // is written to the database at once; with no stored record, a KDBizException is thrown
        // instead.
        if (OperationStatus.ADDNEW != status && (dy == null || dy.getBoolean("ismodifypwd"))) {
            if (dy == null) {
                throw new KDBizException("the object is not found");
            }
            recordTestingStatus(dy.getLong("id"), valResult);
            if (valResult) {
                this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.SUCCESS.getIndex());
                this.getView().showSuccessNotification(ResManager.loadKDString("验证成功",
                        "ThirdPartyDataCenterPlugin_10", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.FAIL.getIndex());
                this.getView().showTipNotification(ResManager.loadKDString("第三方验权失败，请修改密钥后重新保存。",
                        "ThirdPartyDataCenterPlugin_9", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            // Here the result stays only in the page cache and is persisted by the next save. A
            // failure marks the key modified and reveals the key fields.
            if (valResult) {
                setStatusOfPwdCheck();
                this.getView().showSuccessNotification(ResManager.loadKDString("验证成功",
                        "ThirdPartyDataCenterPlugin_10", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getPageCache().put(IS_MODIFY_PWD, Boolean.TRUE.toString());
                this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.FAIL.getIndex());
                // 提示第三方验证失败，请重新编辑密码; 并将密码控件设置为可见
                this.getView().showTipNotification(ResManager.loadKDString("验证失败",
                        "ThirdPartyDataCenterPlugin_13", "fi-bcm-formplugin", new Object[0]));
                this.getView().setVisible(true, APP_ID, PASSWORD);
            }
        }
    }

    /**
     * 通过地址获取数据源
     */
    private void getDataSourceByAddress() {
        // Items are cleared first, so a failed lookup leaves an empty list rather than options
        // from the previous address.
        String domainUrl = (String) this.getModel().getValue(ADDRESS);
        ComboEdit comboEdit = (ComboEdit) this.getControl(DATASOURCE);
        comboEdit.setComboItems((List<ComboItem>) null);
        try {
            List<ComboItem> comboItems = new ArrayList<>(16);
            List<Pair<String, String>> pairs = ModelTransferHelper.listSiteAccounts(domainUrl);
            // Each pair maps p1 to the stored value and p2 to the caption shown.
            for (Pair<String, String> pair : pairs) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(pair.p2));
                comboItem.setValue(pair.p1);
                comboItems.add(comboItem);
            }
            comboEdit.setComboItems(comboItems);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。",
                    "BcmModelCopyAndTransferPlugin_13", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 设置密码验证结果
     */
    private void setStatusOfPwdCheck() {
        // 修改过密码时，第三方认证通过后状态为认证成功
        String isModify = this.getPageCache().get(IS_MODIFY_PWD);
        if (Boolean.TRUE.toString().equals(isModify)) {
            this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.SUCCESS.getIndex());
        } else {
            // 未修改过密码时，第三方认证通过后状态为未测试
            this.getPageCache().put(PWD_VALIDATE_STATUS, DataCenterCheckStatusEnum.NO_STATUS.getIndex());
        }
    }

}
