/*
 * Edits the CM005 configuration, which sets which adjustment business types are enabled for the
 * current model. On bind it fills the header from CM005, drops rows for excluded business types,
 * adds a row for every other business type that lacks one, and snapshots each row's enabled flag
 * in the page cache. Save is refused unless every row has a display name and at least one row is
 * enabled. After a successful save, the bcm_configsetting record is stamped and cached, and the
 * rows go with the snapshot to the config log writer. A page-cache "isAdd" flag is set on bind and
 * cleared on the first property change; it decides whether closing checks for unsaved changes.
 */
package kd.fi.bcm.formplugin.config;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @description: 调整单启用业务配置类
 */
public class AdjustBizTypeConfigPlugin extends AbstractBaseFormPlugin {

    /**
     * 预设名称
     */
    private static final String PRESETNAME = "presetname";

    /**
     * 是否启用
     */
    private static final String ISSHOW = "isshow";

    /**
     * 分录
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * 应调应抵列表
     */
    public static final List<String> EICA_LIST = Arrays.asList(BusinessTypeEnum.OFFSETEICA.getName(), BusinessTypeEnum.OFFSETEIT.getName(), BusinessTypeEnum.OFFSETECF.getName(), BusinessTypeEnum.OFFSETEOE.getName(), BusinessTypeEnum.OFFSETEOther.getName());

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnsave");
    }

    /**
     * entrance method
     */
    @Override
    public void afterBindData(EventObject e) {
        // All row setup happens in setBasicInfo. In view status the save button is hidden, so the
        // form offers no save there.
        setBasicInfo();
        if (OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setVisible(false, new String[]{"btnsave"});
        }
    }

    private void setBasicInfo() {
        // Marks the form as freshly loaded. propertyChanged removes this flag, and beforeClosed
        // skips the unsaved-change check while it is still present.
        this.getPageCache().put("isAdd", "true");
        this.getModel().beginInit();
        this.getModel().setValue("number", ConfigEnum.CM005.getNumber());
        this.getModel().setValue("name", ConfigEnum.CM005.getName());
        this.getModel().setValue("description", ConfigEnum.CM005.getDescription());
        this.getModel().setValue("model", this.getModelId());

        // 黑名单set
        Set<String> noContainsPr = Sets.newHashSetWithExpectedSize(8);
        // These three types are excluded for every model.
        noContainsPr.add(BusinessTypeEnum.RPTADJUSTSELFLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.ADJUSTCROSSLEVEL.getName());
        noContainsPr.add(BusinessTypeEnum.PADJ.getName());
        // Whether the EJE process member is a leaf picks the other exclusions. A leaf EJE hides
        // the five offset types listed in EICA_LIST; an EJE with children hides ADJUSTOFFSETLEVEL
        // instead. The two groups are therefore never offered together.
        IDNumberTreeNode eje = MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModelId()), "EJE");
        if (eje.isLeaf()) {
            noContainsPr.add(BusinessTypeEnum.OFFSETEICA.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEIT.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOE.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETECF.getName());
            noContainsPr.add(BusinessTypeEnum.OFFSETEOther.getName());
        } else {
            noContainsPr.add(BusinessTypeEnum.ADJUSTOFFSETLEVEL.getName());
        }

        DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
        // 已存在业务类型
        Set<String> existBussSet = Sets.newHashSetWithExpectedSize(4);
        // Saved rows of excluded types are removed, and the types of the kept rows are collected
        // so they are not added again. For example, a saved PADJ row is dropped, while a saved
        // EADJ row is kept and noted.
        entry.removeIf(dy -> {
            if (noContainsPr.contains(dy.getString("businesstypevalue"))) {
                return true;
            }
            existBussSet.add(dy.getString("businesstypevalue"));
            return false;
        });

        // Every business type that is neither excluded nor already saved gets a new row, with
        // preset and display names both starting as the enum text. isshow is not set here, so
        // these rows take the field's default.
        for (BusinessTypeEnum bustype : BusinessTypeEnum.values()) {
            if (noContainsPr.contains(bustype.getName())) {
                continue;
            }
            if (!existBussSet.contains(bustype.getName())) {
                int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue("presetname", bustype.getText(), index);
                this.getModel().setValue("showname", bustype.getText(), index);
                this.getModel().setValue("entrydescription", bustype.getDescription(), index);
                this.getModel().setValue("businesstypevalue", bustype.getName(), index);
            }
        }

        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY);
        this.getModel().clearNoDataRow();

        // Each row's enabled flag is stored under presetname plus pageId, so pages open at the
        // same time do not share keys. The snapshot lives until beforeClosed removes it.
        if (entry != null && entry.size() > 0) {
            String pageId = this.getView().getPageId();
            IPageCache pageCache = this.getPageCache();
            for (DynamicObject row : entry) {
                pageCache.put(row.getString(PRESETNAME) + pageId, row.getString(ISSHOW));
            }
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // While isAdd remains, no property has changed since binding, so the data-change check on
        // close is turned off.
        if (this.getPageCache().get("isAdd") != null) {
            e.setCheckDataChange(false);
        }

        // Removes this page's snapshot keys from the page cache on close; rows with no stored
        // value are skipped.
        DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (entry != null && entry.size() > 0) {
            IPageCache pageCache = this.getPageCache();
            String pageId = this.getView().getPageId();
            for (DynamicObject row : entry) {
                String originStatus = pageCache.get(row.getString(PRESETNAME) + pageId);
                if (StringUtils.isNotEmpty(originStatus)) {
                    pageCache.remove(row.getString(PRESETNAME) + pageId);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof Save) {
            // 校验已启用
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Every row is scanned. A blank showname throws at once, even after an enabled row has
            // been seen; the at-least-one-enabled check runs only if no row is blank.
            boolean hasShow = false;
            for (DynamicObject dy : entryEntity) {
                if (dy.getBoolean("isshow")) {
                    hasShow = true;
                }
                if (StringUtils.isBlank(dy.getString("showname"))) {
                    throw new KDBizException(ResManager.loadKDString("显示名称不能为空。", "AdjustBizTypeConfigPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
            }
            if (!hasShow) {
                throw new KDBizException(ResManager.loadKDString("请至少选中一项。", "AdjustBizTypeConfigPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The CM005 record for this model is reloaded, given the current user and time, saved, and
        // its config value is cached.
        if ("save".equals(key) && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
            qfBuilder.add("number", "=", "CM005");
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_configsetting", "config,modifier,modifytime", qfBuilder.toArray());
            dy.set("modifier", RequestContext.getOrCreate().getUserId());
            dy.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dy});
            ConfigServiceHelper.cacheIt(this.getModelId(), "CM005", dy.get("config"));

            // 处理日志
            DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            IPageCache pageCache = this.getPageCache();
            IFormView view = this.getView();
            long modelId = this.getModelId();
            // The rows go to the log writer together with the page cache that still holds the
            // enabled-flag snapshot taken on bind.
            OperationLogUtil.writeConfigLog(entry, pageCache, view, modelId, false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any edit clears isAdd, so from then on closing runs the normal unsaved-change check.
        if (this.getPageCache().get("isAdd") != null) {
            this.getPageCache().remove("isAdd");
        }
        // EADJ类型应一直开启
        if ("isshow".equals(e.getProperty().getName())) {
            // Every entry of the change set is examined. An EADJ row is switched back on
            // whenever its isshow is edited.
            for (int i = 0; i < e.getChangeSet().length; i++) {
                int row = e.getChangeSet()[i].getRowIndex();
                if (BusinessTypeEnum.EADJ.getName().equals(this.getModel().getValue("businesstypevalue", row))) {
                    this.getModel().setValue("isshow", true, row);
                }
            }
        }
    }

}
