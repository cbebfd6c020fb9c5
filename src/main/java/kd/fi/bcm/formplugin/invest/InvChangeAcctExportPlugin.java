/*
 * Exports the records that match a filter set to an Excel file, and returns whatever
 * ExportUtil.export produces. The public export loads the records from cache. For bcm_invrelation
 * and bcm_dynamicstockratio it fills each row's template number and name text fields. For
 * bcm_invrelation it also fills organisation names for the period, the consolidation scheme, long
 * numbers and the confirm scale. The private export turns the rows into JSON, rewrites display
 * fields and rebuilds template rows from that text, then hands off to ExportUtil with column
 * format overrides and a file name built by genFileName.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.invest.InvSheetTemplateService;
import kd.fi.bcm.business.invest.api.helper.InvRelationSearchHelper;
import kd.fi.bcm.business.invest.helper.InvRelationTypeHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ChangeEnum;
import kd.fi.bcm.common.enums.YesOrNoEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.jetbrains.annotations.NotNull;

public class InvChangeAcctExportPlugin extends AbstractBaseFormPlugin {

    /**
     * With no filters the user gets an error notification and null is returned. For
     * bcm_invrelation, orgnum is parsed as the id of a bcm_cslscheme record rather than used as an
     * organisation number.
     */
    public String export(String routeAppId, String formId, Long modelId, QFilter[] filterParams, Long template, String entityName, String orgnum) throws IOException {
        if (filterParams == null) {
            getView().showErrorNotification(ResManager.loadKDString("请选择投资公司/被投资公司", "InvChangeAcctExportPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return null;
        } else {
            // The adjust map is built before any form-specific branch, so the scale columns are
            // exported as text for every form.
            Map<String, Map> adjustMap = this.buildAdjustMap();
            QFBuilder qfBuilder = new QFBuilder();
            Arrays.stream(filterParams).forEach((filterParam) -> qfBuilder.add(filterParam));
            // Filters are merged into one builder and the matching records are read from cache;
            // when nothing matches, enrichment is skipped but an export still runs on the empty
            // array.
            DynamicObject[] arrDimMapping = (BusinessDataServiceHelper.loadFromCache(formId, qfBuilder.toArray()).values().toArray(new DynamicObject[0]));
            Map<String, String> localeStringMap = new HashMap(16);
            if (arrDimMapping.length != 0) {
                Map<String, String> orgNameByFYAndPeriod = new HashMap();
                DynamicObject cslscheme = null;
                if (formId.equalsIgnoreCase("bcm_invrelation")) {
                    cslscheme = BusinessDataServiceHelper.loadSingle(Long.valueOf(orgnum), "bcm_cslscheme");
                    List<String> orgnumbers = new ArrayList();
                    // A row contributes numbers only when all three organisations are set; the
                    // list may hold repeated numbers when rows share organisations.
                    Arrays.stream(arrDimMapping).forEach((e) -> {
                        if (e.get("shareholder") != null && e.get("investeecompany") != null && e.get("orgunit") != null) {
                            orgnumbers.add(((DynamicObject) e.get("shareholder")).getString("number"));
                            orgnumbers.add(((DynamicObject) e.get("investeecompany")).getString("number"));
                            orgnumbers.add(((DynamicObject) e.get("orgunit")).getString("number"));
                        }

                    });
                    String modelNumber = MemberReader.findModelNumberById(modelId);
                    // Year, period and scenario come from the first row only, so names for every
                    // row are resolved as of that one year, period and scenario.
                    String yearnum = ((DynamicObject) arrDimMapping[0].get("year")).getString("number");
                    String periodnum = ((DynamicObject) arrDimMapping[0].get("period")).getString("number");
                    long scenarioId = ((DynamicObject) arrDimMapping[0].get("scenario")).getLong("id");
                    orgNameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(modelNumber, orgnumbers, yearnum, periodnum, scenarioId);
                    // Adds a dropdown format for the relation type column; this happens only for
                    // bcm_invrelation.
                    changeRelationTypeCombo(modelId, adjustMap);
                }

                if (formId.equalsIgnoreCase("bcm_invrelation") || formId.equalsIgnoreCase("bcm_dynamicstockratio")) {
                    // The template lookup map is built once for all rows rather than queried per
                    // row.
                    Map<Object, DynamicObject> temId2Dy = InvRelationSearchHelper.getNewTempId2Dy(Lists.newArrayList(arrDimMapping));
                    DynamicObject[] rows = arrDimMapping;
                    int rowCount = arrDimMapping.length;

                    for (int index = 0; index < rowCount; ++index) {
                        DynamicObject arr = rows[index];
                        // The callback fetches the template in use for a group id and number in
                        // this row's own year and period, and yields null when either is missing.
                        Pair<DynamicObjectCollection, DynamicObjectCollection> pair = InvRelationSearchHelper.getTempAndTempNewPair(arr, temId2Dy, (groupId, tempNumber) -> {
                            DynamicObject year = (DynamicObject) arr.get("year");
                            DynamicObject period = (DynamicObject) arr.get("period");
                            if (year != null && period != null) {
                                long yearId = year.getLong("id");
                                long periodId = period.getLong("id");
                                return InvSheetTemplateService.queryPeriodUseTempDyByGroupIdAndNumber(groupId, tempNumber, modelId, yearId, periodId);
                            } else {
                                return null;
                            }
                        });
                        // The old templates (p1) and new templates (p2) are turned into
                        // comma-joined numbers and display text on the row; the private export
                        // later reads the invelimtemplate pair back to rebuild the template list.
                        InvRelationSearchHelper.buildShowTxtAndConfig((Collection) pair.p1, (showTxt, config, configNumber) -> {
                            arr.set("invelimtemplatenumbers", configNumber);
                            arr.set("invelimtemplatenames", showTxt);
                        });
                        InvRelationSearchHelper.buildShowTxtAndConfigNew((Collection) pair.p2, (showTxt, config, configNumber) -> {
                            arr.set("effectnewtempnumbers", configNumber);
                            arr.set("effectnewtempnames", showTxt);
                        });
                        if (formId.equalsIgnoreCase("bcm_invrelation")) {
                            String shareholdernumber = arr.getString("shareholder.number");
                            String investeecompanynumber = arr.getString("investeecompany.number");
                            String orgunitnumber = arr.getString("orgunit.number");
                            String shareholderName = orgNameByFYAndPeriod.get(shareholdernumber);
                            String investeecompanyName = orgNameByFYAndPeriod.get(investeecompanynumber);
                            // A name versioned for the period wins; a blank one falls back to the
                            // name stored on the row.
                            shareholderName = !StringUtils.isBlank(shareholderName) ? shareholderName : arr.getString("shareholder.name");
                            investeecompanyName = !StringUtils.isBlank(investeecompanyName) ? investeecompanyName : arr.getString("investeecompany.name");
                            arr.set("shareholder.name", shareholderName);
                            arr.set("investeecompany.name", investeecompanyName);
                            // The organisation unit name has no fallback, so it is set to null
                            // when its number is not in the versioned map.
                            arr.set("orgunit.name", orgNameByFYAndPeriod.get(orgunitnumber));
                            arr.set("cslscheme", cslscheme);
                            arr.set("invorglnumber", arr.get("orgunit.longnumber"));
                            arr.set("investeelnumber", arr.get("investeecompany.longnumber"));
                            // For minimum and same-level relation types, the exported confirm
                            // scale is overwritten with the minimum confirm scale.
                            if (InvRelaTypeEnum.MinRelaType.getType().equals(arr.getString("invrelatype")) || InvRelaTypeEnum.SameLevelRelaType.getType().equals(arr.getString("invrelatype"))) {
                                arr.set("confirmscale", arr.getBigDecimal("minconfirmscale"));
                            }
                        }
                    }
                }
            }

            // For bcm_invrelation, orgnum held the scheme id, so it is cleared to keep it out of
            // the file name.
            if (formId.equalsIgnoreCase("bcm_invrelation")) {
                orgnum = null;
            }

            return this.export(arrDimMapping, template, routeAppId, formId, this.genFileName(template, formId, "", orgnum), adjustMap, localeStringMap);
        }
    }

    /**
     * All four scale columns share one format map instance, so a change to it would affect all of
     * them.
     */
    @NotNull
    private Map<String, Map> buildAdjustMap() {
        Map<String, Map> adjustfleds = new HashMap(16);
        Map<String, Object> format = new HashMap(16);
        format.put("InputType", "varchar");
        format.put("InputDesc", ResManager.loadKDString("文本", "InvChangeAcctExportPlugin_1", "fi-bcm-formplugin", new Object[0]));
        adjustfleds.put("confirmscale", format);
        adjustfleds.put("equvscale", format);
        adjustfleds.put("minconfirmscale", format);
        adjustfleds.put("sharescale", format);
        return adjustfleds;
    }

    /**
     * Each static relation type becomes one choice of the form "name # number"; for example, name
     * Parent and number 01 give "Parent # 01". The list replaces any earlier format for
     * invrelatype.
     */
    private void changeRelationTypeCombo(Long modelId, Map<String, Map> adjustMap) {
        HashMap<Object, Object> format = new HashMap(16);
        final JSONArray array = new JSONArray();
        final String split = " # ";
        InvRelationTypeHelper.consumeStaticRelationsType(modelId, (number, name, isUse) -> {
            array.add(String.join(split, name.getLocaleValue(), number));
        });
        format.put("InputType", array);
        adjustMap.put("invrelatype", format);
    }

    @NotNull
    private String export(DynamicObject[] arrDimMapping, Object template, String routeAppId, String formId, String fileName, Map<String, Map> adjustfleds, Map<String, String> localeStringMap) throws IOException {
        // Serialising to JSON lets the fields be rewritten as plain values without changing the
        // loaded entities.
        String json = SerializationUtils.toJsonString(arrDimMapping);
        JSONArray billArr = JSON.parseArray(json);

        for (int i = 0; i < billArr.size(); ++i) {
            JSONObject jsonObject = billArr.getJSONObject(i);
            boolean isSame;
            if ("bcm_invsharerela_report".equals(formId)) {
                // Keeps only the first seven characters of the invest date group; a shorter value
                // would throw here.
                jsonObject.put("investdategroup", jsonObject.getString("investdategroup").substring(0, 7));
                // When the row is not in the same month, the change type is removed, so that
                // column exports empty.
                isSame = jsonObject.getBoolean("issamemon");
                if (!isSame) {
                    jsonObject.put("invchangetype", null);
                }

                // The stored change index is mapped to its display name; an index matching none of
                // the three cases is left as it is.
                if (jsonObject.get("invchangetype") != null) {
                    JSONObject tempObject = jsonObject.getJSONObject("invchangetype");
                    String change = tempObject.getString("change");
                    if (ChangeEnum.NoChange.getIndex().equals(change)) {
                        tempObject.put("change", ChangeEnum.NoChange.getName());
                    } else if (ChangeEnum.Increase.getIndex().equals(change)) {
                        tempObject.put("change", ChangeEnum.Increase.getName());
                    } else if (ChangeEnum.Decrease.getIndex().equals(change)) {
                        tempObject.put("change", ChangeEnum.Decrease.getName());
                    }

                    jsonObject.put("invchangetype", tempObject);
                }

                // Any value other than the Yes index, including null, is exported as the No name.
                String iscontrol = jsonObject.getString("iscontrol");
                jsonObject.put("iscontrol", YesOrNoEnum.Yes.getIndex().equals(iscontrol) ? YesOrNoEnum.Yes.getName() : YesOrNoEnum.No.getName());
            }

            // The template list is rebuilt from the comma-separated text set earlier, pairing
            // entries by position; for example, numbers "T1,T2" and names "A,B" give rows T1/A and
            // T2/B. The text is set only for the two relation forms.
            String names = jsonObject.getString("invelimtemplatenames");
            String numbers = jsonObject.getString("invelimtemplatenumbers");
            if (!kd.bos.util.StringUtils.isEmpty(names)) {
                JSONArray templateObject = jsonObject.getJSONArray("invelimtemplate");
                templateObject.clear();
                String[] numberArr = numbers.split(",");
                String[] nameArr = names.split(",");
                // When the counts differ, no rows are added, so the list stays cleared and exports
                // empty.
                if (numberArr.length == nameArr.length) {
                    for (int j = 0; j < numberArr.length; ++j) {
                        JSONObject row = new JSONObject();
                        row.put("number", numberArr[j]);
                        row.put("name", nameArr[j]);
                        // Each row's fbasedataid points to the row object itself, which carries
                        // the number and name.
                        row.put("fbasedataid", row);
                        templateObject.add(row);
                    }
                }
            }
        }

        // The adjust map tells ExportUtil which columns to treat as text or as a choice list.
        return ExportUtil.export(billArr, template, routeAppId, formId, fileName, adjustfleds);
    }

    /**
     * Convenience overload that passes a null orgnum, so the file name gets no organisation
     * suffix.
     */
    public String export(String routeAppId, String formId, Long modelId, QFilter[] filterParams, Long template, String entityName) throws IOException {
        return this.export(routeAppId, formId, modelId, filterParams, template, entityName, (String) null);
    }

    /**
     * The name is the prefix plus either the import template name or, when there is none, the form
     * entity's display name. After that comes "_orgnum" if present, then month and day padded to
     * two digits, then ".xlsx". For example, template Rel, orgnum 1001, month 11 and day 4 give
     * "Rel_1001_1104.xlsx".
     */
    private String genFileName(Long template, String billFormId, String fileNamePrefix, String orgnum) {
        String fileName = fileNamePrefix;
        DynamicObject templateData = null;
        // A template id of zero or less means no template, so the form's display name is used.
        if (template > 0L) {
            templateData = BusinessDataServiceHelper.loadSingle(template, "bos_importtemplate");
        }

        String orgnumber;
        if (templateData != null) {
            fileName = fileName + templateData.get("name");
        } else {
            BillEntityType listEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(billFormId).getEntityTypeId());
            fileName = fileName + listEntityType.getDisplayName();
        }

        orgnumber = orgnum == null ? "" : "_" + orgnum;
        LocalDate now = LocalDate.now();
        fileName = fileName + String.format("%s_%02d%02d", orgnumber, now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
        return fileName;
    }
}
