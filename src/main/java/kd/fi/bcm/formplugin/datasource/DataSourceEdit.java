/*
 * Edits one data source record holding a server address, port, credentials and a connection URL
 * built from them. Before any operation the URL is rebuilt from address and port. The test button
 * checks the connection with the form values and writes a validation log only when it succeeds. On
 * load, a record flagged as referenced is locked against editing. In edit status a stored password
 * carrying the "OlapPwd_" prefix is decrypted for display, and the test re-encrypts it the same
 * way before calling the OLAP service; saves are logged per saved record or as one failure entry.
 */
package kd.fi.bcm.formplugin.datasource;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.util.DataConnectCacheUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * @说明:数据源form
 */
public class DataSourceEdit extends AbstractBasePlugIn implements IOperationLog {
    /**
     * Host name field; beforeDoOperation combines it with the port into the connection URL, and
     * checktest requires it to be non-empty.
     */
    private static final String SERVERADDRESS = "serveraddress";
    private static final String DATACONNECT = "dataconnect";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    @Override
    public void initialize() {
        // Registers the toolbar for item clicks and the test button for click events, so click
        // receives the "baritemtest" key.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("baritemtest");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("baritemtest".equals(key)) {
            String number = String.valueOf(this.getModel().getDataEntity().get(NUMBER));
            Object name = this.getModel().getDataEntity().get(NAME);
            // 测试验证，不通过时不记验证成功的日志
            if (!checktest(number, String.valueOf(this.getModel().getValue(DATACONNECT)),
                    String.valueOf(this.getModel().getValue("username")),
                    String.valueOf(this.getModel().getValue("password")))) {
                return;
            }
            // 验证--操作日志
            if (number != null && name != null) {
                writeLog(ResManager.loadKDString("验证", "DataSourceEdit_0", "fi-bcm-formplugin", new Object[0]),
                        String.format(ResManager.loadKDString("“%1$s（%2$s）”，验证成功。", "DataSourceEdit_8", "fi-bcm-formplugin", new Object[0]), number, name));
            } else {
                writeLog(ResManager.loadKDString("验证", "DataSourceEdit_0", "fi-bcm-formplugin", new Object[0]),
                        ResManager.loadKDString("验证成功", "DataSourceEdit_1", "fi-bcm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The validation result is read for every operation but is only used when the key is
        // "save".
        boolean isSuccess = afterDoOperationEventArgs.getOperationResult().getValidateResult().isSuccess();
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (isSuccess) {
                // Number and name are reloaded by the saved primary keys, so one log entry is
                // written for each saved record.
                List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
                DynamicObject[] load = BusinessDataServiceHelper.load("bcm_datasourceedit", "number,name", new QFilter[]{new QFilter("id", "in", successPkIds)});
                for (DynamicObject dynamicObject : load) {
                    Object number = dynamicObject.get("number");
                    Object name = dynamicObject.get("name");
                    //新增保存--操作日志
                    writeLog(ResManager.loadKDString("新增保存", "DataSourceEdit_2", "fi-bcm-formplugin",
                            new Object[0]),
                            String.format(ResManager.loadKDString("“%1$s（%2$s）”，新增保存成功。", "DataSourceEdit_3", "fi-bcm-formplugin", new Object[0]), number, name));

                }

            } else {
                // A failed save writes a single generic entry that does not name the record.
                writeLog(ResManager.loadKDString("新增保存", "DataSourceEdit_2", "fi-bcm-formplugin",
                        new Object[0]),
                        ResManager.loadKDString("新增保存失败", "DataSourceEdit_4", "fi-bcm-formplugin", new Object[0]));
            }

        }
    }

    @Override
    public String getBizEntityNumber() {
        // The form model's entity name becomes the business entity number of every log entry
        // written by writeLog.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return null;
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public void beforeBindData(EventObject e) {
        BaseShowParameter base = (BaseShowParameter) this.getView().getFormShowParameter();
        // checkquote looks up the stored row, so a new record whose id has no row returns false
        // and stays editable.
        boolean exist = checkquote(base.getPkId());
        if (exist == true) {
            // Disabling save and the data fields keeps a referenced data source from being
            // changed; the test button is not in this list and stays usable.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemsave", "number", "name", "discription", "serveraddress", "port", "username", "password"});
            // Clears the changed flag so the form is not treated as modified after the fields are
            // locked.
            getModel().setDataChanged(Boolean.FALSE);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        String password = (String) getModel().getValue("password");
        // Only in edit status is the stored password expected to start with the 8-character
        // "OlapPwd_" prefix followed by AES cipher text.
        if (status == OperationStatus.EDIT && StringUtils.isNotEmpty(password) && password.startsWith("OlapPwd_")) {
            // substring(8) removes exactly the prefix, e.g. "OlapPwd_XYZ" leaves "XYZ" to decrypt.
            String subPwd = password.substring(8);
            getModel().setValue("password", EncrypterFactory.getAesEncrypter().decrypt(subPwd));
            // Showing the decrypted value is not a user edit, so the changed flag is reset.
            getModel().setDataChanged(false);
        }
    }

    /**
     * Tests connectivity with the values on the form; every required value must be non-empty, or a
     * tip is shown and nothing is called. True only when the connection succeeded.
     */
    private boolean checktest(String number, String connect, String username, String password) {
        // The server address is read from the model here instead of being passed in like the other
        // values.
        String serverAddress = (String) getModel().getValue(SERVERADDRESS);
        if (!StringUtils.isEmpty(connect) && !StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)
                && !StringUtils.isEmpty(serverAddress)) {
            Object id = this.getModel().getDataEntity().get("id");
            //如果id=0 为新增保存，即先验证后保存
            if (id != null && LongUtil.toLong(id) != 0) {
                DataConnectCacheUtil.checkDataSource(number);
            }
            // 作为OLAP连接的密码 需要前缀"OlapPwd_"和AES加密
            password = "OlapPwd_" + EncrypterFactory.getAesEncrypter().encrypt(password);
            boolean isonline = OlapServiceHelper.checkIsOnline(connect, username, password);
            if (isonline) {
                this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "DataSourceEdit_6", "fi-bcm-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("连接失败。", "DataSourceEdit_7", "fi-bcm-formplugin", new Object[0]));
            }
            return isonline;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("必录项不能为空。", "DataSourceEdit_5", "fi-bcm-formplugin", new Object[0]));
        }
        return false;
    }

    private boolean checkquote(Object obj) {
        // Matches this id together with quote = '1', so exists is true only when this record is
        // marked as referenced.
        QFilter qf1 = new QFilter("id", "=", obj);
        QFilter qf2 = new QFilter("quote", "=", Character.valueOf('1'));
        boolean exist = QueryServiceHelper.exists("bcm_datasourceedit", new QFilter[]{qf1, qf2});

        return exist;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String serveraddress = String.valueOf(this.getModel().getValue(SERVERADDRESS));
        String port = String.valueOf(this.getModel().getValue("port"));
        if (StringUtils.isNotEmpty(serveraddress) && StringUtils.isNotEmpty(port)) {
            this.getModel().setValue(DATACONNECT,
                    "http://" + serveraddress + ":" + port + "/bos-olap-webserver/services/httpolap");
        }
    }
}
