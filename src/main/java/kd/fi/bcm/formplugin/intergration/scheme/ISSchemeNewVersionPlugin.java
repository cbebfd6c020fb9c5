/*
 * Builds the form that creates a new version of an integration scheme (bcm_isscheme). When it is
 * opened with a "newversion" custom param, it copies the old scheme into the model, raises the
 * version number, locks the identity fields and shows only the controls that suit the scheme's
 * source system. It then stores name, dates and description in the page cache as a snapshot. Save
 * runs validate, which may also close out the previous version's open expiring date, then creates
 * the new version, copies attachments and returns the old scheme ID to the parent. Cancel compares
 * the fields with the snapshot and asks for confirmation only when they differ.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.scheme.handle.AttachmentHandle;

public class ISSchemeNewVersionPlugin extends AbstractBaseFormPlugin {
    /**
     * Each key names both a model property and the control bound to it, so the same constant
     * serves setValue, setVisible and setEnable.
     */
    private static final String MODEL = "model";
    private static final String IS_SRC = "issrc";
    private static final String IS_TAG = "istarg";
    private static final String ISSCHEMEID = "isscheme";
    private static final String NAME = "name";
    private static final String NUMBER = "number";
    private static final String EFFECTIVEDATE = "effectivedate";
    private static final String EXPIRINGDATE = "expiringdate";
    private static final String VERSIONNUM = "versionnum";
    private static final String DESCRIPTION = "description";
    private static final String MIDDLELIB = "middlelib";
    private static final String LOCATION = "location";
    private static final String ISSRCMODEL = "issrcmodel";
    private static final String ATTACHMENT = "attachment";
    private static final String SYNBASE = "synbase";
    private static final String EXTENDSMODEL = "extendsmodel";
    private static final String EXTENDSTABLE = "extendstable";
    private static final String SERVICEFLOW = "serviceflow";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons go to click, which branches on the control key.
        this.addClickListeners("save", "cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // The param holds the old scheme ID and is present only when the form is opened to create
        // a new version; otherwise no data is copied and only the snapshot is taken.
        if (map.containsKey("newversion")) {
            this.setNewVersionData(map.get("newversion"), map.get("maxVersionNumber"));
            getView().setEnable(false, new String[]{NUMBER, IS_SRC, IS_TAG, ISSCHEMEID, VERSIONNUM, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW});//编码、所属系统、组合系统、上游方案不能改
            // Marks the programmatic copy as unchanged so the framework does not treat the copied
            // values as user edits.
            getModel().setDataChanged(false);
        }
        // The snapshot is taken after the copy, so cancel compares against the copied values and
        // not against empty defaults.
        prepareCheckData();
    }

    /**
     * 在缓存中设置原始数据
     */
    private void prepareCheckData() {
        // Each value is stored as a string, with null as "" and dates as epoch milliseconds,
        // because checkChangeData rebuilds the same strings and compares them with equals.
        getPageCache().put(NAME, getModel().getValue(NAME) == null ? "" : ((OrmLocaleValue) getModel().getValue(NAME)).getLocaleValue());
        getPageCache().put(EFFECTIVEDATE, getModel().getValue(EFFECTIVEDATE) == null ? "" : ((Date) getModel().getValue(EFFECTIVEDATE)).getTime() + "");
        getPageCache().put(EXPIRINGDATE, getModel().getValue(EXPIRINGDATE) == null ? "" : ((Date) getModel().getValue(EXPIRINGDATE)).getTime() + "");
        getPageCache().put(DESCRIPTION, getModel().getValue(DESCRIPTION) == null ? "" : (String) getModel().getValue(DESCRIPTION));
    }

    /**
     * 设置新版本的基础信息
     *
     * @param oldSchemeId      旧方案ID
     * @param maxVersionNumber 旧方案的最大版本号
     */
    private void setNewVersionData(Object oldSchemeId, Object maxVersionNumber) {
        // The old scheme is loaded in full by ID; maxVersionNumber must be a BigDecimal or the
        // cast below fails.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(oldSchemeId, "bcm_isscheme");
        getModel().setValue(MODEL, scheme.get(MODEL));
        getModel().setValue(NUMBER, scheme.getString(NUMBER));
        getModel().setValue(NAME, scheme.get(NAME));
        // The new number is the maximum plus one, e.g. 2 becomes 3, which is then formatted as the
        // label "V3.0".
        getModel().setValue("versionnumber", ((BigDecimal) maxVersionNumber).add(new BigDecimal(1)));
        BigDecimal versionnumber = (BigDecimal) this.getModel().getValue("versionnumber");
        getModel().setValue(VERSIONNUM, String.format("V%.1f", versionnumber.floatValue()));//版本号
        // Reference fields are copied through their "_id" properties, so the new version points at
        // the same source, target, upstream scheme and extend model.
        getModel().setValue(IS_SRC, scheme.getLong(IS_SRC + "_id"));
        getModel().setValue(IS_TAG, scheme.getLong(IS_TAG + "_id"));
        getModel().setValue(ISSCHEMEID, scheme.getLong(ISSCHEMEID + "_id"));
        getModel().setValue(EXTENDSMODEL, scheme.getLong(EXTENDSMODEL + "_id"));
        getModel().setValue(EXTENDSTABLE, scheme.getString(EXTENDSTABLE));
        getModel().setValue(SERVICEFLOW, scheme.getString(SERVICEFLOW + "_id"));
        // The new effective date defaults to the day after the old expiring date, e.g. 31 Jan
        // gives 1 Feb; with no old expiring date it is not set here, and validate will require it.
        if (scheme.getDate(EXPIRINGDATE) != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(scheme.getDate(EXPIRINGDATE));
            c.add(Calendar.DATE, 1);
            getModel().setValue(EFFECTIVEDATE, c.getTime());
        }

        this.setVisiAndData(scheme);
    }

    /**
     * 设置控件显示并且赋值
     *
     * @param scheme 旧方案
     */
    private void setVisiAndData(DynamicObject scheme) {
        // The source system number decides which source-specific controls are visible; isExtendSrc
        // is reused below for the synbase field.
        String issrc = scheme.getDynamicObject(IS_SRC).getString(NUMBER);
        boolean isExtendSrc = IntegrateProductEnum.XExtendProduct.getNumber().equals(issrc);
        if ("JQ".equals(issrc) || "EXCEL".equals(issrc)) {//来源为JQ和EXCEL 只显示附件
            this.getView().setVisible(false, new String[]{ISSCHEMEID, MIDDLELIB, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW});
            QFilter qfType = new QFilter("fBillType", "=", "bcm_isscheme");
            QFilter qfScheme = new QFilter("fInterID", "=", scheme.getLong("id") + "");
            // Attachments are matched by bill type and by the old scheme ID as interID; only the
            // first row's file name is shown.
            DynamicObject[] load = BusinessDataServiceHelper.load("bos_attachment",
                    "fAttachmentName,fAttachmentSize",
                    new QFilter[]{qfType, qfScheme});
            if ((load != null) && (load.length > 0)) {
                this.getModel().setValue(ATTACHMENT, load[0].getString("fAttachmentName"));
            }
        } else if (IntegrateProductEnum.MIDLIBProduct.getNumber().equals(issrc)) {//来源为中间库 只显示中间库
            this.getView().setVisible(true, new String[]{MIDDLELIB, ISSCHEMEID});
            this.getView().setVisible(false, new String[]{ISSRCMODEL, ATTACHMENT, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW});
            this.getModel().setValue(MIDDLELIB, scheme.getDynamicObject(MIDDLELIB));
        } else if (IntegrateProductEnum.NGBGMODELProduct.getNumber().equals(issrc)
                || IntegrateProductEnum.NGCMMODELProduct.getNumber().equals(issrc)
                || IntegrateProductEnum.NGFRMODELProduct.getNumber().equals(issrc)) {//来源为模型 显示模型
            this.getView().setVisible(false, new String[]{ISSCHEMEID, MIDDLELIB, ATTACHMENT, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW});
            this.getModel().setValue(ISSRCMODEL, scheme.getDynamicObject(ISSRCMODEL));
        } else if ("NGACC".equals(issrc)) {//来源为NGACC 不显示中间库
            this.getView().setVisible(false, new String[]{ATTACHMENT, ISSRCMODEL, ISSCHEMEID, MIDDLELIB, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW});
            // The middle library is cleared and the view refreshed so that no stale value stays
            // bound to the hidden field.
            this.getModel().setValue(MIDDLELIB, null);
            this.getView().updateView(MIDDLELIB);
        } else if ("EASACC".equals(issrc)
                || IntegrateProductEnum.EASREPProduct.getNumber().equals(issrc)) {//EAS报表和EAS科目，显示方案
            this.getView().setVisible(false, new String[]{ATTACHMENT, ISSRCMODEL, MIDDLELIB, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW});
            this.getView().setVisible(true, new String[]{ISSCHEMEID});
            this.getModel().setValue(MIDDLELIB, null);
            this.getView().updateView(MIDDLELIB);
        } else {//其他来源只显示中间库
            // For the extend product, the extend model, table and service flow are left visible,
            // and the other source controls are hidden.
            if (isExtendSrc) {
                this.getView().setVisible(false, new String[]{MIDDLELIB, ISSRCMODEL, ATTACHMENT, ISSCHEMEID});
            } else {
                this.getView().setVisible(false, new String[]{ATTACHMENT, ISSRCMODEL, EXTENDSMODEL, EXTENDSTABLE, SERVICEFLOW});
                this.getView().setVisible(true, new String[]{MIDDLELIB, ISSCHEMEID});
                this.getModel().setValue(MIDDLELIB, null);
                this.getView().updateView(MIDDLELIB);
            }
        }

        String isTag = scheme.getDynamicObject(IS_TAG).getString(NUMBER);
        // Synbase is shown and copied only when the target is the NG product and the source is not
        // the extend product.
        if (!IntegrateProductEnum.NGProduct.getNumber().equals(isTag) || isExtendSrc) {
            this.getView().setVisible(false, new String[]{SYNBASE});
        } else {
            this.getView().setVisible(true, new String[]{SYNBASE});
            this.getModel().setValue(SYNBASE, scheme.getString(SYNBASE));
        }

        //区域功能 非和互联时隐藏所属区域
        if (!ConfigServiceHelper.isHwApp()) {
            this.getView().setVisible(false, new String[]{LOCATION});
            this.getModel().setValue(LOCATION, scheme.getString(LOCATION));
        }

        // These copied fields stay display-only whatever source branch ran above.
        this.getView().setEnable(false, new String[]{MIDDLELIB, SYNBASE, ISSRCMODEL, LOCATION, ATTACHMENT});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        IFormView view = this.getView();
        if ("save".equals(c.getKey())) {
            // validate shows its own tip and returns false on any failed check, leaving the form
            // open.
            if (this.validate()) {
                IDataModel model = this.getModel();
                FormShowParameter formShowParameter = view.getFormShowParameter();
                // The old scheme ID comes from the same custom param used when the form opened;
                // the cast requires a Long.
                Long schemeId = (Long) formShowParameter.getCustomParam("newversion");
                try {
                    // newVersion returns the new scheme's ID, which is the target for copying the
                    // old scheme's attachments under the new version number.
                    Long newSchmeId = IntegrationUtil.newVersion(schemeId, model);//新建版本
                    AttachmentHandle.copyFile2New(schemeId, newSchmeId, this.getModel().getValue("versionnumber").toString());
                    view.returnDataToParent(schemeId);//回写方案ID
                } catch (Exception e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("内部错误：%s",
                            "ISSchemeNewVersionPlugin_0", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
                }
                // Reached only when no exception was thrown, so the form closes only after a
                // successful save.
                view.close();
            }
        } else if ("cancel".equals(c.getKey())) {
            this.checkChangeData();
        }
    }


    /**
     * 如果存在数据修改，则给出提示。
     */
    private void checkChangeData() {
        // Rebuilds the four values in the same string form as prepareCheckData so each comparison
        // with the cache is like for like.
        String name = "";
        if (getModel().getValue(NAME) != null && ((OrmLocaleValue) getModel().getValue(NAME)).getLocaleValue() != null) {
            name = ((OrmLocaleValue) getModel().getValue(NAME)).getLocaleValue();
        }
        String effectivedate = getModel().getValue(EFFECTIVEDATE) == null ? "" : ((Date) getModel().getValue(EFFECTIVEDATE)).getTime() + "";
        String expiringdate = getModel().getValue(EXPIRINGDATE) == null ? "" : ((Date) getModel().getValue(EXPIRINGDATE)).getTime() + "";
        String description = getModel().getValue(DESCRIPTION) == null ? "" : (String) getModel().getValue(DESCRIPTION);

        //如果界面跟原始缓存未发生变化，则直接关闭界面，否则需要给用户提示。
        if (name.equals(getPageCache().get(NAME)) && effectivedate.equals(getPageCache().get(EFFECTIVEDATE))//名称、生效日期、失效日期、描述列
                && expiringdate.equals(getPageCache().get(EXPIRINGDATE)) && description.equals(getPageCache().get(DESCRIPTION))) {
            // Closes without a prompt only when all four values match the snapshot.
            getView().close();
        } else {
            // The callback ID "exit_confirm" is the one that confirmCallBack handles.
            getView().showConfirm(ResManager.loadKDString("检测到数据有变化，是否确定退出？",
                    "ISSchemeNewVersionPlugin_7", "fi-bcm-formplugin",
                    new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exit_confirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "exit_confirm":
                // The form closes only on a Yes result; any other answer leaves it open.
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    getView().close();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Checks run in order (effective date, name, date order, then overlap with the previous
     * version), and the first failure shows a tip and returns false.
     */
    private boolean validate() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String name = dataEntity.getString(NAME);
        Date effectivedate = dataEntity.getDate(EFFECTIVEDATE);
        if (effectivedate == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“生效日期”。", "ISSchemeNewVersionPlugin_1",
                    "fi-bcm-formplugin", new Object[]{}));
            return false;
        } else if (StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“名称”。", "ISSchemeNewVersionPlugin_2",
                    "fi-bcm-formplugin", new Object[]{}));
            return false;
        } else if (dataEntity.getDate(EXPIRINGDATE) != null && effectivedate.after(dataEntity.getDate(EXPIRINGDATE))) {
            this.getView().showTipNotification(ResManager.loadKDString("填写的“失效日期”不能早于“生效日期”。", "ISSchemeNewVersionPlugin_3",
                    "fi-bcm-formplugin", new Object[]{}));
            return false;
        } else {
            boolean iscovered = false;
            // The previous version is found by model, number and this version number minus one,
            // e.g. version 3 looks up version 2.
            QFBuilder qf = new QFBuilder(MODEL, "=", dataEntity.getLong("model" + "_id"));
            qf.add(NUMBER, "=", dataEntity.getString(NUMBER));
            qf.add("versionnumber", "=", dataEntity.getBigDecimal("versionnumber").add(new BigDecimal(-1)));
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, effectivedate, expiringdate, versionnumber", qf.toArray());
            Calendar time1 = Calendar.getInstance();
            Calendar time2 = Calendar.getInstance();
            // If the previous version has no expiring date and the new effective date is later,
            // the previous version is saved at once to expire one day before it, e.g. a new start
            // of 1 Mar sets 28 or 29 Feb; this save happens before the new version is created.
            if (scheme.getDate(EXPIRINGDATE) == null) {//当前方案的失效日期为空
                if(dataEntity.getDate(EFFECTIVEDATE).after(scheme.getDate(EFFECTIVEDATE))){
                    Calendar c = Calendar.getInstance();
                    c.setTime(dataEntity.getDate(EFFECTIVEDATE));
                    c.add(Calendar.DATE,-1);
                    scheme.set(EXPIRINGDATE, c.getTime());
                    SaveServiceHelper.save(new DynamicObject[]{scheme});
                }else{
                    iscovered = true;
                }
            } else {
                // With an expiring date set, an overlap means that date is on or after the new
                // effective date, e.g. an expiry of 1 Mar rejects a start of 1 Mar and accepts 2
                // Mar.
                time1.setTime(scheme.getDate(EXPIRINGDATE));
                time2.setTime(dataEntity.getDate(EFFECTIVEDATE));
                iscovered = time1.compareTo(time2) >= 0;
            }
            if (iscovered) {
                // The message is formatted with the previous version's label, e.g. "V2.0".
                this.getView().showTipNotification(String.format(ResManager.loadKDString("填写的“生效日期”不能早于上一版本的“生效日期”或“失效日期”。",
                                "ISSchemeNewVersionPlugin_4",
                                "fi-bcm-formplugin", new Object[]{}),
                        String.format("V%.1f", scheme.getBigDecimal("versionnumber").floatValue())));
                return false;
            }

            return true;
        }

    }
}
