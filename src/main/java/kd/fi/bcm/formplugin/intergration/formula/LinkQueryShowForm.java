/*
 * Builds and opens the drill-down target of a formula link query, either a report or a bill list,
 * chosen by isOpenRpt. Each builder reads org, accountbookstype, account or cashflow, currency and
 * fetchtype from the shared params map and looks up the accounting book through FormulaAnalyze. It
 * then stores the book's periodtype back into params before asking FormulaAnalyze for the current
 * period. The formula's dimension text becomes filters through getFilters. Account ids parsed from
 * the formula collect in the shared accountIds set. showForm opens the target in the current view,
 * while sendFormAction opens it in the parent view and then sends the form action to that parent.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import com.alibaba.fastjson.JSONArray;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.common.util.DateUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 公式联查通用表单
 */
public class LinkQueryShowForm {
    private static final Log log = LogFactory.getLog(LinkQueryShowForm.class);
    /**
     * True selects getReportShowParameter and false selects getListShowParameter, in both showForm
     * and sendFormAction.
     */
    private boolean isOpenRpt;
    private IFormView formView;
    private String formId;
    /**
     * Written as well as read: every builder puts the book's periodtype into this map.
     */
    private Map<String, Object> params;
    /**
     * Nothing here ever clears this set, so a second build on the same instance filters by the
     * union of all ids parsed so far.
     */
    private Set<Long> accountIds;
    // 显示数量的取数字段
    private String[] fetchTypeQTY = {"QC", "QY", "QJF", "QDF", "CY", "QJL", "QDL"};

    /**
     * Defaults to list mode with a fresh, empty account set.
     */
    public LinkQueryShowForm(IFormView formView, String formId, Map<String, Object> params) {
        this(formView, formId, params, false, null);
    }

    public LinkQueryShowForm(IFormView formView, String formId, Map<String, Object> params, boolean isOpenRpt, Set<Long> accountIds) {
        this.formView = formView;
        this.formId = formId;
        this.params = params;
        this.isOpenRpt = isOpenRpt;
        // A null account set is replaced by an empty one. The builders add to this set, so a set
        // passed in by the caller is filled in place.
        this.accountIds = accountIds == null ? new HashSet<Long>(16) : accountIds;
    }

    public void showForm() {
        // The parameter is built at call time, so a missing book, period or account throws
        // KDBizException before anything is opened.
        formView.showForm(isOpenRpt ? getReportShowParameter() : getListShowParameter());
    }

    public void sendFormAction() {
        IFormView parentView = formView.getParentView();
        // The target is placed on the parent view before sendFormAction is called with that
        // parent. getCashflowReportShowParameter uses the same sequence when flag is false.
        parentView.showForm(isOpenRpt ? getReportShowParameter() : getListShowParameter());
        formView.sendFormAction(parentView);
    }

    /**
     * 按现金流量项目创建报表联查参数并打开报表
     *
     * @param flag true 时在当前视图打开，否则在父视图打开
     */
    public void getCashflowReportShowParameter(boolean flag) {
        // Values pass through String.valueOf before Long.valueOf, so an absent key becomes the
        // text "null" and fails with NumberFormatException, not KDBizException.
        Long orgId = Long.valueOf(String.valueOf(params.get("org")));
        Long accountbookstype = Long.valueOf(String.valueOf(params.get("accountbookstype")));
        DynamicObject bookInfo = FormulaAnalyze.getBookObject(orgId, accountbookstype);
        if (bookInfo == null)
            throw new KDBizException(ResManager.loadKDString("找不到会计账簿。", "LinkQueryShowForm_0", "fi-bcm-formplugin", new Object[0]));
        FilterInfo filter = new FilterInfo();
        // Only element 0 of the parsed cashflow text is used, as the item number. The remaining
        // elements are dimension/value pairs that getFilters reads further down.
        String cashflowStr = FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("cashflow").toString())[0];
        DynamicObject queryOne = QueryServiceHelper.queryOne("gl_cashflowitem", "level", new QFilter[]{new QFilter("number", "=", cashflowStr)});
        if (queryOne == null)
            throw new KDBizException(ResManager.loadKDString("找不到现金流量项目。", "LinkQueryShowForm_1", "fi-bcm-formplugin", new Object[0]));
        // The item's level from gl_cashflowitem becomes the report's itemlevel.
        filter.addFilterItem("itemlevel", queryOne.getString("level"));
        filter.addFilterItem("org", orgId);
        filter.addFilterItem("booktype", bookInfo.getLong("bookstype.id"));
        filter.addFilterItem("periodtype", bookInfo.getLong("periodtype.id"));
        Long accountingsysId = bookInfo.getLong("accountingsys.id");
        DynamicObject one = QueryServiceHelper.queryOne("bd_accountingsysviewsch", "id", new QFilter("accountingsys", "=", accountingsysId).toArray());
        if (one == null)
            throw new KDBizException(ResManager.loadKDString("找不到核算组织视图。", "LinkQueryShowForm_2", "fi-bcm-formplugin", new Object[0]));
        filter.addFilterItem("orgview", one.getLong("id"));
        filter.addFilterItem("accounttable", bookInfo.getLong("accounttable.id"));
        filter.addFilterItem("issubstractpl", true);

