/*
 * Lets a user send reconciliation-difference notices for selected check records as system
 * messages. When the form opens, it fills an editable template with placeholder tokens. On
 * confirm, it loads each record with its entries and drops entries whose debit and credit are both
 * zero. It then takes the lowest-seq entry for the own side and/or the opposite side, resolves
 * that entry's dimension members to find a report, and messages the user recorded as that report's
 * modifier. The placeholders written into the template and those replaced before sending both come
 * from getMessageParam, so a token only gets a value if it is unchanged in the content. Results
 * are collected in one StringBuilder and shown on the parent view after this form closes.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.message.MessageBcmServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin behind the notice dialog; it keeps no instance state, so every value flows through
 * method parameters and the form model.
 */
public class CheckSmartNoticePlugin extends AbstractBaseFormPlugin {
    /**
     * Ascending sort by check template number, entity long number, own entity number, then
     * opposite entity number; the record query in sendSmartNotice passes the same order as a
     * literal.
     */
    public static final String ORDER_BY = "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc";
    /**
     * 查询对账记录表字段
     */
    private static final String RECORD_SELECT_FIELDS = "id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number,entity.id,entity.number,entity.name,entity.longnumber,entity.cslscheme.name,myentity.id,myentity.number,myentity.name, oppositeentity.id,oppositeentity.number,oppositeentity.name,cvtdifmoney, adjustnumber, diffmode, status, isautoelim, modifier.name, modifytime, mark";
    /**
     * 查询对账分录表字段
     */
    private static final String ENTRY_SELECT_FIELDS = "entryentity.id as entryid,entryentity.entrydebitaccout.id as entrydebitaccout.id,entryentity.entrydebitaccout.number as entrydebitaccout.number,entryentity.entrydebitaccout.name as entrydebitaccout.name,entryentity.entrymyaccount.id as entrymyaccount.id,entryentity.entrycreditaccout.id as entrycreditaccout.id,entryentity.entrycreditaccout.number as entrycreditaccout.number,entryentity.entrycreditaccout.name as entrycreditaccout.name,entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,entryentity.entryaudittrail.id as entryaudittrail.id,entryentity.entryaudittrail.number as entryaudittrail.number,entryentity.entryaudittrail.name as entryaudittrail.name,entryentity.entrychangetype.id as entrychangetype.id,entryentity.entrychangetype.number as entrychangetype.number,entryentity.entrychangetype.name as entrychangetype.name,entryentity.entrydim1.id as entrydim1.id,entryentity.entrydim1.number as entrydim1.number,entryentity.entrydim1.name as entrydim1.name,entryentity.entrydim2.id as entrydim2.id,entryentity.entrydim2.number as entrydim2.number,entryentity.entrydim2.name as entrydim2.name,entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim3.number as entrydim3.number,entryentity.entrydim3.name as entrydim3.name,entryentity.entrydim4.id as entrydim4.id,entryentity.entrydim4.number as entrydim4.number,entryentity.entrydim4.name as entrydim4.name,entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim5.number as entrydim5.number,entryentity.entrydim5.name as entrydim5.name,entryentity.entrydim6.id as entrydim6.id,entryentity.entrydim6.number as entrydim6.number,entryentity.entrydim6.name as entrydim6.name,entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,entryentity.entrycompany.name as entrycompany.name,entryentity.entryprocess.id as entryprocess.id,entryentity.entryprocess.number as entryprocess.number,entryentity.entryprocess.name as entryprocess.name,entryentity.entrymultigaap.id as entrymultigaap.id,entryentity.entrymultigaap.number as entrymultigaap.number,entryentity.entrymultigaap.name as entrymultigaap.name,entryentity.entrydatasort.id as entrydatasort.id,entryentity.entrydatasort.number as entrydatasort.number,entryentity.entrydatasort.name as entrydatasort.name,entryentity.entryscene.id as entryscene.id,entryentity.entryscene.number as entryscene.number,entryentity.entryscene.name as entryscene.name,entryentity.entryyear.id as entryyear.id,entryentity.entryyear.number as entryyear.number,entryentity.entryyear.name as entryyear.name,entryentity.entryperiod.id as entryperiod.id,entryentity.entryperiod.number as entryperiod.number,entryentity.entryperiod.name as entryperiod.name,entryentity.entrymycompany.id as entrymycompany.id,entryentity.entrymycompany.number as entrymycompany.number,entryentity.entrymycompany.name as entrymycompany.name,entryentity.entryorg.id as entryorg.id,entryentity.entryorg.number as entryorg.number,entryentity.entryorg.name as entryorg.name, entryentity.entrydiffmode as entrydiffmode,entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath,entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq";
    /**
     * 合并报表链接
     */
    private static final String RPT_LINK = UrlService.getDomainContextUrl() + "?formId=bcm_cslreportprocess&reportId=";

