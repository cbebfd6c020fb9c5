/*
 * Shows adjustment bills as one list row per detail line, taking the context that the opening form
 * or report passes in its show parameters. A "display_flag" value in the page cache, set from the
 * "key" parameter or from the two detail toolbar buttons, decides whether linked offset lines are
 * included. beforePackageData loads the lines of the bills on each page from bcm_rptadjustdata and
 * clones the bill row once per line. It then copies the line's amounts and dimension members into
 * "adjustdata.*" fields, and blanks the amounts where the user lacks permission. Bills with no
 * matching lines drop out of the page.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 调整分录明细式列表
 */
public class RptAdjustDetailListPlugin extends RptAdjustdListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        // Registered in initialize, so the column listener is in place before the list builds its
        // columns.
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        if(billList != null) {
            // The list shows bills of form bcm_rptadjust_dt instead of the parent's form.
            billList.setBillFormId("bcm_rptadjust_dt");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        String key = (String) map.get("key");
        setDisplay_Flag(key);
        // 从报表穿透过来时，将穿透的orgId封装进参数
        long orgId = map.get("orgId") instanceof Integer ? 0L : (Long) map.get("orgId");
        // An org passed in from a report drill-through is cached and also stored as
        // "selectedOrgid", which is read back a few lines below.
        if(orgId != 0L) {
            getPageCache().put("selectedNodeId", String.valueOf(orgId));
            getView().getFormShowParameter().setCustomParam("selectedOrgid", String.valueOf(orgId));
        }
        // The model id has no Integer fallback; it must arrive as a Long.
        long modelId = (Long) map.get("KEY_MODEL_ID");
        long cslschemeId = map.get("cslscheme") instanceof Integer ? 0L : (long) map.get("cslscheme");

        long scenarioId = map.get("scenario") instanceof Integer ? 0L : (long) map.get("scenario");
        long yearId = map.get("year") instanceof Integer ? 0L : (long) map.get("year");
        long periodId = map.get("period") instanceof Integer ? 0L : (long) map.get("period");

        getModel().setValue("model", modelId);
        getModel().setValue("cslscheme", cslschemeId);
        getModel().setValue("scenario", scenarioId);
        getModel().setValue("year", yearId);
        getModel().setValue("period", periodId);
        // The model fields are set first so that the user-selection refresh and the scheme
        // initialisation below work on the passed-in context.
        setIsInitF7BySelected(false);
        refreshBillByUserSelect(dimKeys, false);
        initCslschemeValue(String.valueOf(getModelId()), false);

        String selectedOrgid = (String) getFormCustomParam("selectedOrgid");

        // When an org is selected, the scheme is replaced by the one on that org's entity member
        // tree node, and the org is saved as the user's entity selection for this model.
        if (!StringUtil.isEmptyString(selectedOrgid)) {
            //获取当前方案
            getPageCache().put("selectedNodeId", selectedOrgid);
            getModel().setValue("cslscheme", QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(selectedOrgid))}).get("cslscheme"));
            UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectedOrgid);
        }

        // The parent's setup runs only after the model, scheme and org have been filled in.
        super.afterCreateNewData(e);
        try {
            // Any failure while setting column visibility is swallowed, so the form still opens
            // and the display mode below is still applied.
            getView().setVisible(true, "dseq", "sumary", "org", "account", "changetype", "mycompany", "icorg", "debit", "credit", "extendfrom");
            getView().setVisible(false, "allshareorg");
            // This overrides the "mycompany" column made visible just above; it stays visible only
            // when the model has that dimension.
            getView().setVisible(DimensionServiceHelper.existsMyCompanyDim(getModelId()), "mycompany");
            getView().setVisible(DimensionServiceHelper.existsMGMultiGAAPDim(getModelId()), "multigaap");
            getView().updateView("billlistap");
        } catch (Exception ignore) {
        }
        // Applies the opening key as if its button had been clicked, which also refreshes the list
        // and sets the display name.
        itemclickEvent(key);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the two detail buttons are handled here; every other toolbar item goes to the
        // parent.
        if (!"btn_detailed".equals(itemKey) && !"btn_detail_link".equals(itemKey)) {
            super.itemClick(evt);
        } else {
            itemclickEvent(itemKey);
        }
    }

    /**
     * Sets the display flag before refreshing, because beforePackageData reads the flag while the
     * list reloads. Keys other than the two detail buttons are ignored.
     */
    public void itemclickEvent(String itemKey) {
        switch (itemKey) {
            case "btn_detailed":
                getPageCache().put("display_flag", "detail");
                refreshBillList();
                this.setDataHandleName(ResManager.loadKDString("明细式", "RptAdjustDetailListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                break;
            case "btn_detail_link":
                getPageCache().put("display_flag", "detail_link");
                refreshBillList();
                this.setDataHandleName(ResManager.loadKDString("明细式（含联动）", "RptAdjustDetailListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                break;
            default:
        }
    }

    /**
     * Sets only the flag, with no refresh. The key must not be null, because a switch on a null
     * String throws.
     */
    public void setDisplay_Flag(String key) {
        switch (key) {
            case "btn_detailed":
                getPageCache().put("display_flag", "detail");
                break;
            case "btn_detail_link":
                getPageCache().put("display_flag", "detail_link");
                break;
            default:
        }
    }


    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        //被拆分后的调整单投影相关
        if (e.getPageData().size() > 0 && e.getPageData().get(0).getDataEntityType().getProperties().containsKey("adjustdata.id")) {
            Set<Long> adjustIds = e.getPageData().stream().map(pageDatum -> pageDatum.getLong("id")).collect(Collectors.toSet());
            QFBuilder adjustDataQF = new QFBuilder("model", "=", getModelId());
            adjustDataQF.add("adjust", "in", adjustIds);
            // Only lines in the default currency are loaded, so a bill held in several currencies
            // still gives one row per line.
            adjustDataQF.and(new QFilter("isdefaultcurrency", "=", "1"));
            //明细式连路后把内部交易、归并数据的抵消分录加到界面进行显示
            if (!"detail_link".equals(getPageCache().get("display_flag"))) {
                adjustDataQF.add("entrysource", "not in", new String[]{"2", "4", "6"});
            }

            //查询调整单明细表数据列表
            String queryFields = String.join(",", EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getAllFields().keySet());
            EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperties();
            // Lines are sorted by showseq, groupnum, dseq and then currency number, and groupingBy
            // keeps that order inside each bill's list. As a result, each bill's rows appear in
            // line order.
            Map<Long, List<DynamicObject>> data = Arrays.stream(BusinessDataServiceHelper.load("bcm_rptadjustdata", queryFields, adjustDataQF.toArray(), "showseq,groupnum,dseq,currency.number asc")) //showseq组内顺序，dseq组间顺序
                    .collect(Collectors.groupingBy(a -> a.getLong("adjust.id")));

            //按明细行克隆单据，没有明细的单据不显示
            DynamicObjectCollection doccopy = new DynamicObjectCollection();
            SchemeContext sctx = new SchemeContext(getModelId());
            // 维度成员权限判断
            for (DynamicObject adjustBill : e.getPageData()) {
                List<DynamicObject> adjustDatas = data.get(adjustBill.getLong("id"));
                // A bill without lines produces no rows. For example, a page of three bills with
                // 2, 0 and 4 lines becomes six rows.
                if (adjustDatas == null || adjustDatas.isEmpty()) {
                    continue;
                }
                for (DynamicObject adjustData : adjustDatas) {
                    // A line counts as permitted only if the user has access to its member in
                    // every dimension of the model's scheme. Entity is exempt for related-party
                    // processes.
                    boolean hasPerm = sctx.getDimensions().stream().allMatch(dim -> {
                        //关联业务抵消数据没有Entity维度权限校验
                        if (OrgRelaProcessMembPool.isRelaProcess(adjustData.getString("process.number"))
                                && "Entity".equalsIgnoreCase(dim.getNumber())) {
                            return true;
                        }
                        return !PermissionServiceImpl.getInstance(getModelId()).hasNoPerm(dim.getId(), DynUtils.getBaseId(adjustData, dim.getFieldmapped()));
                    });
                    // One copy of the bill row is made per detail line; the line's values are then
                    // written onto that copy.
                    DynamicObject objectcopy = (DynamicObject) OrmUtils.clone(adjustBill, false, false);
                    //克隆内容为界面上所有调整单据字段，以及调整单明细表的所需字段
                    DataEntityPropertyCollection properities = objectcopy.getDynamicObjectType().getProperties();
                    //添加一个“顺序”号（便于转换后的用户区分）
                    if (properities.containsKey("adjustdata.dseq")) {
                        objectcopy.set("adjustdata.dseq", adjustData.get("dseq"));
                    }
                    //无权限或金额为0时不显示金额
                    if (isContainField("adjustdata.debit")) {
                        // The debit is shown only when permitted and non-zero; a debit of 0, or
                        // any debit without permission, is set to null and shows blank. Credit
                        // below follows the same rule.
                        if (hasPerm && BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("debit")) != 0) {
                            objectcopy.set("adjustdata.debit", adjustData.getBigDecimal("debit"));
                        } else {
                            objectcopy.set("adjustdata.debit", null);
                        }
                    }
                    if (isContainField("adjustdata.credit")) {
                        if (hasPerm && BigDecimal.ZERO.compareTo(adjustData.getBigDecimal("credit")) != 0) {
                            objectcopy.set("adjustdata.credit", adjustData.getBigDecimal("credit"));
                        } else {
                            objectcopy.set("adjustdata.credit", null);
                        }
                    }
                    if (isContainField("adjustdata.sumary")) {
                        // The line's "description" is shown in the list's "sumary" column.
                        objectcopy.set("adjustdata.sumary", adjustData.get("description"));
                    }
                    // 关联方字段只对关联业务抵消数据赋值
                    if (isContainField("adjustdata.merge") && OrgRelaProcessMembPool.isRelaProcess(adjustData.getString("process.number"))) {
                        if (adjustData.get("merge.name") == null) {
                            objectcopy.set("adjustdata.merge", superDimShowValue(adjustData.get("adjust.entity")));
                        } else {
                            objectcopy.set("adjustdata.merge", superDimShowValue(adjustData.get("merge")));
                        }
                    }
                    if (isContainField("adjustdata.org")) {
                        objectcopy.set("adjustdata.org", superDimShowValue(adjustData.get("entity")));
                    }
                    if (isContainField("adjustdata.account")) {
                        objectcopy.set("adjustdata.account", superDimShowValue(adjustData.get("account")));
                    }
                    if (isContainField("adjustdata.entryaudittrail")) {
                        objectcopy.set("adjustdata.entryaudittrail", superDimShowValue(adjustData.get("audittrail")));
                    }
                    if (isContainField("adjustdata.entrydatasort")) {
                        objectcopy.set("adjustdata.entrydatasort", superDimShowValue(adjustData.get("datasort")));
                    }
                    if (isContainField("adjustdata.entrycurrency")) {
                        objectcopy.set("adjustdata.entrycurrency", superDimShowValue(adjustData.get("currency")));
                    }
                    // The change type is filled only when the model has a change type dimension.
                    if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId())) && isContainField("adjustdata.changetype")) {
                        objectcopy.set("adjustdata.changetype", superDimShowValue(adjustData.get("changetype")));
                    }
                    if (isContainField("adjustdata.mycompany")) {
                        objectcopy.set("adjustdata.mycompany", superDimShowValue(adjustData.get("mycompany")));
                    }
                    if (isContainField("adjustdata.dim1")) {
                        objectcopy.set("adjustdata.dim1", superDimShowValue(adjustData.get("dim1")));
                    }
                    if (isContainField("adjustdata.dim2")) {
                        objectcopy.set("adjustdata.dim2", superDimShowValue(adjustData.get("dim2")));
                    }
                    if (isContainField("adjustdata.dim3")) {
                        objectcopy.set("adjustdata.dim3", superDimShowValue(adjustData.get("dim3")));
                    }
                    if (isContainField("adjustdata.dim4")) {
                        objectcopy.set("adjustdata.dim4", superDimShowValue(adjustData.get("dim4")));
                    }
                    if (isContainField("adjustdata.dim5")) {
                        objectcopy.set("adjustdata.dim5", superDimShowValue(adjustData.get("dim5")));
                    }
                    if (isContainField("adjustdata.dim6")) {
                        objectcopy.set("adjustdata.dim6", superDimShowValue(adjustData.get("dim6")));
                    }
                    if (isContainField("adjustdata.icorg")) {
                        // The "icorg" column is filled from the line's "internalcompany" member.
                        objectcopy.set("adjustdata.icorg", superDimShowValue(adjustData.get("internalcompany")));
                    }
                    if (isContainField("adjustdata.multigaap")) {
                        objectcopy.set("adjustdata.multigaap", superDimShowValue(adjustData.get("multigaap")));
                    }
                    doccopy.add(objectcopy);
                }
            }
            //把数据集换为扩展后的数据集
            e.getPageData().clear();
            e.getPageData().addAll(doccopy);
        }
    }

    /**
     * Formats a member as "number | name", and returns null for anything that is not a
     * DynamicObject, including a null member, which leaves the cell empty.
     */
    private String superDimShowValue(Object dimMem) {
        if (dimMem instanceof DynamicObject) {
            DynamicObject dim = (DynamicObject) dimMem;
            return String.format("%s | %s", dim.getString("number"), dim.getString("name"));
        }
        return null;
    }

}