        //取会计期间维度
        params.put("periodtype", bookInfo.getLong("periodtype.id"));
        // When params is passed here it already holds the book's periodtype. Each builder does
        // this put before calling getCorrentPeriod.
        DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(params);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取到区间", "LinkQueryShowForm_3", "fi-bcm-formplugin", new Object[0]));
        }
        // Start and end are the same period, so the report covers exactly one period, bounded by
        // that period's begin and end dates.
        filter.addFilterItem("startperiod", dynamicObject.getLong("id"));
        filter.addFilterItem("endperiod", dynamicObject.getLong("id"));

        filter.addFilterItem("datebegin", dynamicObject.getDate("begindate"));
        filter.addFilterItem("dateend", dynamicObject.getDate("enddate"));

        // accountlevel is the maxlevel of the book's account table.
        filter.addFilterItem("accountlevel", QueryServiceHelper.queryOne("bd_accounttable", "maxlevel", new QFilter("id", "=", Long.valueOf(bookInfo.getLong("accounttable.id"))).toArray()).getString("maxlevel"));
        // The equals("") test runs first, so parseLong never sees an empty string. Both "" and "0"
        // fall back to the book's base currency id, passed as a string, while "42" is passed
        // through unchanged.
        if (params.get("currency").toString().equals("") || Long.parseLong(params.get("currency").toString()) == 0L) {
            filter.addFilterItem("currency", String.valueOf(bookInfo.getLong("basecurrency.id")));
        } else {
            filter.addFilterItem("currency", params.get("currency"));
        }
        // showqty is true only for a quantity fetch type. For example, "QJF" gives true and any
        // code outside fetchTypeQTY gives false.
        filter.addFilterItem("showqty", Arrays.asList(fetchTypeQTY).contains(params.get("fetchtype").toString()));
        filter.addFilterItem("isquerybyperiod", true);
        //  核算维度/辅助核算维度
        String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("cashflow").toString());
        List<FilterItemInfo> ass = getFilters(flexProp, FilterItemInfo.class);
        filter.setFlexFilterItems(ass);
        filter.addFilterItem("showassist", true);
        filter.addFilterItem("showorg", true);
        filter.addFilterItem("orgtype", "1");

        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        log.info("LinkQueryShowForm.getCashflowReportShowParameter:" + filter.toString());
        // 表单属性设置
        ReportShowParameter reportParams = new ReportShowParameter();
        reportParams.setFormId(formId);
        reportParams.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        reportParams.setQueryParam(queryParam);
        // true opens the report in the current view; false opens it in the parent view and then
        // sends the form action.
        if (flag) {
            formView.showForm(reportParams);
        } else {
            IFormView parentView = formView.getParentView();
            parentView.showForm(reportParams);
            formView.sendFormAction(parentView);
        }
    }


    /**
     * 创建公式联查参数描述报表的联查参数
     *
     * @return 目标描述报表的联查参数
     */
    public ReportShowParameter getReportShowParameter() {
        Long orgId = Long.valueOf(String.valueOf(params.get("org")));
        Long accountbookstype = Long.valueOf(String.valueOf(params.get("accountbookstype")));
        DynamicObject bookInfo = FormulaAnalyze.getBookObject(orgId, accountbookstype);
        if (bookInfo == null)
            throw new KDBizException(ResManager.loadKDString("找不到科目余额表", "LinkQueryShowForm_4", "fi-bcm-formplugin", new Object[0]));
        // Stored before the getCorrentPeriod call below.
        params.put("periodtype", bookInfo.getLong("periodtype.id"));
        // Only a bracketed first element yields ids. For "[1001, 1002]", the brackets are stripped
        // and each part is trimmed, parsed and added, so accountId ends as 1002. "[1001]" adds
        // just 1001. Unbracketed text leaves accountId at 0, and the method then throws.
        String accountStr = FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("account").toString())[0];
        Long accountId = 0L;
        if (accountStr.contains("[")) {
            accountStr = accountStr.substring(1, accountStr.length() - 1);
            if (accountStr.contains(",")) {
                String[] split = accountStr.split(",");
                for (int i = 0; i < split.length; i++) {
                    accountId = Long.parseLong(split[i].trim());
                    accountIds.add(Long.parseLong(split[i].trim()));
                }
            } else {
                accountIds.add(Long.parseLong(accountStr));
                accountId = Long.parseLong(accountStr);
            }
        }
        String level = "1";
        // accountId works as a flag that at least one id was parsed. The query then uses the whole
        // accountIds set, including ids left by earlier calls on this instance.
        if (accountId != 0) {
            QFBuilder qf = new QFBuilder();
            qf.add("id", "in", accountIds);
            DynamicObjectCollection objects = QueryServiceHelper.query("bd_accountview", "id,level", qf.toArray());
            if (objects == null || objects.size() == 0)
                throw new KDBizException(ResManager.loadKDString("该科目信息不存在，请在总账基础资料中完善。", "LinkQueryShowForm_5", "fi-bcm-formplugin", new Object[0]));
            // level becomes the numeric maximum of the found accounts' levels, starting from "1".
            // For example, levels 2 and 4 give "4".
            for (DynamicObject dyo : objects) {
                String level1 = dyo.getString("level");
                if (Integer.parseInt(level) < Integer.parseInt(level1)) {
                    level = level1;
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("该科目信息不存在，请在总账基础资料中完善。", "LinkQueryShowForm_5", "fi-bcm-formplugin", new Object[0]));
        }
        // 查询条件对象
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("org", orgId); // 组织
        filter.addFilterItem("booktype", bookInfo.getLong("bookstype.id")); // 账簿类型
        filter.addFilterItem("periodtype", bookInfo.getLong("periodtype.id")); // 期间类型
        DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(params);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取到区间", "LinkQueryShowForm_3", "fi-bcm-formplugin", new Object[0]));
        }
        // A non-positive period id falls back to the book's current period for both start and end.
        Long cuPeriodId = Long.valueOf(String.valueOf(dynamicObject.getLong("id")));
        filter.addFilterItem("startperiod", cuPeriodId > 0 ? cuPeriodId : bookInfo.getLong("curperiod.id")); // 期间
        filter.addFilterItem("endperiod", cuPeriodId > 0 ? cuPeriodId : bookInfo.getLong("curperiod.id")); // 期间
        filter.addFilterItem("accounttable", bookInfo.getLong("accounttable.id")); // 科目表
        // The whole id set is passed, not only accountId.
        filter.addFilterItem("account", accountIds); // 科目
        filter.addFilterItem("accountlevel", level); // 科目级别
        filter.addFilterItem("searchtype", "1");

        // Unlike the cashflow path, only an empty currency falls back here, to the literal
        // "basecurrency"; "0" is passed as it is.
        if (!params.get("currency").toString().equals("")) {
            filter.addFilterItem("currency", params.get("currency"));
        } else {
            filter.addFilterItem("currency", "basecurrency");
        }
        filter.addFilterItem("showqty", Arrays.asList(fetchTypeQTY).contains(params.get("fetchtype").toString()));
        //  核算维度/辅助核算维度
        String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("account").toString());
        List<FilterItemInfo> ass = getFilters(flexProp, FilterItemInfo.class);
        filter.setFlexFilterItems(ass);
        // 查询参数对象
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        log.info("LinkQueryShowForm.getReportShowParameter:" + filter.toString());
        // 表单属性设置
        ReportShowParameter reportParams = new ReportShowParameter();
        reportParams.setFormId(formId);
        reportParams.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        reportParams.setQueryParam(queryParam);
        return reportParams;
    }

    /**
     * 创建公式联查参数描述单据的联查参数
     *
     * @return 目标描述单据的联查参数
     */
    public ListShowParameter getListShowParameter() {
        // org stays a string, both in the custom params and in the QFilter below.
        String orgId = String.valueOf(params.get("org"));
        Long accountbookstype = Long.valueOf(String.valueOf(params.get("accountbookstype")));
        DynamicObject bookInfo = FormulaAnalyze.getBookObject(Long.parseLong(orgId), accountbookstype);
        if (bookInfo == null)
            throw new KDBizException(ResManager.loadKDString("找不到科目余额表", "LinkQueryShowForm_4", "fi-bcm-formplugin", new Object[0]));
        params.put("periodtype", bookInfo.getLong("periodtype.id"));
        ListShowParameter listParams = new ListShowParameter();
        listParams.setBillFormId(formId);
        // The list opens in the generic bos_list form, showing bills of formId.
        listParams.setFormId("bos_list");

        DynamicObject dynamicObject = FormulaAnalyze.getCorrentPeriod(params);
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("无法获取到区间", "LinkQueryShowForm_3", "fi-bcm-formplugin", new Object[0]));
        }

        DateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        JSONArray jsonArray = new JSONArray();
        try {
            // Formatting normalizes the period dates to yyyy-MM-dd. Any failure
            // falls back to the first and last day of the current month.
            String begindate = format1.format(dynamicObject.getDate("begindate"));
            String enddate = format1.format(dynamicObject.getDate("enddate"));
            jsonArray.add(begindate);
            jsonArray.add(enddate);
        } catch (Exception e) {
            jsonArray = new JSONArray();
            jsonArray.add(format1.format(DateUtils.getThisMonthFirstDay()));
            jsonArray.add(format1.format(DateUtils.getThisMonthEndDay()));
        }
        // bookeddate is a two-element JSON array of yyyy-MM-dd strings, either the period's dates
        // or the current month's fallback.
        listParams.setCustomParam("bookeddate", jsonArray);
        listParams.setCustomParam("org", orgId);
        listParams.setCustomParam("booktype", String.valueOf(params.get("accountbookstype")));
        String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(params.get("account").toString());
        List<QFilter> ass = getFilters(flexProp, QFilter.class);
        // The list filter keeps bills of this org and book type whose billstatus is not "A" and
        // whose bookeddate lies within the period, inclusive at both ends. These date conditions
        // use the period's raw dates, not the month fallback.
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("billstatus", "<>", "A"));
        filter.and(new QFilter("booktype", "=", String.valueOf(accountbookstype)));
        filter.and(new QFilter("bookeddate", ">=", dynamicObject.getDate("begindate")));
        filter.and(new QFilter("bookeddate", "<=", dynamicObject.getDate("enddate")));
        // Unlike the report builder, an unbracketed first element is also taken as one id. So
        // "1001" adds 1001, while "[1001,1002]" adds both.
        if (flexProp[0].contains("[")) {
            String substring = flexProp[0].substring(1, flexProp[0].length() - 1);
            if (substring.contains(",")) {
                String[] split = substring.split(",");
                for (int i = 0; i < split.length; i++) {
                    accountIds.add(Long.parseLong(split[i].trim()));
                }
            } else {
                accountIds.add(Long.parseLong(substring.trim()));
            }
        } else {
            accountIds.add(Long.parseLong(flexProp[0].trim()));
        }
        // The set is read after the additions above, so it also holds any ids from earlier calls
        // on this instance.
        filter.and(new QFilter("entries.account.id", "in", accountIds));
        // Each dimension filter from getFilters is ANDed onto the base filter.
        for (QFilter qFilter : ass) {
            filter.and(qFilter);
        }
        log.info("LinkQueryShowForm.getListShowParameter:" + filter.toString());
        // The combined filter is passed as a serialized string under "filter", together with a
        // fixed "source" marker.
        listParams.setCustomParam("filter", filter.toSerializedString());
        listParams.setCustomParam("source", "TransPLProgramsList");
        listParams.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return listParams;
    }

    /**
     * 设置过滤条件
     *
     * @param flexProp {核算维度，值1，值2,......}
     * @param tClass   过滤条件生成的对象类型
     * @return 目标过滤条件
     */
    private <T> List<T> getFilters(String[] flexProp, Class tClass) {
        // flexProp holds the account or item at index 0, followed by pairs of dimension type
        // number and value. That is why the loop starts at 1.
        List<T> ass = new ArrayList<>(10);
        QFBuilder qfBuilder = new QFBuilder();
        QFBuilder qfBuilder1 = new QFBuilder();
        // i is also advanced inside the body at ++i, so a found dimension consumes its value as
        // well. A number not found in bd_asstacttype skips only that element, and the next element
        // is tried as a dimension number.
        for (int i = 1; i < flexProp.length; i++) {
            HashSet<Long> vals = new HashSet<>(16);
            DynamicObject dyFlex = QueryServiceHelper.queryOne("bd_asstacttype", "flexfield,valuesource", new QFilter[]{new QFilter("number", "=", flexProp[i])});
            if (dyFlex != null) {
                int index = ++i;
                if (index <= (flexProp.length - 1)) {
                    String tempStr = flexProp[index];
                    // "@" puts null into vals and continues straight to the next pair, so no
                    // filter is added for this dimension and the builders are not cleared.
                    if ("@".equals(tempStr)) {
                        vals.add(null);
                        continue;
                    } else if (tempStr.contains("[") && tempStr.contains("]")) {
                        tempStr = tempStr.substring(1, tempStr.length() - 1);
                        if (tempStr.contains(",") && (tempStr.split(",").length == 2)) {
                            qfBuilder.add("number", ">=", tempStr.split(",")[0]);
                            qfBuilder.and("number", "<=", tempStr.split(",")[1]);

                            qfBuilder1.add("internal_company.number", ">=", tempStr.split(",")[0]);
                            qfBuilder1.and("internal_company.number", "<=", tempStr.split(",")[1]);
                        } else {
                            throw new KDBizException(ResManager.loadKDString("核算维度填写错误，当公式中的核算维度为连续类型时，格式为[a,b]", "LinkQueryShowForm_6", "fi-bcm-formplugin", new Object[0]));
                        }
                    } else if (tempStr.contains(",")) {
                        // A comma list such as "A,B" becomes an "in" condition, and a plain
                        // non-empty value becomes "=". An empty value adds no condition, so no
                        // member query runs.
                        qfBuilder.add("number", "in", tempStr.split(","));
                        qfBuilder1.and("internal_company.number", "in", tempStr.split(","));
                    } else if (StringUtils.isNotEmpty(tempStr)) {
                        qfBuilder.add("number", "=", tempStr);
                        qfBuilder1.and("internal_company.number", "=", tempStr);
                    }
                    if (qfBuilder.size() > 0) {
                        // Member ids are looked up by number in the dimension's valuesource
                        // entity. If none match, the query is retried with the
                        // internal_company.number conditions, and every returned id goes into
                        // vals.
                        DynamicObjectCollection dyMemberS = QueryServiceHelper.query(dyFlex.getString("valuesource"), "id", qfBuilder.toArray());
                        if (dyMemberS.size() == 0)
                            dyMemberS = QueryServiceHelper.query(dyFlex.getString("valuesource"), "id", qfBuilder1.toArray());
                        for (DynamicObject dyMember : dyMemberS) {
                            vals.add(dyMember.getLong("id"));
                        }
                    }
                }
                // Builds either a report flex filter or a list QFilter on
                // assgrp_<flexfield>.<valuesource>.id. If the value is missing or empty, vals
                // stays empty and the filter is still added.
                if (tClass == FilterItemInfo.class) {
                    ass.add((T) new FilterItemInfo(dyFlex.getString("flexfield"), vals, "="));
                } else {
                    ass.add((T) new QFilter(String.format("assgrp_%s.%s.id",
                            dyFlex.getString("flexfield"), dyFlex.getString("valuesource")), "in", vals));
                }
                // Both builders are cleared so one dimension's conditions do not leak into the
                // next.
                qfBuilder.clear();
                qfBuilder1.clear();
            }
        }
        return ass;
    }
}