    /**
     * Only the confirm and cancel buttons get click listeners; click dispatches on their keys.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    /**
     * Seeds the content and explain fields with text built from the placeholder tokens, so the
     * user starts from a template that sendMsgByEntryData can fill in per entry.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, String> messageParam = getMessageParam();
        // The first format slot gets six tokens joined with no separator (scheme, own org,
        // scenario, year, period, template); the second gets the opposite-org token; the third
        // gets the mark token.
        String content = String.format(ResManager.loadKDString("你好，你已填报的%1$s的数据与对方%2$s对账存在差异，请确认差异信息：%3$s。","CheckSmartNoticePlugin_1","fi-bcm-formplugin",new Object[]{}),messageParam.get("cslscheme") + messageParam.get("mcOrg") + messageParam.get("scenario") + messageParam.get("year") + messageParam.get("period") + messageParam.get("checkTmpl"),messageParam.get("icOrg"),messageParam.get("mark"));
        this.getModel().setValue("content", content);
        // The explanation lists the seven context tokens joined by the enumeration comma, and
        // lists the mark token separately.
        this.getModel().setValue("explain", String.format(ResManager.loadKDString("说明：其中需按所选对账记录解析成具体维度成员的请按特定格式填写，目前可支持：%1$s和%2$s。","CheckSmartNoticePlugin_2","fi-bcm-formplugin",new Object[]{}),String.join("、",messageParam.get("cslscheme"), messageParam.get("mcOrg"), messageParam.get("scenario"), messageParam.get("year"), messageParam.get("period"), messageParam.get("checkTmpl"), messageParam.get("icOrg")),messageParam.get("mark")));
    }

    /**
     * Routes button clicks by control key; any other key is ignored.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key) {
            case "btnok":
                // The view is closed by sendSmartNotice once sending is done, so validation errors
                // keep it open.
                this.sendSmartNotice();
                break;
            // Cancel closes the dialog without querying or sending anything.
            case "btncancel":
                this.getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * Validates the side choice and the content, loads the selected records, sends at most two
     * notices per record, reports the results on the parent view, writes a log entry and closes.
     */
    private void sendSmartNotice() {
        // These checkboxes pick whether the own-side entry, the opposite-side entry, or both are
        // notified.
        Boolean issendmy = (Boolean)this.getModel().getValue("issendmy");
        Boolean issendop = (Boolean)this.getModel().getValue("issendop");
        // At least one side must be chosen; otherwise nothing is queried and the form stays open.
        if (!issendmy && !issendop) {
            this.getView().showErrorNotification(ResManager.loadKDString("至少选择其中一方发送通知。","CheckSmartNoticePlugin_3","fi-bcm-formplugin",new Object[]{}));
        } else {
            // Blank or whitespace-only content is rejected at the else branch below, and the form
            // stays open.
            Object content = this.getModel().getValue("content");
            if (content != null && !StringUtils.isBlank(content.toString())) {
                // The opener supplies the selected check record ids and the model id as custom
                // parameters.
                List<Long> checkId = (List)this.getFormCustomParam("ids");
                Long modelId = (Long)this.getFormCustomParam("KEY_MODEL_ID");
                // Non-system dimensions of the model, in dseq order; getDimMemberMap reads each
                // one's fieldmapped column from the entry.
                DynamicObjectCollection userDefineDims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension", (new QFBuilder()).add("model", "=", this.getModelId()).add("issysdimension", "=", false).toArray(), "dseq");
                // Selecting header fields together with entry fields returns one row per entry,
                // with the header values repeated on every row of the same record.
                DynamicObjectCollection checkrecords = QueryServiceHelper.query("bcm_checkrecord", "id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number,entity.id,entity.number,entity.name,entity.longnumber,entity.cslscheme.name,myentity.id,myentity.number,myentity.name, oppositeentity.id,oppositeentity.number,oppositeentity.name,cvtdifmoney, adjustnumber, diffmode, status, isautoelim, modifier.name, modifytime, mark,entryentity.id as entryid,entryentity.entrydebitaccout.id as entrydebitaccout.id,entryentity.entrydebitaccout.number as entrydebitaccout.number,entryentity.entrydebitaccout.name as entrydebitaccout.name,entryentity.entrymyaccount.id as entrymyaccount.id,entryentity.entrycreditaccout.id as entrycreditaccout.id,entryentity.entrycreditaccout.number as entrycreditaccout.number,entryentity.entrycreditaccout.name as entrycreditaccout.name,entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,entryentity.entryaudittrail.id as entryaudittrail.id,entryentity.entryaudittrail.number as entryaudittrail.number,entryentity.entryaudittrail.name as entryaudittrail.name,entryentity.entrychangetype.id as entrychangetype.id,entryentity.entrychangetype.number as entrychangetype.number,entryentity.entrychangetype.name as entrychangetype.name,entryentity.entrydim1.id as entrydim1.id,entryentity.entrydim1.number as entrydim1.number,entryentity.entrydim1.name as entrydim1.name,entryentity.entrydim2.id as entrydim2.id,entryentity.entrydim2.number as entrydim2.number,entryentity.entrydim2.name as entrydim2.name,entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim3.number as entrydim3.number,entryentity.entrydim3.name as entrydim3.name,entryentity.entrydim4.id as entrydim4.id,entryentity.entrydim4.number as entrydim4.number,entryentity.entrydim4.name as entrydim4.name,entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim5.number as entrydim5.number,entryentity.entrydim5.name as entrydim5.name,entryentity.entrydim6.id as entrydim6.id,entryentity.entrydim6.number as entrydim6.number,entryentity.entrydim6.name as entrydim6.name,entryentity.entrycompany.id as entrycompany.id,entryentity.entrycompany.number as entrycompany.number,entryentity.entrycompany.name as entrycompany.name,entryentity.entryprocess.id as entryprocess.id,entryentity.entryprocess.number as entryprocess.number,entryentity.entryprocess.name as entryprocess.name,entryentity.entrymultigaap.id as entrymultigaap.id,entryentity.entrymultigaap.number as entrymultigaap.number,entryentity.entrymultigaap.name as entrymultigaap.name,entryentity.entrydatasort.id as entrydatasort.id,entryentity.entrydatasort.number as entrydatasort.number,entryentity.entrydatasort.name as entrydatasort.name,entryentity.entryscene.id as entryscene.id,entryentity.entryscene.number as entryscene.number,entryentity.entryscene.name as entryscene.name,entryentity.entryyear.id as entryyear.id,entryentity.entryyear.number as entryyear.number,entryentity.entryyear.name as entryyear.name,entryentity.entryperiod.id as entryperiod.id,entryentity.entryperiod.number as entryperiod.number,entryentity.entryperiod.name as entryperiod.name,entryentity.entrymycompany.id as entrymycompany.id,entryentity.entrymycompany.number as entrymycompany.number,entryentity.entrymycompany.name as entrymycompany.name,entryentity.entryorg.id as entryorg.id,entryentity.entryorg.number as entryorg.number,entryentity.entryorg.name as entryorg.name, entryentity.entrydiffmode as entrydiffmode,entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath,entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as difftype,entryentity.seq as seq", new QFilter[]{new QFilter("id", "in", checkId)}, "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc");
                // Grouping by record id rebuilds one list of entry rows per record; the default
                // groupingBy map is a HashMap, so the loop below need not follow the query's sort
                // order.
                Map<Long, List<DynamicObject>> checkRecordMap = (Map)checkrecords.stream().collect(Collectors.groupingBy((e) -> {
                    return e.getLong("id");
                }));
                // A size mismatch means some selected ids returned no rows, e.g. 3 ids with one
                // deleted gives 2 groups. A repeated id in the list also fails this check. Nothing
                // is sent in that case and the dialog closes.
                if (checkRecordMap.size() != checkId.size()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("选中记录已删除，请刷新", "CheckMainPagePlugin_27", "fi-bcm-formplugin", new Object[0]));
                    this.getView().close();
                    return;
                }

                // Collects one result line per sent message across all records; if it stays empty,
                // the parent view shows a nothing-to-notify message instead.
                StringBuilder sb = new StringBuilder(16);
                // These must be the same tokens that afterCreateNewData put into the content, or
                // replace finds nothing to substitute.
                Map<String, String> messageParam = this.getMessageParam();

                for (Map.Entry<Long, List<DynamicObject>> checkRecord : checkRecordMap.entrySet()) {
                    List<DynamicObject> values = checkRecord.getValue();
                    // Entries with zero debit and zero credit are removed before a side is picked,
                    // so they are never notified.
                    values.removeIf((e) -> {
                        return this.isDiffitem(e);
                    });
                    // Sorting by seq makes findFirst below pick the lowest-seq remaining entry on
                    // each side.
                    values.sort(Comparator.comparing((e) -> {
                        return e.getInt("seq");
                    }));
                    // The own side is the first entry whose internal company number equals the
                    // record's opposite entity number; if there is none, no message is sent for
                    // this side.
                    if (issendmy) {
                        Optional<DynamicObject> myOptional = values.stream().filter((e) -> {
                            return Objects.equals(e.getString("entrycompany.number"), e.getString("oppositeentity.number"));
                        }).findFirst();
                        myOptional.ifPresent((dynamicObject) -> {
                            this.sendMsgByEntryData(content, modelId, userDefineDims, messageParam, dynamicObject, sb);
                        });
                    }

                    // The opposite side is the first entry whose internal company number differs
                    // from the record's opposite entity number.
                    if (issendop) {
                        Optional<DynamicObject> opOptional = values.stream().filter((e) -> {
                            return !Objects.equals(e.getString("entrycompany.number"), e.getString("oppositeentity.number"));
                        }).findFirst();
                        opOptional.ifPresent((dynamicObject) -> {
                            this.sendMsgByEntryData(content, modelId, userDefineDims, messageParam, dynamicObject, sb);
                        });
                    }
                }

                // Results go to the parent view because this view is closed right after.
                if (sb.length() > 0) {
                    this.getView().getParentView().showMessage(ResManager.loadKDString("对账通知发送结果","CheckSmartNoticePlugin_15","fi-bcm-formplugin",new Object[]{}), sb.toString(), MessageTypes.Default);
                } else {
                    this.getView().getParentView().showMessage(ResManager.loadKDString("对账通知发送结果","CheckSmartNoticePlugin_15","fi-bcm-formplugin",new Object[]{}), ResManager.loadKDString("暂无可通知对象。","CheckSmartNoticePlugin_16","fi-bcm-formplugin",new Object[]{}), MessageTypes.Default);
                }

                // The log entry is written whenever this point is reached, even if no message was
                // sent.
                this.writeLog(ResManager.loadKDString("对账智能通知","CheckSmartNoticePlugin_17","fi-bcm-formplugin",new Object[]{}), ResManager.loadKDString("发送对账智能通知成功。","CheckSmartNoticePlugin_18","fi-bcm-formplugin",new Object[]{}));
                this.getView().close();
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请输入通知内容。","CheckSmartNoticePlugin_4","fi-bcm-formplugin",new Object[]{}));
            }
        }
    }

    /**
     * True when both amounts are numerically zero. compareTo ignores scale, so a debit of 0.00 and
     * a credit of 0 still count as zero, where equals would not.
     */
    private boolean isDiffitem(DynamicObject entry) {
        BigDecimal debit = entry.getBigDecimal("entrydebit");
        BigDecimal credit = entry.getBigDecimal("entrycredit");
        return BigDecimal.ZERO.compareTo(debit) == 0 && BigDecimal.ZERO.compareTo(credit) == 0;
    }

    /**
     * Resolves the entry's dimension members, asks LinkQueryUtil for link parameters, and uses its
     * "tem" template id to find one report entity. It sends only when that report exists and has a
     * non-zero modifier id; otherwise it returns silently and adds nothing to sb.
     */
    private void sendMsgByEntryData(Object content, Long modelId, DynamicObjectCollection userDefineDims, Map<String, String> messageParam, DynamicObject entry, StringBuilder sb) {
        Map<String, String> dimMemberMap = this.getDimMemberMap(userDefineDims, entry);
        // A null result means no link parameters were returned for these members, and nothing is
        // sent for this entry.
        Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(this.getModelId(), dimMemberMap, null);
        if (linkParam != null) {
            Long templateId = (Long)linkParam.get("tem");
            QFBuilder builder = new QFBuilder();
            builder.and("entity.number", "=", entry.getString("entryorg.number"));
            builder.and("template", "=", templateId);
            // The currency comes from the conversion path parsed in getDimMemberMap; it is absent
            // from the map when both paths are blank.
            builder.and("currency.number", "=", dimMemberMap.get(PresetConstant.CURRENCY_DIM));
            builder.and("model", "=", modelId);
            builder.and("scene", "=", entry.getLong("entryscene.id"));
            builder.and("fyear", "=", entry.getLong("entryyear.id"));
            builder.and("period", "=", entry.getLong("entryperiod.id"));
            DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity", "id,template.name,template.id,modifier.id,modifier.name", builder.toArray());
            // A modifier id of 0 means there is no user to receive the message, so the report is
            // skipped.
            if (report != null && report.getLong("modifier.id") != 0L) {
                String title = ResManager.loadKDString("合并报表对账消息通知","CheckSmartNoticePlugin_13","fi-bcm-formplugin",new Object[]{});
                // Falls back to the entry org name when the own-company name is empty.
                String myOrgName = StringUtils.isNotEmpty(entry.getString("entrymycompany.name")) ? entry.getString("entrymycompany.name") : entry.getString("entryorg.name");
                // Each token is replaced everywhere it appears with its bracketed value. For
                // example, the scenario token becomes "[Actual]" for a scene named Actual. The
                // mark token becomes an empty string when the record has no mark. Tokens the user
                // deleted or edited are left as they are.
                String msgContent = content.toString().replace(messageParam.get("cslscheme"), this.formateParam(entry.getString("entity.cslscheme.name"))).replace(messageParam.get("mcOrg"), this.formateParam(myOrgName)).replace(messageParam.get("scenario"), this.formateParam(entry.getString("entryscene.name"))).replace(messageParam.get("year"), this.formateParam(entry.getString("entryyear.name"))).replace(messageParam.get("period"), this.formateParam(entry.getString("entryperiod.name"))).replace(messageParam.get("checkTmpl"), this.formateParam(entry.getString("checktmpl.name"))).replace(messageParam.get("icOrg"), this.formateParam(entry.getString("entrycompany.name"))).replace(messageParam.get("mark"), StringUtils.isNotEmpty(entry.getString("mark")) ? this.formateParam(entry.getString("mark")) : "");
                // The single recipient is the report's modifier, and the link opens the
                // consolidation report page with this report's id appended to RPT_LINK.
                MessageBcmServiceHelper.sendSystemMessage(title, msgContent, Lists.newArrayList(new Long[]{report.getLong("modifier.id")}), RPT_LINK + report.getLong("id"));
                // One line per notice naming the org, the report template and the recipient;
                // newline-separated for the result dialog.
                sb.append(String.format(ResManager.loadKDString("组织[%1$s] 报表[%2$s] 编制人[%3$s] 已发送通知。","CheckSmartNoticePlugin_14","fi-bcm-formplugin",new Object[]{}),entry.getString("entryorg.name"),report.getString("template.name"),report.getString("modifier.name"))).append("\n");
            }

        }
    }

    /**
     * Builds a map from dimension number to member number for one entry, which LinkQueryUtil and
     * the report query use. Optional dimensions are added only when the entry has a value for
     * them.
     */
    private Map<String, String> getDimMemberMap(DynamicObjectCollection userDefineDims, DynamicObject entry) {
        Map<String, String> dimMemberMap = new HashMap(16);
        dimMemberMap.put(PresetConstant.ENTITY_DIM, entry.getString("entryorg.number"));
        if (StringUtils.isNotEmpty(entry.getString("entrymycompany.number"))) {
            dimMemberMap.put(PresetConstant.MYCOMPANY_DIM, entry.getString("entrymycompany.number"));
        }

        dimMemberMap.put(PresetConstant.INTERNALCOMPANY_DIM, entry.getString("entrycompany.number"));
        // The debit account is used when present; otherwise the credit account is used.
        dimMemberMap.put(PresetConstant.ACCOUNT_DIM, StringUtils.isNotEmpty(entry.getString("entrydebitaccout.number")) ? entry.getString("entrydebitaccout.number") : entry.getString("entrycreditaccout.number"));
        dimMemberMap.put(PresetConstant.SCENE_DIM, entry.getString("entryscene.number"));
        dimMemberMap.put(PresetConstant.FY_DIM, entry.getString("entryyear.number"));
        dimMemberMap.put(PresetConstant.PERIOD_DIM, entry.getString("entryperiod.number"));
        // The own-side conversion path takes priority; the opposite-side path is used only when
        // the own-side one is blank.
        String cvtpath = entry.getString("entrymycvtpath");
        if (StringUtils.isBlank(cvtpath)) {
            cvtpath = entry.getString("entryopcvtpath");
        }

        // the currency is the first node of the conversion path "A->B"
        if (StringUtils.isNotBlank(cvtpath)) {
            // For example, "CNY -> HKD" splits into "CNY " and " HKD", and trimming the first
            // gives "CNY". A path of just "->" splits into an empty array, which the length check
            // guards against.
            String[] strArry = cvtpath.split("->");
            if (strArry.length >= 1) {
                dimMemberMap.put(PresetConstant.CURRENCY_DIM, StringUtils.trim(strArry[0]));
            }
        }

        // The process member is always fixed to Rpt, whatever entryprocess holds on the entry.
        dimMemberMap.put(PresetConstant.PROCESS_DIM, "Rpt");
        // The audit trail, change type, multi-GAAP and data sort members are added only when
        // non-empty, so missing ones are left out of the map instead of being mapped to empty
        // strings.
        if (StringUtils.isNotEmpty(entry.getString("entryaudittrail.number"))) {
            dimMemberMap.put(PresetConstant.AUDITTRIAL_DIM, entry.getString("entryaudittrail.number"));
        }

        if (StringUtils.isNotEmpty(entry.getString("entrychangetype.number"))) {
            dimMemberMap.put(PresetConstant.CHANGETYPE_DIM, entry.getString("entrychangetype.number"));
        }

        if (StringUtils.isNotEmpty(entry.getString("entrymultigaap.number"))) {
            dimMemberMap.put(PresetConstant.RULE_DIM, entry.getString("entrymultigaap.number"));
        }

        if (StringUtils.isNotEmpty(entry.getString("entrydatasort.number"))) {
            dimMemberMap.put(PresetConstant.DATASORT_DIM, entry.getString("entrydatasort.number"));
        }

        // Each user-defined dimension reads its member from the entry column named after
        // fieldmapped. For example, fieldmapped dim3 reads entrydim3.number, an alias defined in
        // the entry part of the query. The entry is keyed by the dimension's own number.
        for (DynamicObject dim : userDefineDims) {
            String property = "entry" + dim.getString("fieldmapped");
            dimMemberMap.put(dim.getString("number"), entry.getString(property + ".number"));
        }

        return dimMemberMap;
    }

    /**
     * Returns a fresh map from logical key to localized placeholder token; the same keys drive
     * both the template built at creation and the substitution before sending.
     */
    private Map<String, String> getMessageParam() {
        Map<String, String> messageParam = new HashMap(5);
        messageParam.put("cslscheme", ResManager.loadKDString("【@组织视图】","CheckSmartNoticePlugin_5","fi-bcm-formplugin",new Object[]{}));
        messageParam.put("mcOrg", ResManager.loadKDString("【@本方单位】","CheckSmartNoticePlugin_6","fi-bcm-formplugin",new Object[]{}));
        messageParam.put("scenario", ResManager.loadKDString("【@情景】","CheckSmartNoticePlugin_7","fi-bcm-formplugin",new Object[]{}));
        messageParam.put("year", ResManager.loadKDString("【@财年】","CheckSmartNoticePlugin_8","fi-bcm-formplugin",new Object[]{}));
        messageParam.put("period", ResManager.loadKDString("【@期间】","CheckSmartNoticePlugin_9","fi-bcm-formplugin",new Object[]{}));
        messageParam.put("checkTmpl", ResManager.loadKDString("【@对账模板】","CheckSmartNoticePlugin_10","fi-bcm-formplugin",new Object[]{}));
        messageParam.put("icOrg", ResManager.loadKDString("【@对方单位】","CheckSmartNoticePlugin_11","fi-bcm-formplugin",new Object[]{}));
        messageParam.put("mark", ResManager.loadKDString("【@备注信息】","CheckSmartNoticePlugin_12","fi-bcm-formplugin",new Object[]{}));
        return messageParam;
    }

    /**
     * Wraps a value in square brackets, e.g. "Actual" becomes "[Actual]", so substituted values
     * stand out in the message text.
     */
    private String formateParam(String value) {
        return String.format("[%s]", value);
    }
}
