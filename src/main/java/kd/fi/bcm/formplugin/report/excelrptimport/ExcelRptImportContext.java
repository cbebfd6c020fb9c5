/*
 * Holds the settings for one Excel report import: model, organization, scene, year, period,
 * currency, scheme, file url and the map of items to import. The constructor looks up the
 * organization member and its base currency in the database. The workbook, float-row config,
 * template models, default members, user id and data unit are filled in later through setters.
 * startTime records the construction time in epoch milliseconds.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.ss.usermodel.Workbook;

public class ExcelRptImportContext {


	private Pair<Long, String>  model;
	/**
	 * Id, number and leaf flag of the organization member after any shared-storage member has been
	 * swapped for its stored counterpart.
	 */
	private Tuple<Long, String,Boolean>  org;
	private Pair<Long, String>  scene;
	private Pair<Long, String> year;
	private Pair<Long, String> period;
	/**
	 * 本位币
	 */
	private Pair<Long, String> currency;
	/** 前台选择的币种
	 */
	private Pair<Long, String> selectCurrecny;
	private Long scheme;
	private Map<String, Map<String,String>> defaultMembers;
   // Map<sheetName,Map<rowIndex,Pair(forNoBaseMemberColindex, forVerticalColindex)>>
	private Map<String, Map<Integer,Pair<Integer,Integer>>> floatConfig;
	// map key:sheetName or cacherportkey_countIndex
	private Map<String,TemplateModel> templateModelMap;
	private String url;
	private Workbook book;
	private Long startTime;
	private Map<Long,String> all4Import;
	private Long userId;
	private ImportDataUnitEnum dataUnit;

	public ExcelRptImportContext(Pair<Long, String> model, Pair<Long, String> org, Pair<Long, String> scene,
								 Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency,
								 Long scheme, String url, Map<Long,String> all4Import) {
		this.model = model;
		// The org argument is a plain id and number pair; only its id is used to load the member.
		DynamicObject orgDyn=QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,isleaf,storagetype,currency.id,currency.number",  new QFilter[]{new QFilter("id","=",org.p1)});
		// A shared-storage member is replaced by the member with the same number in the same model
		// whose storagetype is STORAGE, so later steps use that member's id.
		if (StorageTypeEnum.SHARE.index.equals(orgDyn.getString("storagetype"))) {
			QFBuilder qfBuilder1 = new QFBuilder("model", "=", model.p1);
			qfBuilder1.add("number", "=", orgDyn.getString("number"));
			qfBuilder1.add("storagetype", "in", StorageTypeEnum.STORAGE.index);
			orgDyn = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,number,isleaf,storagetype,currency.id,currency.number", qfBuilder1.toArray());
		}
		this.org = Tuple.create(orgDyn.getLong("id"),orgDyn.getString("number"),orgDyn.getBoolean("isleaf"));
		this.scene = scene;
		this.year = year;
		this.period = period;

		// The currency passed in is kept only as the selected currency; the currency field is
		// derived from the organization instead.
		selectCurrecny=currency;
		QFilter modelQFilter = new QFilter("model", "=", model.p1);
		// handleCurrency receives the organization id as it was passed in, not the id that may
		// have been replaced above.
		handleCurrency(org.p1,year.p1,period.p1,modelQFilter);
		this.scheme = scheme;
		this.url = url;
		// Epoch milliseconds at construction, used as the import's start time.
		startTime = new Date().getTime();

		this.all4Import=all4Import;
	}
	
	public Pair<Long, String> getModel() {
		return model;
	}

	public Tuple<Long, String, Boolean> getOrg() {
		return org;
	}
	public Pair<Long, String> getScene() {
		return scene;
	}
	public Pair<Long, String> getYear() {
		return year;
	}
	public Pair<Long, String> getPeriod() {
		return period;
	}
	public Pair<Long, String> getCurrency() {
		return currency;
	}
	public Long getScheme() {
		return scheme;
	}

	public Workbook getBook() {
		return book;
	}
	public Map<String, Map<Integer, Pair<Integer, Integer>>> getFloatConfig() {
		return floatConfig;
	}

	public void setFloatConfig(Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig) {
		this.floatConfig = floatConfig;
	}

	public Map<String, TemplateModel> getTemplateModelMap() {
		return templateModelMap;
	}

	public void setTemplateModelMap(Map<String, TemplateModel> templateModelMap) {
		this.templateModelMap = templateModelMap;
	}

	public void setBook(Workbook book) {
		this.book = book;
	}

	public Map<String, Map<String, String>> getDefaultMembers() {
		return defaultMembers;
	}

	public void setDefaultMembers(Map<String, Map<String, String>> defaultMembers) {
		this.defaultMembers = defaultMembers;
	}

	public Long getStartTime() {
		return startTime;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}

	public Pair<Long, String> getSelectCurrecny() {
		return selectCurrecny;
	}
	/**
	 * Reads the organization's currency number for the given year and period, then finds the
	 * bcm_currencymembertree member with that number inside the model and stores its id and number
	 * as the base currency.
	 */
	private void  handleCurrency(Long org, Long year,Long period, QFilter modelQFilter){
		// These starting values are always overwritten by the lookups below.
		Long curId=0L;
		String curNum="";
		DynamicObject    orgCurrency = OrgCurrencyServiceHelper.getOrgById(org, year, period);

		// 直接保存本位币ID和编码
		curNum= orgCurrency.getString("currency.number");
		DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number", new QFilter[]{modelQFilter,new QFilter("number","=",curNum)});
		curId=currency.getLong("id");
		curNum = currency.getString("number");
		this.currency= Pair.onePair(curId,curNum);
	}

	public Map<Long, String> getAll4Import() {
		return all4Import;
	}
	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public ImportDataUnitEnum getDataUnit() {
		return dataUnit;
	}

	public void setDataUnit(ImportDataUnitEnum dataUnit) {
		this.dataUnit = dataUnit;
	}
}
