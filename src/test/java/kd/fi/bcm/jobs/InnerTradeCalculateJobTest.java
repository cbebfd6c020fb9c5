package kd.fi.bcm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.bos.form.container.Tab;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.innertrade.report.AbstractIntrReportPlugin;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Inner trade: a template field's formula set on the template editor's formula list (FormulaListEditPlugin,
 * InnerTradeFormulaPlugin and the function pages) and calculated on the report's rows by its formula calculation
 * (IntrCslReportFillInPlugin btn_caculate, IntrMergeHelper, IntrCalculateFormulaHelper); the report information of a merged
 * report's row (IntrReportInfoPlugin) over the template's seller, purchaser and merge data models (IntrMergeContext).
 */
public class InnerTradeCalculateJobTest {
    private final JobHost host = new JobHost().signIn();

    @After
    public void restore() {
        host.restore();
    }

    /**
     * The tax field of the template is GEV("DM01@INTR_AMT")*0.1, the amount kept in the data model for the row's seller
     * and buyer, a tenth of it: E02 sells to E03 for 100, the report saved; the calculation fills the tax with 10.
     */
    @Test
    public void calculationFillsTheFormulaFieldOfEachRow() {
        long modelId = templateWithFormula(false, "gev", 1, "{\"%s\",\"%s\"}*0.1");
        saveTemplate(modelId);
        assertEquals("E02 E03 100 10", calculated(report(modelId, 0, "FY2026", "M_M01", "E02", "E03", "Sale", "100")));
    }

    /**
     * LYV("DM01@INTR_AMT") is last year's amount: the row of the same seller and buyer kept at the end of FY2025 (80,
     * the model's start year moved to it) fills the tax of FY2026's first period.
     */
    @Test
    public void lastYearsValueIsTheYearEndRowOfTheSameKeys() {
        long modelId = templateWithFormula(true, "lyv", 0, "{\"%s\",\"%s\"}");
        saveTemplate(modelId);
        report(modelId, 0, "FY2025", "M_M12", "E02", "E03", "Sale", "80");
        assertEquals("E02 E03 100 80", calculated(report(modelId, 0, "FY2026", "M_M01", "E02", "E03", "Sale", "100")));
    }

    /** A formula that names no function (a bare name) is refused on the formula page and is not handed back. */
    @Test
    public void formulaWithABareNameIsRefused() {
        templateWithFormula(false, "gev", 1, "{\"%s\",\"%s\"}*RATE");
        assertTrue(host.printed(), host.printed().contains("KDBizException: 请检查公式。"));
        AbstractFormView list = host.run("use bcm_papertpl_fieldlist");
        assertEquals(null, list.getModel().getValue("formula", 2));
    }

