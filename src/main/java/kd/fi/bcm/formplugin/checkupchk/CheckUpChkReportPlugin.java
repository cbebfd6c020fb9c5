/*
 * Drives the list page for check (勾稽) reports stored in bcm_chkreport, with its toolbar and
 * dialogs. The list query is rebuilt from the page's scenario, year, period, process and
 * consolidation-scheme fields, the selected template node and any merge-control launch parameters.
 * packageData then rewrites cell text according to the page-cache "showType" value (name, number
 * or mix), using per-thread caches. Toolbar actions run checks on a thread pool, force-pass or
 * recover reports inside a transaction followed by a status sync, export the selection, and open
 * batch-note and note dialogs. Force pass needs a fixed order: bar_pass stores the chosen ids
 * under FORCE_PASS_IDS and opens the note dialog, then closedCallBack reads those ids back, calls
 * pass and removes the key.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.chkcheck.model.ChkStatusBuilder;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckReportListHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.chkcheck.util.DimMemberQueryUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.export.strategy.ChkCheckReportExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.checkupchk.util.ChkReportJump2CellUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 勾稽校验报告
 */
public class CheckUpChkReportPlugin extends AbstractChkListPlugin implements CreateListColumnsListener {

    /**
     * Key of the multi-select process field. It is used both for getModel().getValue(process) and
     * for matching the F7 control in beforeF7Select, so renaming the field means changing this
     * value.
     */
    private static final String process = "process";
    /**
     * Only these three dimensions are registered in initialize as leaf-only single-member F7s.
     * getDimKeys adds process on top of them for the refresh checks.
     */
    protected static final List<String> dimKeys = Arrays.asList("scenario", "year", "period");
    /**
     * Page-cache key that setBtnEnableStatus writes as "true" or "false". hyperLink passes it on
     * to the note editor, so it is absent when the last selection had a submitted flow or lacked
     * dimensions.
     */
    private static final String IS_CONTAIN_READONLY_ORG =  "isContainReadOnlyOrg";
    /**
     * Page-cache key that carries the serialized ids of unpassed reports from the bar_pass click
     * to the bcm_chkforcepassnote close callback.
     */
    private static final String FORCE_PASS_IDS =  "forcePassIds";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckUpChkReportPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // The set-filter listener appends getQFilter() ANDed with an enabled-formula condition
        // every time the list loads. Rows whose formula is disabled therefore never appear, and
        // each reload re-evaluates the page filter.
        BillList billList = this.getView().getControl("billlistap");
        //设置列表过滤条件
        billList.addSetFilterListener(setFilterEvent -> setFilterEvent.getQFilters().add(getQFilter().and(new QFilter("chkformula.status", QCP.equals, CHKFormulaStatusEnum.enable.getIndex()))));
        //初始化列表
        billList.addCreateListColumnsListener(this);
        //注册packdata事件
        billList.addPackageDataListener(this::packageData);
        //初始化列表点击超链接事件
        billList.addListHyperLinkClickListener(this::hyperLinkClick);
        billList.addHyperClickListener(this::hyperLink);
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        // Maps scenario, year and period to SingleF7TypeEnum.LEAF so that initSingleMemberF7 only
        // offers leaf members for these three fields.
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.getContext();
        // Binds the filter container to bcm_chkreport so that its common and fast filters are
        // built against the report entity's fields.
        fc.setBillFormId("bcm_chkreport");
    }


    /**
     * Reads the formula texts and fixed-dimension texts of one formula setting. The result is
     * cached for the current thread under the key chkid + "bcm_chkformulasetting"; for example,
     * formula 42 uses "42bcm_chkformulasetting". packageData calls this for every formatted cell,
     * so many rows of the same formula cost one query.
     */
    private DynamicObject queryChkSetting(long chkid) {
        if (ThreadCache.exists(chkid + "bcm_chkformulasetting")) {
            return (DynamicObject) ThreadCache.get(chkid + "bcm_chkformulasetting");
        }
        // Three variants are read for each text: chineseformula/fixdimtxt for name mode,
        // vformula/vfixdimtxt for number mode, and mformula/mfixdimtxt for mix mode.
        String selectFields = "vformula,chineseformula,mformula,fixdimtxt,vfixdimtxt,mfixdimtxt";
        QFilter qFilters = new QFilter("id", QCP.equals, chkid);
        DynamicObject chksetting = QueryServiceHelper.queryOne("bcm_chkformulasetting", selectFields, qFilters.toArray());
        ThreadCache.put(chkid + "bcm_chkformulasetting", chksetting);
        return chksetting;
    }

    @Override
    public boolean isSingleF7() {
        return true;
    }

    /**
     * 列表超链接点击事件
     *
     * @param evt
     */
    @SDKMark
    public void hyperLink(HyperLinkClickEvent evt) {
        // Stays empty when the clicked field is none of the four handled ones, and in that case
        // nothing is logged at the end.
        String opDescriotion = "";
        // In CM mode a consolidation scheme must be chosen before any link works, because the note
        // dialog and the filter both depend on it.
        if (getModel().getValue("cslscheme") == null && isCM()) {
            throw new KDBizException(ResManager.loadKDString("请选择组织视图", "CheckUpChkReportPlugin_41", "fi-bcm-formplugin"));
        }
        if ("note".equals(evt.getFieldName())) {
            //批注类的列弹出选择框
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chknoteedit");
            // Sends the clicked row id, the scheme id (0 when none), the serialized current list
            // filter, the read-only flag and the model id to the note editor. The
            // "bcm_chknoteedit" callback makes closedCallBack refresh the list when the dialog
            // closes.
            BillList sourceList = (BillList) evt.getSource();
            formShowParameter.setCustomParam("id", sourceList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            formShowParameter.setCustomParam("cslschemeId", getCslschemeId());
            QFilter filter = this.getQFilter();
            formShowParameter.setCustomParam("filter", ObjectSerialUtil.toByteSerialized(new QFilter[]{filter}));
            formShowParameter.setCustomParam(IS_CONTAIN_READONLY_ORG, getView().getPageCache().get(IS_CONTAIN_READONLY_ORG));
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            CloseCallBack cb = new CloseCallBack(this, "bcm_chknoteedit");
            formShowParameter.setCloseCallBack(cb);
            this.getView().showForm(formShowParameter);
            opDescriotion = ResManager.loadKDString("查看批注成功", "CheckUpChkReportPlugin_1", "fi-bcm-formplugin");
        } else if ("chkformula_number".equals(evt.getFieldName())) {
            //跳转到批注编辑界面
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Opens a different form with no close callback, so closing it does not refresh the
            // list.
            formShowParameter.setFormId("bcm_chknoteedit_inh");
            BillList sourceList = (BillList) evt.getSource();
            formShowParameter.setCustomParam("id", sourceList.getCurrentSelectedRowInfo().getPrimaryKeyValue());
            QFilter filter = getQFilter();
            formShowParameter.setCustomParam("filter", ObjectSerialUtil.toByteSerialized(new QFilter[]{filter}));
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            getView().showForm(formShowParameter);
            opDescriotion = ResManager.loadKDString("查看成功", "CheckUpChkReportPlugin_2", "fi-bcm-formplugin");
        } else if ("rightresult".equals(evt.getFieldName())) {
            //右等式结果
            opDescriotion = ResManager.loadKDString("查看左等式结果成功", "CheckUpChkReportPlugin_3", "fi-bcm-formplugin");
        } else if ("leftresult".equals(evt.getFieldName())) {
            // 左等式结果
            opDescriotion = ResManager.loadKDString("查看右等式结果成功", "CheckUpChkReportPlugin_4", "fi-bcm-formplugin");
        }
        // Writes one log entry per selected row in the form "number name,description".
        // getlogMessageMap follows the current selection, so with nothing selected no entry is
        // written.
        if (StringUtils.isNotEmpty(opDescriotion)) {
            Map<String, List<String>> map = this.getlogMessageMap();
            String finalOpDescriotion = opDescriotion;
            map.forEach((key, value) -> {
                String number = value.get(0);
                String name = value.get(1);
                writeLog(ResManager.loadKDString("查看", "CheckUpChkReportPlugin_5", "fi-bcm-formplugin"), String.format("%s %s,%s", number, name, finalOpDescriotion));
            });
        }
    }

    /**
     * Returns 0 when no scheme is chosen. Callers pass this value on as a plain id without
     * checking it.
     */
    private long getCslschemeId() {
        return getModel().getValue("cslscheme") == null ? 0L : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs e) {
        // Column construction is left entirely to ChkCheckReportListHelper. This class only
        // registers itself as the listener.
        ChkCheckReportListHelper.createListColumns(e);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // The helper formats the row first. The blocks below then overwrite specific columns, so
        // their values win for mapdim, formula, process, org, parent org and template.
        ChkCheckReportListHelper.packageData(e);
        // 组织中文名字
        Map<String, String> number2realName = ThreadCache.get("bcm_chkreportorgrealnames", () -> (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("orgrealnames")));
        // Only column-level events are reformatted. number2realName is read lazily from the
        // page-cache bytes under "orgrealnames", once per thread, and maps org member numbers to
        // display names.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            long chkid = e.getRowData().getLong("chkformula.id");
            // The fixed-dimension text follows showType. For any other value, including a missing
            // one, the helper's value is left as it is.
            if ("mapdim".equals(key)) {
                DynamicObject chksetting = queryChkSetting(chkid);
                String showType = getPageCache().get("showType");
                if ("name".equals(showType)) {
                    e.setFormatValue(chksetting.getString("fixdimtxt"));
                } else if ("number".equals(showType)) {
                    e.setFormatValue(chksetting.getString("vfixdimtxt"));
                } else if ("mix".equals(showType)) {
                    e.setFormatValue(chksetting.getString("mfixdimtxt"));
                }
            }

            // Both the joined key and the plain key are handled, so the column shows the same
            // formula text whichever key it was bound with.
            if ("chkformula.chineseformula".equals(key) || "chineseformula".equals(key)) {
                DynamicObject chksetting = queryChkSetting(chkid);
                String showType = getPageCache().get("showType");
                if ("name".equals(showType)) {
                    e.setFormatValue(chksetting.getString("chineseformula"));
                } else if ("number".equals(showType)) {
                    e.setFormatValue(chksetting.getString("vformula"));
                } else if ("mix".equals(showType)) {
                    e.setFormatValue(chksetting.getString("mformula"));
                }
            }
            //流程
            if ("process.name".equals(key)) {
                long processId = e.getRowData().getLong("process.id");
                // A process id of 0 means the row has no process, and the helper's value stays. A
                // lookup miss returns the NotFoundTreeNode sentinel, compared by identity.
                if (processId != 0L) {
                    IDNumberTreeNode node = MemberReader.findProcessMemberById(getCurModelNumber(), processId);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        String showType = getPageCache().get("showType");
                        if ("name".equals(showType)) {
                            e.setFormatValue(node.getName());
                        } else if ("number".equals(showType)) {
                            e.setFormatValue(node.getNumber());
                        } else if ("mix".equals(showType)) {
                            // Mix mode joins name and number with a dash; a member named "A" with
                            // number "B" shows "A-B".
                            e.setFormatValue(node.getName() + "-" + node.getNumber());
                        }
                    }
                }
            }
            //组织
            if ("org.name".equals(key) || "orgparent.name".equals(key)) {
                // Derives the id property from the column key: "org.name" becomes "org.id" and
                // "orgparent.name" becomes "orgparent.id".
                String property = key.replace("name", "id");
                long orgId = e.getRowData().getLong(property);
                if (orgId != 0L) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(getCurModelNumber(), orgId);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        String showType = getPageCache().get("showType");
                        if ("name".equals(showType)) {
                            // Name mode shows the name looked up by member number in
                            // number2realName, not node.getName(). A number missing from that map
                            // shows null, and mix mode shows "null-number".
                            e.setFormatValue(number2realName.get(node.getNumber()));
                        } else if ("number".equals(showType)) {
                            e.setFormatValue(node.getNumber());
                        } else if ("mix".equals(showType)) {
                            e.setFormatValue(number2realName.get(node.getNumber()) + "-" + node.getNumber());
                        }
                    }
                }
            }
            //模版
            if ("template.name".equals(key)) {
                // The template column lists the latest usable templates of the row's formula for
                // the row's org, joined with commas in the current show mode.
                List<DynamicObject> lastTemplates = formatTemplateValue(e.getRowData().getLong("org.id"), (DynamicObject) e.getRowData().get("chkformula"));
                List<String> template = this.getTemplateByShowType(lastTemplates, getPageCache().get("showType"));
                e.setFormatValue(String.join(",", template));
            }
        }
    }

    /**
     * An empty showType returns an empty list, and so does an unknown one. distinct() keeps the
     * first occurrence: two templates both named "T" with numbers "1" and "2" give ["T"] in name
     * mode and ["1","2"] in number mode.
     */
    private List<String> getTemplateByShowType(List<DynamicObject> lastTemplates, String showType) {
        List<String> template = new ArrayList<>();
        if (StringUtils.isEmpty(showType)) {
            return template;
        }

        switch (showType) {
            case "name":
                //中文名称模式
                template = lastTemplates.stream().map(dy -> dy.getString("name")).distinct().collect(Collectors.toList());
                break;
            case "number":
                //编码模式
                template = lastTemplates.stream().map(dy -> dy.getString("number")).distinct().collect(Collectors.toList());
                break;
            case "mix":
                //编码-名称模式
                template = lastTemplates.stream().map(dy -> dy.getString("name") + "-" + dy.getString("number")).distinct().collect(Collectors.toList());
                break;
            default:
                break;
        }
        return template;
    }

    /**
     * 格式化模板
     *
     * @param orgId
     * @param chkDy
     * @return
     */
    private List<DynamicObject> formatTemplateValue(long orgId, DynamicObject chkDy) {
        // Without a selected org node in the left tree nothing can be scoped, so the result is
        // empty.
        String originalOrgId = this.getPageCache().get("entityselectedNodeId");
        if (StringUtils.isEmpty(originalOrgId)) {
            return new ArrayList<>();
        }
        //取出当前勾稽公式的模板id
        List<Long> templateIds = chkDy.getDynamicObjectCollection("multitemplate").stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
        // A formula that has no multitemplate entries has no template to show.
        if (CollectionUtils.isEmpty(templateIds)) {
            return new ArrayList<>();
        }
        long chkid = chkDy.getLong("id");
        // The cache key is built as orgId + "_" + chkid + "bcm_status", so each org and formula
        // pair has its own entry.
        if (!ThreadCache.exists(orgId + "_" + chkid + "bcm_status")) {
            //兼容模板查询
            long selectOrgId = LongUtil.toLong(originalOrgId);
            IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(this.getModelId(), selectOrgId);
            String orgSelectedLevel = (String) getModel().getValue("combofield");
            Set<Long> orgIds = new HashSet<>();
            // Uses the base tree node id, so a shared member selected in the tree is looked up by
            // its base member.
            orgIds.add(entityNode.getBaseTreeNode().getId());
            // The root "Entity" node pulls in every subordinate under the current scheme; this
            // reads cslscheme without a null check. Otherwise combofield decides: "alllevel" adds
            // all descendants, "directlevel" adds direct children, and any other value keeps only
            // the selected org.
            if ("Entity".equals(entityNode.getNumber())) {
                Map<Long, List<DynamicObject>> allsubordinateOrgs = getEntityAllsubordinateOrgs(this.getModelId(), entityNode.getLongNumber(), ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
                // Each collected org contributes its copyfrom id when that is non-zero, so shared
                // copies are resolved to the member they were copied from.
                allsubordinateOrgs.forEach((k, v) -> v.forEach(dy -> orgIds.add(dy.getLong("copyfrom.id") != 0L ? dy.getLong("copyfrom.id") : dy.getLong("id"))));
            } else if ("alllevel".equals(orgSelectedLevel)) {
                Map<Long, List<DynamicObject>> allsubordinateOrgs = getAllsubordinateOrgs(this.getModelId(), entityNode.getLongNumber());
                allsubordinateOrgs.forEach((k, v) -> v.forEach(dy -> orgIds.add(dy.getLong("copyfrom.id") != 0L ? dy.getLong("copyfrom.id") : dy.getLong("id"))));
            } else if ("directlevel".equals(orgSelectedLevel)) {
                DynamicObjectCollection directLevelOrgs = getDirectLevelOrgs(selectOrgId);
                directLevelOrgs.forEach(dy -> orgIds.add(dy.getLong("copyfrom.id") != 0L ? dy.getLong("copyfrom.id") : dy.getLong("id")));
            }
            // bcm_status rows are limited to the current model, year, period and scenario, the
            // collected orgs, and the formula's templates.
            QFilter qFilter = getBcmStatusFilter(orgIds);
            qFilter.and(new QFilter("tmp", QCP.in, templateIds));
            DynamicObjectCollection orgStatus = QueryServiceHelper.query("bcm_status", "org.id,tmp.name,tmp.number", qFilter.toArray());
            //组织对应的模板集合
            Map<Long, Set<String>> map = new HashMap<>();
            Set<String> templateNumbers = new HashSet<>();
            // Groups template numbers by the org of each status row and gathers the distinct
            // numbers for the template query below.
            orgStatus.forEach(dy -> {
                map.putIfAbsent(dy.getLong("org.id"), new HashSet<>());
                map.get(dy.getLong("org.id")).add(dy.getString("tmp.number"));
                templateNumbers.add(dy.getString("tmp.number"));
            });
            //模板编码对应的模板
            QFilter filter1 = new QFilter("model", QCP.equals, getModelId()).and(new QFilter("number", QCP.in, templateNumbers)).and(new QFilter("templatetype", QCP.in, Arrays.asList(String.valueOf(TemplateTypeEnum.FIX.getType()), String.valueOf(TemplateTypeEnum.DYNA.getType()))));
            // Template rows are limited to this model, the collected numbers and the fixed or
            // dynamic template types. Two queries follow: one for enabled rows and one for version
            // 1 rows.
            QFilter statusFilter = new QFilter("status", QCP.equals, "1");
            QFilter firstVersionFilter = new QFilter("versionnumber", QCP.equals, 1);
            // Enabled versions come back in descending version order, so putIfAbsent keeps the
            // highest enabled version of each group.
            DynamicObjectCollection enableVersionTmps = QueryServiceHelper.query("bcm_templateentity", "number,name,group,versionnumber", new QFilter[]{filter1, statusFilter}, "versionnumber desc");
            DynamicObjectCollection firstVersionTmps = QueryServiceHelper.query("bcm_templateentity", "number,name,group,versionnumber", new QFilter[]{filter1, firstVersionFilter});
            Map<String, DynamicObject> group2TempMap = new HashMap<>(enableVersionTmps.size());
            Map<String, DynamicObject> number2TempMap = new HashMap<>(enableVersionTmps.size());
            for (DynamicObject temp : enableVersionTmps) {
                group2TempMap.putIfAbsent(temp.getString("group"), temp);
            }
            // Groups with no enabled version fall back to their version 1 row. For example, group
            // G with enabled v3 and v2 keeps v3, while group H with no enabled version keeps its
            // v1.
            for (DynamicObject temp : firstVersionTmps) {
                group2TempMap.putIfAbsent(temp.getString("group"), temp);
            }

            // Re-keys the chosen templates by number. If the chosen templates of two groups share
            // a number, the first one put is kept.
            group2TempMap.forEach((k, v) -> {
                DynamicObject object = number2TempMap.putIfAbsent(v.getString("number"), v);
            });
            // Numbers that did not survive the version selection are dropped. Each org's list is
            // then cached under orgid + "_" + chkid + "bcm_status".
            map.forEach((orgid, tmpNumbers) -> {
                List<DynamicObject> templates = tmpNumbers.stream().filter(tmp -> number2TempMap.get(tmp) != null).map(number2TempMap::get).collect(Collectors.toList());
                ThreadCache.put(orgid + "_" + chkid + "bcm_status", templates);
            });
        }
        // The requested org may have had no status rows or may lie outside the scope. It then gets
        // no cache entry, the result is empty, and the next call for that org repeats the queries.
        if (ThreadCache.exists(orgId + "_" + chkid + "bcm_status")) {
            return ((List<DynamicObject>) ThreadCache.get(orgId + "_" + chkid + "bcm_status"));
        }
        return new ArrayList<>();
    }

    /**
     * 注册事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = this.getControl("filtercontainerap");
        // Clicking search in the filter container rebuilds the list filter from scratch in
        // doRefreshBillList.
        fc.addSearchClickListener(this::doRefreshBillList);
        MulBasedataEdit mulf7Process = this.getControl(process);
        // The process multi-select and the scheme F7 both send their F7-open events to this
        // plugin's beforeF7Select, which narrows the process choices.
        mulf7Process.addBeforeF7SelectListener(this);
        BasedataEdit cslschemeF7 = this.getControl("cslscheme");
        cslschemeF7.addBeforeF7SelectListener(this);
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Row click, select-all and clear-selection all re-run setBtnEnableStatus, so the action
        // buttons follow the current selection.
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                setBtnEnableStatus();
            }
        });
        //billlist全选事件
        billList.addListRowSelectAllListeners(event -> setBtnEnableStatus());
        //billlist反选事件
        billList.addClearSelectionListener(event -> setBtnEnableStatus());
    }


    /**
     * 设置按钮可用状态
     */
    private void setBtnEnableStatus() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // Primary keys of the selected rows. With no selection both flags stay false, and the four
        // action buttons are enabled.
        Set<Long> ids = ConvertUtil.convertArrayToLong(billList.getSelectedRows().getPrimaryKeyValues());
        boolean isContainReadOnlyOrg = false;
        boolean hasCommit = false;
        if (!ids.isEmpty()) {
            QFilter filter = new QFilter("id", QCP.in, ids);
            DynamicObjectCollection checkReports = QueryServiceHelper.query(billList.getEntityType().getName(),
                    "org.id", new QFilter[]{filter});

            if (!checkReports.isEmpty()) {
                for (DynamicObject checkReport : checkReports) {
                    // A single selected report whose org has only read-only member permission
                    // marks the whole selection read-only, and the scan stops there.
                    if (PermEnum.READONLY.getValue() == getOrgMemberPerm(checkReport.getString("org.id"))) {
                        isContainReadOnlyOrg = true;
                        break;
                    }
                }

                // 组织流程已提交时不更新按钮状态
                Set<Long> orgIds = checkReports.stream().map(chk -> chk.getLong("org.id")).collect(Collectors.toSet());
                DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
                DynamicObject scenarioDynamicObject = (DynamicObject) this.getModel().getValue("scenario");
                DynamicObject fyearDynamicObject = (DynamicObject) this.getModel().getValue("year");
                DynamicObject periodDynamicObject = (DynamicObject) this.getModel().getValue("period");
                // Returns before touching the page cache or the buttons, so both keep whatever the
                // previous call left.
                if (modelDynamicObject == null || scenarioDynamicObject == null || fyearDynamicObject == null || periodDynamicObject == null) {
                    return;
                }
                Map<Long, McStatus> mcStatus = McStatus.batchGetMcStatus(modelDynamicObject.getLong("id"), orgIds, scenarioDynamicObject.getLong("id"), fyearDynamicObject.getLong("id"), periodDynamicObject.getLong("id"));
                // hasCommit is true as soon as any selected org's flow is submitted for the
                // current scenario, year and period.
                hasCommit = mcStatus.entrySet().stream().anyMatch(statusEntry -> {
                    if (statusEntry.getValue().getFlow().isSubmit()) {
                        return true;
                    } else {
                        return false;
                    }
                });
            }
        }
        // The flag is always cleared first. When a flow is submitted, neither the flag nor the
        // button state is set again, so the buttons keep their previous state and hyperLink passes
        // no flag.
        this.getView().getPageCache().remove(IS_CONTAIN_READONLY_ORG);
        if (!hasCommit) {
            this.getView().getPageCache().put(IS_CONTAIN_READONLY_ORG, Boolean.toString(isContainReadOnlyOrg));
            // The check, recheck, force-pass and recover buttons are disabled exactly when a
            // read-only org is in the selection.
            this.getView().setEnable(!isContainReadOnlyOrg, new String[]{"bar_check", "bar_recheck", "bar_pass", "bar_recover"});
        }
    }


    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        // The same scheme requirement as hyperLink applies before any drill-through.
        if (getModel().getValue("cslscheme") == null && isCM()) {
            throw new KDBizException(ResManager.loadKDString("请选择组织视图", "CheckUpChkReportPlugin_41", "fi-bcm-formplugin"));
        }
        BillList billList = (BillList) this.getView().getControl("billlistap");
        Object selectPK = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

        DynamicObject report = null;
        try {
            // The report is reloaded by id. A failure here means the row was replaced by a newer
            // check run, so the user is told to refresh instead of seeing the raw error.
            report = BusinessDataServiceHelper.loadSingle(selectPK, "bcm_chkreport");
        } catch (Exception exp) {
            throw new KDBizException(ResManager.loadKDString("此勾稽校验结果已被刷新,请刷新勾稽校验报告后再联查数据。", "CheckUpChkReportPlugin_10", "fi-bcm-formplugin"));
        }

        // Selects the clicked row so that later toolbar actions act on the row that was drilled
        // into.
        billList.selectRows(e.getIndex());
        //选择年
        String yearNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        //选择期间
        String periodNum = ((DynamicObject) getModel().getValue("period")).getString("number");

        // A result of 0 from checkPermission is allowed only when the user has root member
        // permission on the model.
        int is = BcmBasePluginUtil.checkPermission(this.getUserId(), this.getModelId(), this.getBizAppId(), "bcm_report_list", "47150e89000000ac");
        if (is == 0 && !MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(this.getModelId()))) {
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseListPlugin_4", "fi-bcm-formplugin"));
        }
        // The jump target depends on the clicked column key and column id, together with the
        // report id, model id, and the year and period numbers.
        ChkReportJump2CellUtil.showReport(this.getView(), e.getKey(), e.getColId(), report.getLong("id"), this.getModelId(), yearNum, periodNum);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Dispatches on the callback action id that each dialog was opened with.
        switch (actionId) {
            case "btn_batchnote":
                if (evt.getReturnData() != null) {
                    // The return data is a serialized note string. The ids come from page-cache
                    // key "batchNoteIds", and the note is applied to those reports for the current
                    // model and scheme.
                    String note = (String) deSerializedBytes(evt.getReturnData().toString());
                    Object[] ids = (Object[]) deSerializedBytes(this.getPageCache().get("batchNoteIds"));
                    ChkCheckReportListHelper.batchNoteReports(getView(), ids, note, getModelId(), getCslschemeId());
                    this.refreshBillList(new QFilter("model", QCP.equals, this.getModelId()));
                }
                break;
            case "bcm_chkforcepassnote":
                // A null return means the dialog was cancelled. Nothing is saved, and
                // FORCE_PASS_IDS stays in the cache until the next bar_pass overwrites it.
                if (evt.getReturnData() != null) {
                    String note = (String) (deSerializedBytes(evt.getReturnData().toString()));
                    List<Object> ids = (List<Object>) (deSerializedBytes(getPageCache().get(FORCE_PASS_IDS)));

                    // pass re-filters the ids to reports still UNPASS, and it throws on a failed
                    // save. In that case the log, the refresh and the cache cleanup below are
                    // skipped.
                    pass(ids, note);

                    //日志记录
                    try {
                        Map<String, List<String>> map = this.getlogMessageMap();
                        map.forEach((key, value) -> {
                            String number = value.get(0);
                            String name = value.get(1);
                            this.writeLog(ResManager.loadKDString("强制通过", "CheckUpChkReportPlugin_17", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s，强制通过成功", "CheckUpChkReportPlugin_18", "fi-bcm-formplugin"), number, name));
                        });
                    } catch (Exception e) {
                        logger.error(e);
                    }

                    this.refreshBillList(new QFilter("model", QCP.equals, this.getModelId()));
                    getPageCache().remove(FORCE_PASS_IDS);
                }
                break;
            case "bcm_chknoteedit":
                // Any close of the note editor refreshes the list, whatever it returned, so edited
                // notes become visible.
                this.refreshBillList(new QFilter("model", "=", this.getModelId()));
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        // The log map is built before the action runs, from the selection at click time, and the
        // check and recheck logs use it.
        Map<String, List<String>> map = this.getlogMessageMap();
        switch (key) {
            case "bar_refresh":
                // Refresh rebuilds the left tree before reloading the list, so tree changes and
                // list data stay consistent.
                this.initLeftTree();
                this.refreshBillList(new QFilter("model", "=", this.getModelId()));
                break;
            case "bar_check":
            case "bar_recheck":
                // checkUpCheck returns false both on validation stops and when any org fails. Only
                // a full success shows the message, writes logs and refreshes here; the failure
                // path refreshes by itself.
                boolean result = checkUpCheck(evt);
                if (result) {
                    getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "CheckUpChkReportPlugin_14", "fi-bcm-formplugin"));
                    //写入日志
                    try {
                        Iterator<Map.Entry<String, List<String>>> iterator = map.entrySet().iterator();
                        // The log operation name depends on the button: bar_recheck is logged as a
                        // re-check, bar_check as a normal check.
                        String optionName = isAllRecheck(evt) ? ResManager.loadKDString("重新勾稽", "CheckUpChkReportPlugin_35", "fi-bcm-formplugin") : ResManager.loadKDString("勾稽检查", "CheckUpChkReportPlugin_15", "fi-bcm-formplugin");
                        while (iterator.hasNext()) {
                            List<String> value = iterator.next().getValue();
                            String number = value.get(0);
                            String name = value.get(1);
                            this.writeLog(optionName, String.format(ResManager.loadKDString("%1$s %2$s，勾稽检查成功", "CheckUpChkReportPlugin_16", "fi-bcm-formplugin"), number, name));
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    refreshBillList(new QFilter("model", QCP.equals, this.getModelId()));
                }
                break;
            case "bar_pass":
                // beforeOperate returns null after showing its own tip, for an empty selection or
                // a root org. A quote lock throws instead.
                BillList list = beforeOperate();
                if (list == null) {
                    return;
                }
                List<Object> ids = new ArrayList<>();
                list.getSelectedRows().forEach(e1 -> ids.add(e1.getPrimaryKeyValue()));
                Map<Object, DynamicObject> chkReportMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_chkreport");
                // Keeps only reports whose result type is UNPASS. Ids not found in chkReportMap
                // are never visited here and stay in the list.
                chkReportMap.forEach((id, report) -> {
                    if (!String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(report.getString("chkresulttype"))) {
                        ids.remove(id);
                    }
                });
                if (ids.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("所选报告未包含“不通过”状态的数据，" + "无需进行强制通过操作。", "CheckUpChkReportPlugin_34",
                            "fi-bcm-formplugin"));
                    return;
                }
                // Reads scenario, year and period ids to decide whether the scenario is a quote
                // scenario. In that case only reports whose org number is in the versioned set
                // stay.
                Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("model", "scenario", "year", "period"), "id");
                boolean isQuoteScene = MergeControlHelper.isQuoteScene(this.getModelId(), LongUtil.toLong(f7IdMap.get("scenario")));
                Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(this.getModelId(), LongUtil.toLong(f7IdMap.get("scenario")), LongUtil.toLong(f7IdMap.get("year")),
                        LongUtil.toLong(f7IdMap.get("period")));
                if (isQuoteScene) {
                    chkReportMap.forEach((id, report) -> {
                        if (!allVersionedOrgs.contains(report.getString("org.number"))) {
                            ids.remove(id);
                        }
                    });
                }
                // If the quote filter removed everything, a scenario-version error is raised
                // instead of opening an empty dialog.
                if(ids.isEmpty()){
                    throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
                }
                // Ids missing from the cached load map to null. checkPeriodFlowStatusAndPerm turns
                // a null report into a "refresh and retry" error.
                List<DynamicObject> reports = ids.stream().map(chkReportMap::get).collect(Collectors.toList());
                if (!checkPeriodFlowStatusAndPerm(reports.toArray(new DynamicObject[0]))) {
                    return;
                }

                // The ids must be in the page cache before the dialog opens, because
                // closedCallBack reads them back under FORCE_PASS_IDS.
                this.getPageCache().put(FORCE_PASS_IDS, toByteSerialized(ids));
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_chkforcepassnote");
                showParameter.setCaption(ResManager.loadKDString("强制通过", "CheckUpChkReportPlugin_17", "fi-bcm-formplugin"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_chkforcepassnote"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // With exactly one report, its existing note fills the dialog. With several, the
                // dialog opens empty.
                if (reports.size() == 1) {
                    showParameter.setCustomParam("note", reports.get(0).get("note"));
                }
                getView().showForm(showParameter);
                break;
            case "bar_recover":
                list = beforeOperate();

                if (list == null) {
                    return;
                }

                // recover shows its own tips or errors when nothing qualifies. Logging and the
                // refresh still run afterwards unless it threw.
                recover(list);
                //写入日志

                try {
                    map = this.getlogMessageMap();
                    map.forEach((key1, value1) -> {
                        String number = value1.get(0);
                        String name = value1.get(1);
                        this.writeLog(ResManager.loadKDString("恢复验证", "CheckUpChkReportPlugin_19", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s，恢复验证成功", "CheckUpChkReportPlugin_20", "fi-bcm-formplugin"), number, name));
                    });
                } catch (Exception e) {
                    logger.error(e);
                }

                refreshBillList(new QFilter("model", QCP.equals, this.getModelId()));
                break;
            case "bar_export":
                // Export failures are logged per row inside exportChkReport and rethrown, so the
                // success log below runs only after a normal return.
                exportChkReport(billList);
                //写入日志

                try {
                    map = this.getlogMessageMap();
                    map.forEach((key1, value1) -> {
                        String number = value1.get(0);
                        String name = value1.get(1);
                        this.writeLog(ResManager.loadKDString("导出", "CheckUpChkReportPlugin_21", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s，导出成功。", "CheckUpChkReportPlugin_22", "fi-bcm-formplugin"), number, name));
                    });
                } catch (Exception e) {
                    logger.error(e);
                }
                break;
            case "btn_showname":
            case "btn_shownumber":
            case "btn_showmix":
                // All three display buttons go to show, which switches the mode and reloads the
                // list.
                show(key);
                break;
            case "btn_batchnote":
                // Batch note needs at least one selected row. The helper then opens the dialog,
                // whose callback id is handled as "btn_batchnote".
                if (CollectionUtils.isEmpty(billList.getSelectedRows())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin"));
                    return;
                }
                ChkCheckReportListHelper.openBatchNoteView(this, this.getView(), billList.getSelectedRows().getPrimaryKeyValues());
                break;
            default:
                break;
        }
    }

    private boolean checkPeriodFlowStatusAndPerm(DynamicObject[] reports) {
        // 检查期间状态和权限
        List<String> pageDims = Lists.newArrayList("model", "scenario", "year", "period");
        // Both maps come from the same four dimensions, so they are null together when any
        // dimension is empty.
        Map<String, String> idMap = getCurrentFilterParam(pageDims, "id");
        Map<String, String> numberMap = getCurrentFilterParam(pageDims, "number");
        if (idMap == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "CheckUpChkReportPlugin_31", "fi-bcm-formplugin"));
            return false;
        }
        // Id of the org node selected in the left tree. Each report's org is resolved relative to
        // it by findNode.
        String orgId = this.getPageCache().get("entityselectedNodeId");

        // 检查组织和币种的状态和权限，且只检查一次
        Map<String, Boolean> checkedOrg = new HashMap<>();
        // Collects one message per blocked org. Any message makes the whole operation stop, so
        // force pass and recover are all or nothing.
        List<String> errorMsg = new ArrayList<>();
        for (DynamicObject report : reports) {
            if(report == null){
                throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。", "CheckUpChkReportPlugin_38", "fi-bcm-formplugin"));
            }
            String currency = report.getString("currency.number");
            // Status results are cached per org, parent and currency. For example, org 10 with no
            // parent in CNY gives "10|0|CNY". checkedOrg also holds permission results keyed by
            // plain member ids, so the two kinds of key share one map.
            String checkedKey = String.format("%d|%d|%s",
                    report.getLong("org.id"),
                    report.getLong("orgparent.id"),
                    report.getString("currency.number"));
            if (!checkedOrg.containsKey(checkedKey)) {
                // A report whose org cannot be placed under the selected node gets null and is
                // skipped without any message.
                IDNumberTreeNode node = findNode(orgId, MemberReader.findEntityMemberById(getModelId(), report.getLong("org.id")));
                if (node != null) {
                    // putIfAbsent returns null on the first visit of a member id, and the freshly
                    // stored result is checked. Later visits get the stored value. checkForcePerm
                    // is evaluated on every call, because it is the argument.
                    Boolean hasPerm = checkedOrg.putIfAbsent(String.valueOf(node.getId()), checkForcePerm(node.getId()));
                    if (hasPerm == null) {
                        // checkForcePerm返回false时记录提示后跳过，继续循环
                        if (!checkedOrg.get(String.valueOf(node.getId()))) {
                            errorMsg.add(String
                                    .format(ResManager.loadKDString("组织%1$s无法执行对应操作," + "需要有上级组织成员权限才可操作。", "CheckUpChkReportPlugin_45",
                                                    "fi-bcm-formplugin"),
                                            node.getNumber()));
                            // The permission message is added only on the first visit. Later
                            // reports for the same member take the else branch and are skipped
                            // without a second message.
                            continue;
                        }
                    } else {
                        if (!hasPerm) {
                            // 返回false，跳过，继续循环
                            continue;
                        }
                    }
                    // The context carries the year and period numbers, the scenario, year and
                    // period ids, the selected tree org id and the report org's number for the
                    // status checks.
                    ICalContext context = new CalContext();
                    context.setProperty("year", numberMap.get("year"));
                    context.setProperty("period", numberMap.get("period"));
                    context.setProperty("modelId", this.getModelId());
                    context.setProperty("scenarioId", LongUtil.toLong(idMap.get("scenario")));
                    context.setProperty("yearId", LongUtil.toLong(idMap.get("year")));
                    context.setProperty("periodId", LongUtil.toLong(idMap.get("period")));
                    context.setProperty("orgId", LongUtil.toLong(orgId));
                    context.setProperty("org", node.getNumber());
                    String ecCurrency = ChkCheckServiceHelper.getEcCurrency(context, getModelId());
                    try {
                        // The period status is always checked. An entity-currency report also
                        // checks the entity flow. Any other currency checks the parent's entity
                        // flow when the report has a parent, and the parent-currency flow when it
                        // has none.
                        ChkCheckServiceHelper.checkPeriodStatus(context);
                        if (org.apache.commons.lang.StringUtils.equals(ecCurrency, currency)) {
                            ChkCheckServiceHelper.checkEcFlowStatus(context);
                        }
                        if (!org.apache.commons.lang.StringUtils.equals(ecCurrency, currency)) {
                            if (report.getLong("orgparent.id") != 0L) {
                                context.setProperty("orgparent", report.getLong("orgparent.id"));
                                ChkCheckServiceHelper.checkParentEcFlowStatus(context);
                            } else {
                                ChkCheckServiceHelper.checkPcFlowStatus(context);
                            }
                        }
                        // A passed or failed check is recorded under the org, parent and currency
                        // key, so later reports with the same key are not checked again.
                        checkedOrg.put(checkedKey, true);
                    } catch (Exception e) {
                        errorMsg.add(
                                String.format(ResManager.loadKDString("组织%1$s无法执行对应操作,请重新选择。具体原因: %2$s",
                                                "CheckUpChkReportPlugin_40", "fi-bcm-formplugin"), node.getNumber(),
                                        e.getMessage()));
                        checkedOrg.put(checkedKey, false);
                    }
                }
            }
        }
        if(CollectionUtils.isNotEmpty(errorMsg)){
            // All messages are joined with line separators into one error notification.
            getView().showErrorNotification(String.join(System.lineSeparator(), errorMsg));
            return false;
        }
        return true;
    }

    private boolean isAllRecheck(ItemClickEvent evt) {
        return "bar_recheck".equals(evt.getItemKey());
    }

    /**
     * Stores the display mode read by packageData and exportChkReport. Exactly one of the three
     * show buttons is made visible, and the list reloads so the cells are reformatted.
     */
    private void show(String key) {
        if ("btn_showname".equals(key)) {
            getPageCache().put("showType", "name");
            getView().setVisible(true, new String[]{"btn_show"});
            getView().setVisible(false, new String[]{"btn_show1"});
            getView().setVisible(false, new String[]{"btn_show2"});
            this.writeOperationLog(ResManager.loadKDString("按名称显示", "CheckUpChkReportPlugin_47", "fi-bcm-formplugin"), this.getOperationStstusSuccess());
        } else if ("btn_shownumber".equals(key)) {
            getPageCache().put("showType", "number");
            getView().setVisible(true, new String[]{"btn_show1"});
            getView().setVisible(false, new String[]{"btn_show"});
            getView().setVisible(false, new String[]{"btn_show2"});
            this.writeOperationLog(ResManager.loadKDString("按编码显示", "CheckUpChkReportPlugin_48", "fi-bcm-formplugin"), this.getOperationStstusSuccess());
        } else if ("btn_showmix".equals(key)) {
            getPageCache().put("showType", "mix");
            getView().setVisible(true, new String[]{"btn_show2"});
            getView().setVisible(false, new String[]{"btn_show"});
            getView().setVisible(false, new String[]{"btn_show1"});
            this.writeOperationLog(ResManager.loadKDString("按编码-名称显示", "CheckUpChkReportPlugin_49", "fi-bcm-formplugin"), this.getOperationStstusSuccess());
        }
        this.refreshBillList(new QFilter("model", "=", this.getModelId()));
    }

    private void exportChkReport(BillList billList) {
        try {
            ListSelectedRowCollection ls = billList.getSelectedRows();
            // With an empty selection the method returns after a tip, without exporting or
            // throwing.
            if (CollectionUtils.isEmpty(ls)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "CheckUpChkReportPlugin_23", "fi-bcm-formplugin"));
                return;
            }
            Set<Object> set = new HashSet<>();
            for (ListSelectedRow row : ls) {
                set.add(row.getPrimaryKeyValue());
            }
            // Looks for an import/export template bound to bcm_chkreport whose type is IMPT or
            // unset. The export cannot run without one.
            QFilter[] filters = new QFilter[]{new QFilter("bizobject.number", QCP.equals, "bcm_chkreport"),
                    new QFilter("templatetype", QCP.equals, "IMPT").or(new QFilter("templatetype", "is null", null))};
            DynamicObject pkObj = QueryServiceHelper.queryOne("bos_importtemplate", "id", filters);
            if (pkObj == null) {
                throw new KDBizException(new ErrorCode("", ResManager.loadKDString("请先在“应用-配置工具-引入引出模板”预制导出模板。", "CheckUpChkReportPlugin_25", "fi-bcm-formplugin")));
            }

            IFormView formView = getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            // Reports are loaded through the cache by the selected ids. The order of the array
            // follows the returned map, not the list.
            DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache("bcm_chkreport", new QFilter("id", QCP.in, set).toArray()).values().toArray(new DynamicObject[0]);
            // 获取显示类型
            String showType = getPageCache().get("showType");
            // Name mode is the default. Number and mix switch both the formula text and the
            // fixed-dimension text to their v- or m- variants.
            String chineseFormulaProperty = "chineseformula";
            String mapdimProperty = "fixdimtxt";
            if (StringUtils.isNotEmpty(showType)) {
                switch (showType) {
                    case "number":
                        chineseFormulaProperty = "vformula";
                        mapdimProperty = "vfixdimtxt";
                        break;
                    case "mix":
                        chineseFormulaProperty = "mformula";
                        mapdimProperty = "mfixdimtxt";
                        break;
                    default:
                        break;
                }
            }

            // Each report gets an in-memory template object with comma-joined template names and
            // numbers. Its formula and mapdim are overwritten with the mode's texts so the export
            // matches the screen. These changes are not saved here.
            for (DynamicObject dy : dys) {
                //计算模板
                DynamicObject chkformula = dy.getDynamicObject("chkformula");
                List<DynamicObject> lastTemplates = formatTemplateValue(dy.getLong("org.id"), chkformula);
                DynamicObject templateDy = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
                templateDy.set("name", String.join(",", lastTemplates.stream().map(template -> template.getString("name")).collect(Collectors.toList())));
                templateDy.set("number", String.join(",", lastTemplates.stream().map(template -> template.getString("number")).collect(Collectors.toList())));
                dy.set("template", templateDy);
                dy.set("chineseformula", chkformula.get(chineseFormulaProperty));
                dy.set("mapdim", chkformula.get(mapdimProperty));
            }

            Map<String, Object> outputParams = new HashMap<>();
            outputParams.put("exportDyns", dys);
            outputParams.put("fileName", ResManager.loadKDString("勾稽检查报告导出.xlsx", "CheckUpChkReportPlugin_24", "fi-bcm-formplugin"));
            ExportExecuteStrategyContext context = new ExportExecuteStrategyContext(new ChkCheckReportExportStrategy());
            String url = context.export(routeAppId, pkObj.getLong("id"), getView().getEntityId(),
                    "bcm_chkreport", outputParams);
            if (StringUtils.isNotEmpty(url)) {
                // The returned file URL is pushed to the client as a download action. An empty URL
                // produces no download.
                getClientViewProxy().addAction("download", url);
            }
        } catch (Exception e) {
            //写入日志
            try {
                Map<String, List<String>> map = getlogMessageMap();
                map.forEach((key, value) -> {
                    String number = value.get(0);
                    String name = value.get(1);
                    this.writeLog(ResManager.loadKDString("导出", "CheckUpChkReportPlugin_21", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%1$s %2$s，导出失败。", "CheckUpChkReportPlugin_26", "fi-bcm-formplugin"), number, name));
                });
            } catch (Exception e1) {
                logger.error(e1);
            }
            // Failure entries are logged per selected row before the error is rethrown, keeping
            // only the original message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Maps each selected report id, as a string, to a two-element list of formula number and
     * formula name. Callers read index 0 and index 1.
     */
    private Map<String, List<String>> getlogMessageMap() {
        List<Object> selectIdList = new ArrayList<>();
        BillList billlistap = this.getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObjectCollection load = QueryServiceHelper.query(billlistap.getEntityType().getName(), "id,chkformula.number,chkformula.name", new QFilter("id", QCP.in, selectIdList).toArray());
        Map<String, List<String>> map = new HashMap<>();
        for (DynamicObject dynamicObject : load) {
            List<String> list = new ArrayList<>();
            //编码
            list.add(dynamicObject.getString("chkformula.number"));
            //名称
            list.add(dynamicObject.getString("chkformula.name"));
            map.put(dynamicObject.getString("id"), list);
        }
        return map;
    }

    private void pass(List<Object> ids, String note) {
        // Reloads only the given ids that are still UNPASS. Reports changed since the click are
        // ignored, so a passed report is never force-passed.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
                "id,org,process,chkformula,chkresulttype,forcedpasser,forcedpasstime,note,orgparent", new QFilter[]{
                        new QFilter("id", QCP.in, ids),
                        new QFilter("chkresulttype", QCP.equals, String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))
                });

        // Marks each report FORCEPASS with the current user and time, and appends the dialog note
        // to the existing note.
        for (DynamicObject obj : objs) {
            obj.set("chkresulttype", ChkResultTypeEnum.FORCEPASS.getIndex());
            obj.set("forcedpasser", RequestContext.get().getUserId());
            obj.set("forcedpasstime", TimeServiceHelper.now());
            obj.set("note", ChkCheckReportListHelper.appendNote(obj.getString("note"), note, false));
        }

        // Save and status sync share one transaction. On any error the transaction is marked for
        // rollback and a force-pass error is thrown, so no report stays half-updated.
        try (TXHandle tx = TX.required("bcm_chkreport_forcepass")) {
            try {
                SaveServiceHelper.save(objs);
                // A global parameter picks the status update path. When set, the helper updates
                // status from the changed reports using the page's scenario, year, period and
                // scheme; otherwise syncStatus rebuilds status per org.
                boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");
                if (isIgnoreScheme) {
                    ChkCheckStatusHelper.dealChkStsAfterChangeReport(this.getModelId(), ((DynamicObject) getModel().getValue("scenario")).getLong("id"), ((DynamicObject) getModel().getValue("year")).getLong("id"), ((DynamicObject) getModel().getValue("period")).getLong("id"), ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"), objs);
                } else {
                    syncStatus(objs);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("强制通过成功,此操作仅对状态为“不通过”的报告生效。", "CheckUpChkReportPlugin_28", "fi-bcm-formplugin"));
            } catch (Exception e) {
                logger.error("勾稽强制通过失败：", e);
                tx.markRollback();
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.chkForcePassError"), e.getMessage());
            }
        }
    }

    private void recover(BillList list) {
        List<Object> ids = new ArrayList<>();
        list.getSelectedRows().forEach(e2 -> ids.add(e2.getPrimaryKeyValue()));

        // Only reports that are still FORCEPASS can be recovered. The formula's effect type and
        // the note are loaded because they decide the restored result.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
                "id,org,process,chkformula,chkresulttype,note,chkformula.chkeffecttype,currency,orgparent", new QFilter[]{
                        new QFilter("id", QCP.in, ids),
                        new QFilter("chkresulttype", QCP.equals, String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()))
                });

        if (objs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("所选报告未包含“强制通过”状态的数据，" + "无需进行恢复验证操作。", "CheckUpChkReportPlugin_46",
                    "fi-bcm-formplugin"));
            return;
        }

        // In a quote scenario, reports whose org number is not versioned for the period are
        // dropped. If none remain, an error is raised.
        Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("scenario", "year", "period"), "id");
        boolean isQuoteScene = MergeControlHelper.isQuoteScene(this.getModelId(), LongUtil.toLong(f7IdMap.get("scenario")));
        if (isQuoteScene) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(this.getModelId(), LongUtil.toLong(f7IdMap.get("scenario")), LongUtil.toLong(f7IdMap.get("year")),
                    LongUtil.toLong(f7IdMap.get("period")));
            objs = Arrays.stream(objs).filter(o -> allVersionedOrgs.contains(o.getString("org.number"))).toArray(DynamicObject[]::new);
        }
        if(objs.length == 0){
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
        }
        if (!checkPeriodFlowStatusAndPerm(objs)) {
            return;
        }

        for (DynamicObject obj : objs) {
            // A formula whose effect type is NoteAndReport counts as passed when the report
            // carries a non-empty note. Every other recovered report goes back to UNPASS.
            if (CHKCheckEffectEnum.NoteAndReport.getIndex().equals(obj.get("chkformula.chkeffecttype")) && StringUtils.isNotEmpty(obj.getString("note"))) {
                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
            } else {
                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
            }
        }

        // Uses the same transaction pattern as pass: save, sync status, and roll back with a
        // business error on failure.
        try (TXHandle tx = TX.required("bcm_chkreport_recover")) {
            try {
                SaveServiceHelper.save(objs);
                boolean isIgnoreScheme = ConfigServiceHelper.getGlobalBoolParam("isTPChkStausIgnoreScheme");
                if (isIgnoreScheme) {
                    ChkCheckStatusHelper.dealChkStsAfterChangeReport(this.getModelId(), ((DynamicObject) getModel().getValue("scenario")).getLong("id"), ((DynamicObject) getModel().getValue("year")).getLong("id"), ((DynamicObject) getModel().getValue("period")).getLong("id"), ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"), objs);
                } else {
                    syncStatus(objs);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("恢复成功。", "CheckUpChkReportPlugin_29", "fi-bcm-formplugin"));
            } catch (Exception e) {
                logger.error("勾稽报告恢复验证失败：", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    private void syncStatus(DynamicObject[] objs) {
        // A set, so an org shared by several reports is synced only once.
        Set<Long> orgs = new HashSet<>();
        String modelNumber = getCurModelNumber();
        Arrays.stream(objs).forEach(obj -> {
            // For a report with a parent, the child under that parent with the same number as the
            // report's org is used. This picks the member instance under that parent, and nothing
            // is added when no child matches.
            if (obj.getLong("orgparent.id") != 0L) {
                IDNumberTreeNode parent = MemberReader.findEntityMemberById(modelNumber, obj.getLong("orgparent.id"));
                IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, obj.getLong("org.id"));
                Optional<IDNumberTreeNode> first = parent.getChildren().stream().filter(child -> child.getNumber().equals(node.getNumber())).findFirst();
                if (first.isPresent()) {
                    orgs.add(first.get().getId());
                }
            } else {
                orgs.add(obj.getLong("org.id"));
            }
        });
        orgs.forEach(orgId -> {
            // Dimension numbers and ids are read from the page for every org, because the status
            // context needs both forms.
            String scenario = ((DynamicObject) getModel().getValue("scenario")).getString("number");
            String year = ((DynamicObject) getModel().getValue("year")).getString("number");
            String period = ((DynamicObject) getModel().getValue("period")).getString("number");
            IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, orgId);
            String org = node.getNumber();
            Long scenarioId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
            Long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
            Long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
            CalContext ctx = new CalContext(modelNumber, org, year, period, scenario, "");
            ctx.setProperty("modelId", this.getModelId());
            ctx.setProperty("scenarioId", scenarioId);
            ctx.setProperty("yearId", yearId);
            ctx.setProperty("periodId", periodId);
            // orgId is the base member id and originalOrgId is the concrete member id. The status
            // builder therefore receives both the shared view and the base view of the org.
            ctx.setProperty("orgId", node.getBaseTreeNode().getId());
            ctx.setProperty("originalOrgId", node.getId());
            ctx.setProperty("ecCurrency", node.getCurrency());
            // The parent-currency value is the parent's currency, except directly under the root
            // "Entity", where the org's own currency is used.
            ctx.setProperty("pcCurrency", "Entity".equals(node.getParent().getNumber()) ? node.getCurrency() : node.getParent().getCurrency());
            ChkStatusBuilder chkStatusBuilder = new ChkStatusBuilder(ctx, true);
            chkStatusBuilder.syncStatus(false);
        });
    }

    private BillList beforeOperate() {
        BillList list = this.getControl("billlistap");
        // The tip is shown and null returned, and callers stop on null.
        if (list.getSelectedRows().isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin"));
            return null;
        }
        //校验组织是否为根节点
        String selectNode = getPageCache().get("entityselectedNodeId");
        // Acting on the root org node is refused. When no node was ever selected the check is
        // skipped.
        if (selectNode != null) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(this.getModelId(), LongUtil.toLong(selectNode));
            if (node.getParent() == null) {
                getView().showTipNotification(ResManager.loadKDString("不允许在组织的根节点上执行此操作。", "CheckUpChkReportPlugin_44", "fi-bcm-formplugin"));
                return null;
            }
        }

        // 判定引用场景锁定
        Map<String, String> f7IdMap = getCurrentFilterParam(Arrays.asList("scenario", "year", "period"), "id");
        // The quote-lock check runs only for a single selected row. Multi-row selections are
        // filtered by versioned orgs later instead.
        if (list.getSelectedRows().size() == 1) {
            DynamicObjectCollection chkReport = QueryServiceHelper.query("bcm_chkreport",
                    "id,org.id,org.number",
                    new QFilter("id", QCP.equals, list.getCurrentSelectedRowInfo().getPrimaryKeyValue()).toArray());

            if (!chkReport.isEmpty() && MergeControlHelper.isQuoteLocked(this.getModelId(),
                    LongUtil.toLong(f7IdMap.get("scenario")),
                    LongUtil.toLong(f7IdMap.get("year")),
                    LongUtil.toLong(f7IdMap.get("period")),
                    chkReport.get(0).getLong("org.id"))) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
            }
        }

        return list;
    }


    private boolean checkForcePerm(Long orgId) {
        // A null id is treated as no permission.
        if (orgId != null) {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(this.getModelId(), orgId);
            // Top-level orgs and orgs directly under the root "Entity" always pass.
            if (node.getParent() == null || "Entity".equals(node.getParent().getNumber())) {
                return true;
            } else {
                IDNumberTreeNode parentNode = node.getParent();
                // Walks up the ancestors, root included, and passes on the first one the user has
                // member permission for. For example, A under B under Entity checks B, then
                // Entity.
                do {
                    if (isOrgMemberHavePerm(parentNode.getId().toString())) {
                        return true;
                    }
                    parentNode = parentNode.getParent();
                } while (parentNode != null);
            }
        }
        return false;
    }

    public void afterCreateNewData(EventObject e) {
        // Name mode is the starting display mode, which matches the visible btn_show button set
        // below.
        getPageCache().put("showType", "name");
        String mergedim = (String) getFormCustomParam("mergedim");
        String sourceFrom = (String) getFormCustomParam("sourceFrom");
        // Three entry paths: opened from merge control with a serialized dimension map, opened
        // from Excel with plain custom params, or a normal open that uses the base defaults and
        // the default processes.
        if (mergedim != null) {
            initFromMergeControl(mergedim);
        } else if ("excel".equals(sourceFrom)) {
            initFromExcel();
        } else {
            super.afterCreateNewData(e);
            setDefaultProcess();
        }
        getView().setVisible(true, new String[]{"btn_show"});
        getView().setVisible(false, new String[]{"btn_show1"});
        getView().setVisible(false, new String[]{"btn_show2"});
        // Keeps the launching model id in the page cache when one was passed.
        if (getFormCustomParam("KEY_MODEL_ID") != null) {
            getPageCache().put("KEY_MODEL_ID", getFormCustomParam("KEY_MODEL_ID").toString());
        }
    }

    private void initFromExcel() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Sets the model, scheme, scenario, year and period from the custom params between
        // beginInit and endInit. The org is stored as the selected tree node before initLeftTree
        // is called.
        this.getModel().beginInit();
        this.getModel().setValue("model", customParams.get("model"));
        this.getModel().setValue("cslscheme", customParams.get("cslscheme"));
        this.getModel().setValue("scenario", customParams.get("scenario"));
        this.getModel().setValue("year", customParams.get("year"));
        this.getModel().setValue("period", customParams.get("period"));
        this.getModel().endInit();
        this.getPageCache().put("entityselectedNodeId", String.valueOf(customParams.get("org")));
        this.setDefaultProcess();
        this.initLeftTree();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        // Limits the process F7 to all descendant members of CCTotal and CT in the process member
        // tree. Other F7s keep only the base class handling.
        if (evt.getSource() instanceof MulBasedataEdit && process.equals(((MulBasedataEdit) evt.getSource()).getKey())) {
            evt.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(this.getModelId(), "bcm_processmembertree", Arrays.asList("CCTotal", "CT")))));
        }
    }

    private void initFromMergeControl(String mergedim) {
        FormShowParameter params = this.getView().getFormShowParameter();
        // Each dimension in the map is a Pair whose p1 is written into the page field, and the
        // org's p1 becomes the selected tree node.
        Map<String, Pair<Long, String>> dim = (Map<String, Pair<Long, String>>) deSerializedBytes(mergedim);
        Pair<Long, String> org = dim.get("org");
        this.getModel().beginInit();
        this.getModel().setValue("model", dim.get("model").p1);
        // The scheme is taken from the org member's own cslscheme.id property, not from the map.
        this.getModel().setValue("cslscheme", MemberReader.findEntityMemberById(this.getCurModelNumber(), org.p1).getProperty("cslscheme.id"));
        this.getModel().setValue("scenario", dim.get("scenario").p1);
        this.getModel().setValue("year", dim.get("year").p1);
        this.getModel().setValue("period", dim.get("period").p1);
        // The process field is set to the single processId passed by the caller.
        this.getModel().setValue(process, new Object[]{params.getCustomParam("processId")});
        this.getModel().endInit();
        this.getPageCache().put("entityselectedNodeId", org.p1.toString());
        this.initLeftTree();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the org level combo (alllevel, directlevel and so on) reloads the list. The
        // loading mask is hidden in finally, so an error cannot leave it on screen.
        if ("combofield".equals(key)) {
            this.getView().showLoading(new LocaleString());
            try {
                this.refreshBillList(new QFilter("model", QCP.equals, this.getModelId()));
            } finally {
                this.getView().hideLoading();
            }
        }
    }

    @Override
    public String getFyNum() {
        // Returns an empty string when no year is chosen. getPeriodId and getScenarioId likewise
        // return 0 when their field is empty.
        DynamicObject yearDyn = (DynamicObject) getModel().getValue("year");
        String fyNum = "";
        if (yearDyn != null) {
            fyNum = yearDyn.getString("number");
        }
        return fyNum;
    }

    @Override
    public long getPeriodId() {
        DynamicObject periodDyn = (DynamicObject) this.getModel().getValue("period");
        long id = 0L;
        if (periodDyn != null) {
            id = periodDyn.getLong("id");
        }
        return id;
    }

    @Override
    public long getScenarioId() {
        DynamicObject sceneDyn = (DynamicObject) this.getModel().getValue("scenario");
        long id = 0L;
        if (sceneDyn != null) {
            id = sceneDyn.getLong("id");
        }
        return id;
    }

    boolean isRefreshBilllist() {
        // True only when scenario, year, period and process all have a value, since the loop ANDs
        // the null checks of getDimKeys.
        boolean flag = true;
        for (String dim : this.getDimKeys()) {
            flag = flag && this.getModel().getValue(dim) != null;
        }
        return flag;
    }

    void billistOrderBy(final BillList billList) {
        FilterParameter filterParameter = billList.getFilterParameter();
        // Rows are ordered by org name, then result type descending, then formula number.
        filterParameter.setOrderBy("org.name asc,chkresulttype desc,chkformula.number");
    }

    @Override
    public QFilter getUserSelectF7Filter() {
        //已选不为空
        if (!isFilterNull()) {
            // These reads rely on isFilterNull having confirmed that scenario, year and period are
            // set.
            long senceId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
            long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
            long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
            DynamicObjectCollection proDOC = (DynamicObjectCollection) getModel().getValue("process");
            QFilter filter = new QFilter("scenario", QCP.equals, senceId);
            filter.and(new QFilter("year", QCP.equals, yearId));
            filter.and(new QFilter("period", QCP.equals, periodId));
            // The process condition is added only when at least one process is chosen. Its ids
            // come from each entry's fbasedataid.
            if (!proDOC.isEmpty()) {
                filter.and(new QFilter("process", QCP.in, proDOC.stream().map(dyn -> dyn.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList())));
            }
            // When the tree root is selected under a scheme, reports are limited to stored org
            // members of that scheme plus the source members of its shared members.
            if (orgTabInfo.isIfSelectRoot() && getModel().getValue("cslscheme") != null) {
                // 如果是组织维度根成员
                long cslschemeId = ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
                QFilter qf = new QFilter("model", QCP.equals, this.getModelId()).and(new QFilter("cslscheme", "=", cslschemeId));
                List<Object> orgIds = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree", new QFilter[]{qf, new QFilter("storagetype", QCP.equals, StorageTypeEnum.STORAGE.index)}, "", -1);
                DynamicObjectCollection copyfromOrg = QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom", new QFilter[]{qf, new QFilter("storagetype", QCP.equals, StorageTypeEnum.SHARE.index)});
                copyfromOrg.forEach(o -> orgIds.add(o.get("copyfrom")));
                filter.and(new QFilter("org", QCP.in, orgIds));
            }
            return filter;
        }
        // When dimensions are missing, the always-false 1=0 filter keeps the list empty.
        return new QFilter("1", QCP.equals, 0);
    }
    /**
     * Filter for bcm_status rows of the current model, year, period and scenario, restricted to
     * the given org ids.
     */
    private QFilter getBcmStatusFilter(Set<Long> originalOrgId) {
        long senceId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
        long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
        long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        filter.and(new QFilter("year", QCP.equals, yearId));
        filter.and(new QFilter("period", QCP.equals, periodId));
        filter.and(new QFilter("scenario", QCP.equals, senceId));
        filter.and(new QFilter("org", QCP.in, originalOrgId));
        return filter;
    }
    private boolean isFilterNull() {
        if (getModel().getValue("scenario") == null || getModel().getValue("year") == null || getModel().getValue("period") == null || getModel().getValue(process) == null) {
            return true;
        }
        return false;
    }

    /**
     * 得到页面上所选勾稽检查结果与生效范围的查询条件
     *
     * @return QFilter
     */
    public QFilter getChkReportFilter() {
        // Both page values are compared with plain equality, so this filter applies one result
        // type and one effect type.
        String chkresult = (String) getModel().getValue("chkresult");
        String chkeffect = (String) getModel().getValue("chkeffect");
        QFilter filter = new QFilter("chkresulttype", QCP.equals, chkresult);
        filter.and(new QFilter("chkformula.chkeffecttype", QCP.equals, chkeffect));
        return filter;
    }

    @Override
    public List<String> getDimKeys() {
        // Includes process, unlike getUserSelectDimKeys, so the refresh checks also require a
        // process.
        return Lists.newArrayList("scenario", "year", "period", "process");
    }

    @Override
    public List<String> getUserSelectDimKeys() {
        return Lists.newArrayList("scenario", "year", "period");
    }

    @Override
    public void setDefaultProcess() {
        // The default processes are the members numbered EIRpt, ERAdj and ERpt, written as one
        // multi-value without firing change events.
        Long eirptId = MemberReader.findProcessMemberByNum(this.getCurModelNumber(), "EIRpt").getId();
        Long eradjId = MemberReader.findProcessMemberByNum(this.getCurModelNumber(), "ERAdj").getId();
        Long erptId = MemberReader.findProcessMemberByNum(this.getCurModelNumber(), "ERpt").getId();
        this.getModel().beginInit();
        this.getModel().setValue("process", new Long[]{eirptId, eradjId, erptId});
        this.getModel().endInit();
    }

    @Override
    public QFilter getTmpSpecialHandleQfilter() {
        // Always-true 1=1 filter, so no extra template restriction is applied here.
        return new QFilter("1", QCP.equals, 1);
    }

    @Override
    public QFilter getQFilter() {
        QFilter filter = super.getQFilter();
        long currUserId = Long.parseLong(RequestContext.get().getUserId());
        // Whether audit status must be checked is cached per thread under the user and model, so
        // one list load asks once.
        boolean checkMGStatus = (boolean) ThreadCache.get("checkMGStatus_" + currUserId + this.getModelId(), () -> BcmFunPermissionHelper.needCheckMGStatus(currUserId, this.getModelId()));
        if (checkMGStatus) {
            // When the check applies, checkAuditPerm gives 1=1 if the selected org's flow is
            // submitted and 1=0 otherwise. An unsubmitted flow therefore hides all rows.
            QFilter auditPermFilter = ThreadCache.get("checkMGStatus_noperm_" + currUserId + this.getModelId(), this::checkAuditPerm);
            filter.and(auditPermFilter);
        }
        super.setNoneTempalteFilter(filter);
        String templateNumber = getPageCache().get("templateselectedNodeNumber");
        // The TemplateNone node keeps formulas without any template. The root node or no node adds
        // no template condition, and any other node requires that template number.
        if (StringUtils.isNotEmpty(templateNumber) && "TemplateNone".equals(templateNumber)) {
            filter.and(new QFilter("chkformula.multitemplate.fbasedataid", QCP.equals, null));
        } else if (StringUtils.isNotEmpty(templateNumber)
                && !"root".equals(templateNumber)) {
            filter.and(new QFilter("chkformula.multitemplate.fbasedataid.number",
                    QCP.equals, templateNumber));
        }
        //模板勾稽从合并控制传过来的参数
        if (this.getFormCustomParam("mergedim") != null && this.getPageCache().get("fromMergeControlExecuted") == null) {
            Long chkSettingId = (Long) this.getFormCustomParam("chksettingid");
            if (chkSettingId != null) {
                filter.and(new QFilter("chkformula", QCP.equals, chkSettingId));
            }
            Long processId = (Long) this.getFormCustomParam("processId");
            if (processId != null) {
                filter.and(new QFilter("process", QCP.equals, processId));
            }
            this.getPageCache().put("fromMergeControlExecuted", "true");
        }
        DynamicObject cslScheme = (DynamicObject) getModel().getValue("cslscheme");
        // With a scheme chosen, rows are accepted when their cslscheme is 0 and their formula is
        // unscoped or includes the chosen scheme, or when their cslscheme equals the chosen
        // scheme. Without a scheme no scheme condition is added.
        QFilter cslFilter = new QFilter("chkformula.mulcslscheme.fbasedataid", QCP.equals, null);
        if (cslScheme != null) {
            cslFilter.or(new QFilter("chkformula.mulcslscheme.fbasedataid", QCP.equals, cslScheme.getLong("id")));
            filter.and(new QFilter("cslscheme", QCP.equals, 0)
                    .and(cslFilter)
                    .or("cslscheme", QCP.equals, cslScheme.getLong("id")));
        }
        return filter;
    }

    private QFilter checkAuditPerm() {
        // Uses the org selected in the org tab with the page's scenario, year and period ids.
        long orgId = orgTabInfo.getId();
        McStatus mcStatus = McStatus.getMcStatus(this.getModelId(), orgId, getId("scenario"), getId("year"), getId("period"));
        if (mcStatus.getFlow().isSubmit()) {
            return new QFilter("1", QCP.equals, 1);
        }
        return new QFilter("1", QCP.equals, 0);
    }

    protected Map<String, String> getCurrentFilterParam(List<String> dims, String property) {
        Map<String, String> map = new HashMap<>();
        for (String key : dims) {
            // Process is only checked for being non-empty and is never put in the map. Any other
            // empty dimension makes the whole result null; for example, ["model","year"] with
            // property "id" gives {"model": id, "year": id}.
            if ("process".equals(key)) {
                DynamicObjectCollection doc = (DynamicObjectCollection) getModel().getValue(key);
                if (doc.isEmpty()) {
                    return null;
                }
            } else {
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
                if (dynamicObject == null) {
                    return null;
                }
                map.put(key, dynamicObject.getString(property));
            }
        }
        return map;
    }

    private boolean checkUpCheck(ItemClickEvent evt) {
        List<String> pageDims = Lists.newArrayList("model", "scenario", "year", "period");
        // The number map builds the check contexts, and the id map drives the quote-scenario
        // checks.
        Map<String, String> map = getCurrentFilterParam(pageDims, "number");
        Map<String, String> f7IdMap = getCurrentFilterParam(pageDims, "id");
        if (map == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "CheckUpChkReportPlugin_31", "fi-bcm-formplugin"));
            return false;
        }
        BillList list = this.getControl("billlistap");
        if (CollectionUtils.isEmpty(list.getSelectedRows())) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin"));
            return false;
        }
        Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
        // The ids are re-queried, and getting fewer rows than selected means some reports were
        // replaced by a newer run, so the user must refresh.
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport",
                "id,org.id,org.number",
                new QFilter("id", QCP.in, ids).toArray());
        if(chkReports.size() < ids.length){
            throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。", "CheckUpChkReportPlugin_38", "fi-bcm-formplugin"));
        }
        String orgId = this.getPageCache().get("entityselectedNodeId");
        // The selected tree node must not be the root. Checking from the root is refused with a
        // tip.
        IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(getCurModelNumber(), Long.parseLong(orgId));
        if (entityMemberById.getParent() == null) {
            getView().showTipNotification(ResManager.loadKDString("不允许在组织的根节点上执行勾稽检查。", "CheckUpChkReportPlugin_36", "fi-bcm-formplugin"));
            return false;
        }

        Map<Long, List<Long>> orgId2ReportIds = new HashMap<>();
        // Groups the selected report ids by org, so each org gets one check context carrying all
        // its report ids.
        chkReports.forEach(v -> orgId2ReportIds.computeIfAbsent(v.getLong("org.id"), p -> new ArrayList<>()).add(v.getLong("id")));
        // The quote lock is checked only when exactly one report is selected, matching
        // beforeOperate.
        if(chkReports.size()==1 && MergeControlHelper.isQuoteLocked(this.getModelId(),
                LongUtil.toLong(f7IdMap.get("scenario")),
                LongUtil.toLong(f7IdMap.get("year")),
                LongUtil.toLong(f7IdMap.get("period")),
                chkReports.get(0).getLong("org.id"))){
            throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
        }
        // In a quote scenario, orgs whose number is not versioned for the period are removed. If
        // none remain, an error is raised.
        if (MergeControlHelper.isQuoteScene(this.getModelId(), LongUtil.toLong(f7IdMap.get("scenario")))) {
            Set<String> allVersionedOrgs = MergeControlHelper.getAllVersionedOrgs(this.getModelId(), LongUtil.toLong(f7IdMap.get("scenario")), LongUtil.toLong(f7IdMap.get("year")),
                    LongUtil.toLong(f7IdMap.get("period")));
            chkReports.forEach(o -> {
                if (!allVersionedOrgs.contains(o.getString("org.number"))) {
                    orgId2ReportIds.remove(o.getLong("org.id"));
                }
            });
            if (orgId2ReportIds.isEmpty()) {
                throw new KDBizException(FiBcmErrorCode.create("fi.bcm.scenarioVersionError"));
            }
        }
        List<ICalContext> ctxList = new ArrayList<>();
        // A context is built only for orgs that findNode places under the selected node. Other
        // orgs are skipped silently.
        orgId2ReportIds.forEach((k, v) -> {
            IDNumberTreeNode node = MemberReader.findEntityMemberById(this.getModelId(), k);
            addCtxList(evt, map, orgId, ctxList, v, node);
        });
        // 多线程并发写入，需线程安全
        List<String> errorMsg = Collections.synchronizedList(new ArrayList<>());
        // The latch counts one per context and each task counts down in finally, so await returns
        // once every task has ended, failed or not. With no contexts it returns at once.
        CountDownLatch countDownLatch = new CountDownLatch(ctxList.size());
        ctxList.forEach(ctx -> ThreadPoolService.runReportListChkThread(() -> {
            try {
                ChkCheckServiceHelper.check(ctx);
            } catch (Exception e) {
                // A failed org adds a message naming its org and the cause. The other orgs still
                // run.
                errorMsg.add(String.format(ResManager.loadKDString("组织%1$s已经跳过勾稽检查,具体原因: %2$s", "CheckUpChkReportPlugin_39", "fi-bcm-formplugin"), ctx.getOrg(), e.getMessage()));
                return;
            } finally {
                countDownLatch.countDown();
            }
        }));
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            log.error("ChkCheckError--Interrupted!", e);
            // Restores the interrupt flag after logging, then goes on to report whatever errors
            // were collected.
            Thread.currentThread().interrupt();
        }
        // Any failure shows the joined messages, refreshes the list so finished orgs are visible,
        // and returns false, so the caller does not log or notify success.
        if (CollectionUtils.isNotEmpty(errorMsg)) {
            getView().showErrorNotification(String.join(System.lineSeparator(), errorMsg));
            refreshBillList(new QFilter("model", QCP.equals, this.getModelId()));
            return false;
        }
        return true;
    }

    private IDNumberTreeNode findNode(String orgId, IDNumberTreeNode node) {
        // 从当前成员向上查找父成员（一直找到根节点），找不到时再在其共享成员中递归查找。
        // 当父成员跟目标成员符合时，说明目标成员为选中成员的子节点，此时应该返回 目标成员
        IDNumberTreeNode copyNode = node;
        List<IDNumberTreeNode> shareNodes = null;
        // Only a non-shared member looks into its shared copies, so the recursion goes at most one
        // level deep.
        if (!copyNode.isShare()) {
            shareNodes = copyNode.getShareNodes();
        }
        do {
            // Compares each ancestor id, as a string, with the selected id and returns the node
            // the search started from. For example, selected 5 with org 9 whose chain is 9→7→5
            // returns node 9; if only a shared copy 9' lies under 5, the copy is returned.
            if (String.valueOf(copyNode.getId()).equals(orgId)) {
                return node;
            }
            copyNode = copyNode.getParent();
        } while (copyNode != null);
        if (shareNodes != null) {
            for (IDNumberTreeNode shareNode : shareNodes) {
                IDNumberTreeNode node1 = findNode(orgId, shareNode);
                if (node1 != null) {
                    return node1;
                }
            }
        }

        return null;
    }

    private void addCtxList(ItemClickEvent evt, Map<String, String> map, String orgId, List<ICalContext> ctxList,
                            List<Long> v, IDNumberTreeNode node) {
        IDNumberTreeNode findNode = findNode(orgId, node);
        if (findNode != null) {
            // The context uses the report org's number. originalOrgId is the concrete member found
            // under the selected node, which may be a shared copy.
            ICalContext ctx = new CalContext(map.get("model"), node.getNumber(), map.get("year"), map.get("period"), map.get("scenario"), null);
            ctx.setProperty("reportIds", v);
            ctx.setProperty("originalOrgId", findNode.getId());
            ctx.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT);
            // The source type is first set to a normal report check and replaced with recheck for
            // bar_recheck.
            if (isAllRecheck(evt)) {
                ctx.setProperty("chksourcetype", ChkSourceEnum.RECHECK_REPORT);
            }
            ctxList.add(ctx);
        }
    }

    private void doRefreshBillList(SearchClickEvent evt) {
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        List<QFilter> commonFilters = filterParameter.getQFilters();
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");
        // Without a model nothing is rebuilt, and the list keeps its previous filter.
        if (modelDy != null) {
            QFilter qFilter = new QFilter("model", QCP.equals, modelDy.getLong("id"));
            if (CollectionUtils.isNotEmpty(fastQFilters)) {
                for (QFilter fastFilter : fastQFilters) {
                    // The fast and common "processfilter" conditions are rewritten onto
                    // process.number with the same operator and the value as text. All other
                    // conditions are ANDed unchanged.
                    if ("processfilter".equals(fastFilter.getProperty())) {
                        qFilter.and("process.number", fastFilter.getCP(), fastFilter.getValue().toString());
                        continue;
                    } else {
                        qFilter.and(fastFilter);
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(commonFilters)) {
                for (QFilter commonFilter : commonFilters) {
                    if ("processfilter".equals(commonFilter.getProperty())) {
                        qFilter.and("process.number", commonFilter.getCP(), commonFilter.getValue().toString());
                        continue;
                    } else {
                        qFilter.and(commonFilter);
                    }
                }
            }
            BillList billList = (BillList) this.getView().getControl("billlistap");
            // Clears the selection before applying the new filter, so stale rows are not carried
            // into the next action.
            billList.clearSelection();
            billList.setFilter(qFilter);
            billList.refresh();
        }
    }

    public Long getId(String f7Name) {
        Object value = this.getModel().getValue(f7Name);
        // A DynamicObject value gives its id; any other value is cast straight to Long.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        } else {
            return (Long) value;
        }
    }
}