    /**
     * A detail template (usage 0, made on the template forms) whose seller model DM02 (business type and amount unique)
     * and purchaser model DM03 (business type and tax unique) differ from its merge node DM01 (business type unique):
     * the report information of a row of its merged report (bcm_innertradereport, displayInfo) shows each side's
     * unique fields, the merge side's as the buyer's, and the row's key over them.
     */
    @Test
    public void reportInformationShowsEachSidesUniqueFields() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long[] models = sideModels(modelId);
        long merge = models[0], seller = models[1], purchaser = models[2];
        template(modelId, "T01", "0", "E01", "f7 mergenode " + merge, "f7 seller " + seller, "f7 purchaser " + purchaser);
        long org = member("bcm_entitymembertree", modelId, "E01");
        host.run("use bcm_apphome", "open bcm_intrreportlist KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member("bcm_scenemembertree", modelId, "MRpt"),
                "f7 year " + member("bcm_fymembertree", modelId, "FY2026"), "f7 period " + member("bcm_periodmembertree", modelId, "M_M01"),
                "f7 currency " + member("bcm_currencymembertree", modelId, "CNY"), "f7 cslscheme " + member("bcm_cslscheme", modelId, "VE01"),
                "node treeview_entity " + org, "link templatenumber 0 entryentity");
        AbstractFormView info = host.run("tab reporttab " + ((Tab) host.current().getControl("reporttab")).getCurrentTab(),
                "spread report updateCellValue cell=2,0,E02", "spread report updateCellValue cell=2,1,E03", "spread report updateCellValue cell=2,2,Sale",
                "spread report selectedSpread sel=2,0", "spread report invokePluginMethod invokemethod=displayInfo");
        assertEquals(host.printed(), "bcm_intrreportinfo", info.getFormShowParameter().getFormId());
        StringBuilder values = new StringBuilder();
        for (int row = 2; row < 6; row++) {
            values.append(row == 2 ? "" : " / ").append(info.getModel().getValue("value", row));
        }
        assertEquals("INTR_001|业务类型,INTR_AMT|金额 / INTR_001|业务类型,INTR_TAX|税额 / INTR_001|业务类型,INTR_TAX|税额 / Sale,0", values.toString());
    }

    /**
     * Each side declares its trade on its own report of E01 (the sides' common parent, as the report's save requires): one
     * over the seller model DM02 (E02 sells to E03 for 100), one over the purchaser model DM03 (E03 buys from E02, tax 13);
     * E01's merged report (T01: merge node DM01, seller DM02, purchaser DM03) generated pairs them into one row of the
     * seller's amount and the buyer's tax.
     */
    @Test
    public void generatedReportPairsTheSellersAndTheBuyersRows() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long[] models = sideModels(modelId);
        long merge = models[0], seller = models[1], purchaser = models[2];
        template(modelId, "T02", "1", "E01", "f7 mergenode " + seller);
        template(modelId, "T03", "1", "E01", "f7 mergenode " + purchaser);
        report(modelId, 0, "FY2026", "M_M01", "E02", "E03", "Sale", "100");
        report(modelId, 1, "FY2026", "M_M01", "E03", "E02", "Sale", "13");
        template(modelId, "T01", "0", "E01", "f7 mergenode " + merge, "f7 seller " + seller, "f7 purchaser " + purchaser);
        assertEquals("E02 E03 100 13", calculated(report(modelId, 2, "FY2026", "M_M01")));
    }

    /**
     * The merged report's smart notice (btn_smartnotice -> bcm_intrreportnotice) on the two rows generated for a detail
     * template over a merge node DM02 of its own, DM01 its seller and purchaser: neither side ticked is refused, both
     * ticked the text goes back to the report, which finds both sides' templates over DM01 (T02) and says it is sent.
     */
    @Test
    public void smartNoticeNeedsASide() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long[] models = sideModels(modelId);
        template(modelId, "T02", "1", "E01", "f7 mergenode " + models[0]);
        report(modelId, 0, "FY2026", "M_M01", "E02", "E03", "Sale", "100");
        template(modelId, "T01", "0", "E01", "f7 mergenode " + models[1], "f7 seller " + models[0], "f7 purchaser " + models[0]);
        AbstractFormView report = report(modelId, 1, "FY2026", "M_M01");
        AbstractFormView notice = host.run("item toolbarap btn_caculate", "item toolbarap btn_save", "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"S\":{}}}",
                "spread report selectedSpread sel=2,0 sels=2,0,1,4", "item toolbarap btn_smartnotice", "set issendseller false", "set issendbuyer false", "click btnok");
        assertEquals(host.printed(), "bcm_intrreportnotice", notice.getFormId());
        assertTrue(host.printed(), notice.getMessages().contains("[error] 至少选择其中一方发送通知。"));
        host.run("set issendseller true", "click btnok");
        assertTrue(host.printed(), notice.isClosed() && report.getMessages().contains("[success] 通知发送成功。"));
    }

    /**
     * The MF function page (bcm_mffunctionset, the formula editor's mf on a detail template's field): confirmed with the difference
     * business type alone it is refused; with the seller's and the buyer's fields picked on the field picker it hands MF back.
     */
    @Test
    public void mfFunctionNeedsBothSidesFields() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long[] models = sideModels(modelId);
        template(modelId, "T01", "0", "E01", "f7 mergenode " + models[0], "f7 seller " + models[1], "f7 purchaser " + models[2]);
        AbstractFormView mf = host.run("use bcm_papertemplatelist", "node templatecatalog 内部交易模板", "link number 0", "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_formula_setting",
                "row entryentity 1", "click formula_name", "click mf", "set dvalue Sale", "click confirm");
        assertEquals(host.printed(), "bcm_mffunctionset", mf.getFormId());
        assertTrue(host.printed(), mf.getMessages().contains("[tip] 请设置“销售方对账成员”。"));
        host.run("click fmodeltext", "row fieldentry 0", "click btnok", "use " + mf.getPageId(), "click bymodeltext", "row fieldentry 0", "click btnok",
                "use " + mf.getPageId(), "click confirm", "use bcm_intrformula");
        String added = ((CustomControl) host.current().getControl("formulatext")).getData().toString();
        String[] item = com.alibaba.fastjson.JSON.parseObject(added).getString("data").replaceAll("[{}\"]", "").split(",");
        AbstractFormView list = host.run("custom formulatext getText {\"" + item[0] + "\",\"" + item[1] + "\"}", "use bcm_papertpl_fieldlist");
        assertTrue(host.printed(), mf.isClosed());
        assertEquals("MF(\"Sale\",\"DM03@INTR_001\",\"DM02@INTR_AMT\",\"DM03@INTR_TAX\")", list.getModel().getValue("formula", 1));
        // the list exported (btn_export) and imported again on bcm_intrformulaimport (btn_import; OK before an upload is refused):
        // the formula cleared meanwhile comes back from the sheet
        java.io.File sheet = new java.io.File(System.getProperty("java.io.tmpdir"), "intr-formulas-" + modelId + ".xls");
        AbstractFormView imported = host.run("item toolbarap btn_export", "download " + sheet, "set formula \"\" 1", "item toolbarap btn_import", "click btnok");
        assertTrue(host.printed(), host.printed().contains("导入失败:请先上传导入数据。"));
        host.run("upload " + sheet + " attachmentpanelap", "click btnok");
        assertEquals(host.printed(), "bcm_intrformulaimport MF(\"Sale\",\"DM03@INTR_001\",\"DM02@INTR_AMT\",\"DM03@INTR_TAX\")",
                imported.getFormId() + " " + list.getModel().getValue("formula", 1));
    }

    /** The PN function page (bcm_pnfunctionset, the formula editor's pn): the start year side picked, the others left to their defaults. */
    @Test
    public void pnFunctionTakesDefaultsForEmptySides() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        template(modelId, "T01", "1", "E01", "f7 mergenode " + sideModels(modelId)[0]);
        AbstractFormView pn = host.run("use bcm_papertemplatelist", "node templatecatalog 内部交易模板", "link number 0", "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_formula_setting",
                "row entryentity 1", "click formula_name", "click pn", "click startyeartext", "row fieldentry 0", "click btnok", "use bcm_pnfunctionset", "click confirm");
        assertEquals(host.printed(), "bcm_pnfunctionset", pn.getFormId());
        String added = ((CustomControl) host.run("use bcm_intrformula").getControl("formulatext")).getData().toString();
        String[] item = com.alibaba.fastjson.JSON.parseObject(added).getString("data").replaceAll("[{}\"]", "").split(",");
        AbstractFormView list = host.run("custom formulatext getText {\"" + item[0] + "\",\"" + item[1] + "\"}", "use bcm_papertpl_fieldlist");
        assertEquals(host.printed(), "PN(\"DM01@INTR_001\",\"startPeriod\",\"currentYear\",\"currentPeriod\")", list.getModel().getValue("formula", 1));
    }

    /** A formula typed in the editor (bcm_intrformula) whose first function shows no field name comes back whole when the editor is opened again. */
    @Test
    public void reopenedEditorKeepsAFormulaItCannotName() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        template(modelId, "T01", "1", "E01", "f7 mergenode " + sideModels(modelId)[0]);
        host.run("use bcm_papertemplatelist", "node templatecatalog 内部交易模板", "link number 0", "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_formula_setting",
                "row entryentity 1", "click formula_name", "custom formulatext getText Mf(\"Sale\")+1", "use bcm_papertpl_fieldlist");
        String shown = ((CustomControl) host.run("row entryentity 1", "click formula_name").getControl("formulatext")).getData().toString();
        assertEquals(host.printed(), "Mf(\"Sale\")+1", com.alibaba.fastjson.JSON.parseObject(shown).getString("data"));
    }

    /** The DVB function page (bcm_dvbfunctionset, the formula editor's dvb on a detail template): refused with no field, then the seller's field picked. */
    @Test
    public void dvbFunctionNeedsItsField() {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        long[] models = sideModels(modelId);
        template(modelId, "T01", "0", "E01", "f7 mergenode " + models[0], "f7 seller " + models[1], "f7 purchaser " + models[2]);
        AbstractFormView dvb = host.run("use bcm_papertemplatelist", "node templatecatalog 内部交易模板", "link number 0", "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "item toolbarap btn_formula_setting",
                "row entryentity 1", "click formula_name", "click dvb", "click confirm");
        assertEquals(host.printed(), "bcm_dvbfunctionset", dvb.getFormId());
        assertTrue(host.printed(), dvb.getMessages().contains("[tip] 请设置“需分配的扩展维成员”。"));
        host.run("click modeltext", "row fieldentry 0", "click btnok", "use " + dvb.getPageId(), "click confirm");
        String added = ((CustomControl) host.run("use bcm_intrformula").getControl("formulatext")).getData().toString();
        String[] item = com.alibaba.fastjson.JSON.parseObject(added).getString("data").replaceAll("[{}\"]", "").split(",");
        AbstractFormView list = host.run("custom formulatext getText {\"" + item[0] + "\",\"" + item[1] + "\"}", "use bcm_papertpl_fieldlist");
        assertEquals(host.printed(), "DVB(\"DM02@INTR_AMT\")", list.getModel().getValue("formula", 1));
    }

    /** A template of the usage made on the template forms with its field area's models set, its seller and buyer headers named, saved and assigned to the org. */
    private void template(long modelId, String number, String usage, String org, String... models) {
        host.run("use bcm_apphome", "open bcm_papertemplatelist KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + member("bcm_scenemembertree", modelId, "MRpt"), "node templatecatalog 内部交易模板",
                "item toolbarap btn_addtemplate", "set number " + number, "set name " + number, "set usage " + usage, "op confirm", "close",
                "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "spread internaltransaction selectedSpread sel=1,0", "item toolbarap btn_filed_area");
        host.run(models);
        host.run("click btn_save", "use bcm_papertemplateedit", "tab tabview tab_style",
                "spread internaltransaction updateCellValue cell=1,0,本方组织", "spread internaltransaction updateCellValue cell=1,1,往来组织",
                "item toolbarap btn_save", "spread internaltransaction invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        long id = member("bcm_entitymembertree", modelId, org);
        host.run("use bcm_papertemplatelist", "item toolbarap btn_assign", "node temcatalogtree " + number, "newrow dentity", "set entity " + id + " 0",
                "set oid " + id + " 0", "set rangevalue 10 0", "set pid \"\" 0", "row dentity 0", "item toolbarap btn_assign");
    }

    /** The data model of the given fields of DM01's group, the second one marked unique too (a text field is by default); its id. */
    private long dataModel(long modelId, String number, String fields) {
        StringBuilder ids = new StringBuilder();
        for (String field : fields.split(",")) {
            ids.append(ids.length() == 0 ? "" : ",").append(member("bcm_structofextend", modelId, field));
        }
        host.run("use bcm_apphome", "open bcm_dimensionmanager KEY_MODEL_ID=\"" + modelId + "\"", "item toolbarap extendsmodel", "item toolbarap btn_add",
                "f7 extendgroup " + member("bcm_structofextend", modelId, "GDM01"), "f7 extendfield " + ids, "click confirm", "set number " + number,
                "set name Data" + number, "row entryentity 1", "set uniquecheck true 1", "row entryentity 0", "set isnecessary true 0", "item tbmain bar_save",
                "item tbmain bar_close", "close", "close", "use bcm_apphome");
        return member("bcm_extendsmodel", modelId, number);
    }

    /**
     * A model with months (from the year before when asked: its start year moved earlier on the model view), E01 over E02 and E03, the data model DM01 (business type, amount, tax) and the
     * template T01 laid out over it, whose tax field's formula is set on the formula list: the function's page (its
     * button), the amount or the field of the picker's row, written in the formula editor as the text given (the
     * function's item, then the rest) and confirmed; the model's id.
     */
    private long templateWithFormula(boolean fromLastYear, String function, int pickerRow, String text) {
        long modelId = InnerTradeJobTest.newModelWithMonths(host);
        if (fromLastYear) {
            AbstractFormView model = host.run("open bcm_modelview KEY_MODEL_ID=" + modelId, "click model");
            host.run("set startfy \"" + (Integer.parseInt((String) model.getModel().getValue("startfy")) - 1) + "\"", "click btn_edit", "close");
        }
        newOrgs(modelId);
        long dataModel = InvestTemplateJobTest.extendedModel(host, modelId, "2", "DM01", "InternalCompany",
                new String[] { "INTR_001", "业务类型", "3" }, new String[] { "INTR_AMT", "金额", "1" }, new String[] { "INTR_TAX", "税额", "1" });
        host.run("use bcm_apphome", "open bcm_papertemplatelist KEY_MODEL_ID=\"" + modelId + "\"",
                "f7 scenario " + member("bcm_scenemembertree", modelId, "MRpt"), "node templatecatalog 内部交易模板",
                "item toolbarap btn_addtemplate", "set number T01", "set name Intr", "set usage 1", "op confirm", "close",
                "tab tabview tab_field",
                "spread internaltransaction invokePluginMethod invokemethod=syncStyle2Model data={\"sheets\":{\"S\":{}}}", "spread internaltransaction selectedSpread sel=1,0", "item toolbarap btn_filed_area", "f7 mergenode " + dataModel,
                "click btn_save", "use bcm_papertemplateedit", "item toolbarap btn_formula_setting", "row entryentity 2", "click formula_name",
                "click " + function, "click modeltext", "row fieldentry " + pickerRow, "click btnok", "use bcm_" + function + "functionset",
                "click confirm", "use bcm_intrformula");
        String added = ((CustomControl) host.current().getControl("formulatext")).getData().toString();
        String[] item = com.alibaba.fastjson.JSON.parseObject(added).getString("data").replaceAll("[{}\"]", "").split(",");
        host.run("custom formulatext getText " + String.format(text, item[0], item[1]));
        return modelId;
    }

    /** The formula list confirmed, the template's seller and buyer headers named and the template saved, assigned to E01. */
    private void saveTemplate(long modelId) {
        host.run("use bcm_papertpl_fieldlist", "click confirm", "use bcm_papertemplateedit", "tab tabview tab_style",
                "spread internaltransaction updateCellValue cell=1,0,本方组织", "spread internaltransaction updateCellValue cell=1,1,往来组织",
                "item toolbarap btn_save", "spread internaltransaction invokePluginMethod invokemethod=actionSave data={\"sheets\":{\"S\":{}}}");
        assertTrue(host.printed(), host.messages().contains("[success] 保存成功。"));
        long org = member("bcm_entitymembertree", modelId, "E01");
        host.run("use bcm_papertemplatelist", "item toolbarap btn_assign", "node temcatalogtree Intr", "newrow dentity", "set entity " + org + " 0",
                "set oid " + org + " 0", "set rangevalue 10 0", "set pid \"\" 0", "row dentity 0", "item toolbarap btn_assign");
    }

    /** E01's report of the list's row (MRpt, DC) for the year and period, opened from the report list, with the cells of its first row typed and saved when given. */
    private AbstractFormView report(long modelId, int row, String year, String period, String... cells) {
        host.run("use bcm_apphome", "open bcm_intrreportlist KEY_MODEL_ID=\"" + modelId + "\"", "f7 scenario " + member("bcm_scenemembertree", modelId, "MRpt"),
                "f7 year " + member("bcm_fymembertree", modelId, year), "f7 period " + member("bcm_periodmembertree", modelId, period),
                "f7 currency " + member("bcm_currencymembertree", modelId, "CNY"), "f7 cslscheme " + member("bcm_cslscheme", modelId, "VE01"),
                "node treeview_entity " + member("bcm_entitymembertree", modelId, "E01"), "link templatenumber " + row + " entryentity");
        String sheet = "spread report invokePluginMethod invokemethod=actionSaveSpreadJson data={\"sheets\":{\"S\":{}}}";
        AbstractFormView report = host.run("tab reporttab " + ((Tab) host.current().getControl("reporttab")).getCurrentTab(), sheet);
        if (cells.length == 0) {
            return report;
        }
        for (int col = 0; col < cells.length; col++) {
            host.run("spread report updateCellValue cell=2," + col + "," + cells[col]);
        }
        host.run("item toolbarap btn_save", sheet);
        assertTrue(host.printed(), report.getMessages().contains("[success] 保存成功。"));
        return report;
    }

    /** The report's first row after its formula calculation: seller, buyer, amount and tax. */
    private String calculated(AbstractFormView report) {
        host.run("item toolbarap btn_caculate");
        assertTrue(host.printed(), report.getMessages().contains("[success] 操作成功。"));
        Sheet sheet = ((AbstractIntrReportPlugin) report.getPlugins().get(0)).getSpreadModel().getBook().getSheet(0);
        return sheet.getCell(2, 0).getUserObject("number") + " " + sheet.getCell(2, 1).getUserObject("number") + " " + sheet.getCell(2, 3).getValue() + " "
                + new BigDecimal(sheet.getCell(2, 4).getValue().toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * E01 under the Entity root of a legal org view of its own with the platform currency CNY (brought into the model
     * by the dimension manager's system import), E02 and E03 under it as inner companies.
     */
    private void newOrgs(long modelId) {
        InnerTradeJobTest.legalOrg(host, modelId);
        for (String org : new String[] { "E02", "E03" }) {
            host.run("node cslschemetree VE01", "row treeentryentity 0", "item toolbarap baritemaddsub", "set number " + org, "set name " + org,
                    "set isinnerorg true", "op save", "close");
        }
        host.run("close", "use bcm_apphome");
        host.enableOrgView(modelId, member("bcm_cslscheme", modelId, "VE01")); // the report list's view picker offers enabled views
    }

    private static long member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[] { new QFilter("model", "=", modelId), new QFilter("number", "=", number) })
                .getLong("id");
    }

    /**
     * The organisations and the data models of a detail template: the merge node DM01 (business type, amount, tax), the
     * seller's DM02 (business type and amount unique) and the purchaser's DM03 (business type and tax unique); their ids.
     */
    private long[] sideModels(long modelId) {
        newOrgs(modelId);
        long merge = InvestTemplateJobTest.extendedModel(host, modelId, "2", "DM01", "InternalCompany",
                new String[] { "INTR_001", "业务类型", "3" }, new String[] { "INTR_AMT", "金额", "1" }, new String[] { "INTR_TAX", "税额", "1" });
        return new long[] { merge, dataModel(modelId, "DM02", "INTR_001,INTR_AMT"), dataModel(modelId, "DM03", "INTR_001,INTR_TAX") };
    }
}
