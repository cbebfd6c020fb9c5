/*
 * Serializable state of one report tab: key, name, report and template ids, and the model type,
 * which defaults to TEMPLATE. It also holds page filter values per key, common parameters, pending
 * report-list record changes and the selected cell. equals and hashCode both rest only on the tab
 * key. The org id comes from the entity filter for adjust tabs and otherwise from the tab key.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReportTabInfo implements Serializable {

	private static final long serialVersionUID = -8065859910169822267L;
	
	private String tabKey;
	private String tabName;
	
	
	private Object reportId;
	private Object templateId;
	private ReportModelTypeEnum modelType = ReportModelTypeEnum.TEMPLATE;
	
	private boolean isSelected = false;
	
	private Map<String,Map<String,Object>> pageViewFilterCache = new HashMap<>();
	private Map<String,Map<String,Object>> commonParams = new HashMap<>();
	//用于报表列表保存信息的变更
	private Map<String,Object> reportListRecordInfo = null;
	private boolean isReportListRecordModified = false;
	private String sourcetype = "";
	/**
	 * Both stay -1 until setSelectCell records a selection.
	 */
	private int selRow = -1;
	private int selCol = -1;
	
	public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId) {
		super();
		this.tabKey = tabKey;
		this.tabName = tabName;
		this.reportId = reportId;
		this.templateId = templateId;
	}

	public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId, ReportModelTypeEnum modelType) {
		this(tabKey,tabName,reportId,templateId);
		this.modelType = modelType;
	}

	/**
	 * For adjust tabs this returns the entity filter's id, or "0" without that filter. Otherwise
	 * the tab key is split on the pipe: "A|123" gives "123" and "456" gives "456". Any key with
	 * three or more parts, such as "a|b|c", gives the first part "a".
	 */
	public String getOrg(){
		switch (sourcetype){
			case "adjust":
				Map<String, Object> filterVal = getFilterVal("bcm_entitymembertree");
				if (filterVal != null){
					return filterVal.get("id").toString();
				}
				return "0";
			default:
				// The pipe is escaped because it is regex alternation in String.split.
				String[] split = getTabKey().split("\\|");
				String orgid = split[0];
				if(split.length == 2) {
					orgid =  split[1];
				}
				return orgid;
		}
	}

	public void setSourcetype(String sourcetype) {
		this.sourcetype = sourcetype;
	}

	public void putFilter(String key,Map<String,Object> value) {
		pageViewFilterCache.put(key, value);
	}

	public void removeFilter(String key) {
		pageViewFilterCache.remove(key);
	}

	public void putCommonParam(String key,Map<String,Object> value) {
		commonParams.put(key, value);
	}

	/**
	 * Returns null for a key that was never put.
	 */
	public Map<String,Object> getCommonParamByKey(String key) { return commonParams.get(key); }
	 
	public Iterator<Map.Entry<String,Map<String,Object>>> filterIterator(){
		return pageViewFilterCache.entrySet().iterator();
	}
	
	public boolean containsFilterKey(String key) {
		return pageViewFilterCache.containsKey(key);
	}

	public Map<String,Object> getFilterVal(String key) {
		return pageViewFilterCache.get(key);
	}
	/**
	 * @return the tabName
	 */
	public String getTabName() {
		return tabName;
	}

	/**
	 * @param tabName
	 *            the tabName to set
	 */
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	public String getTabKey() {
		return tabKey;
	}

	public Object getReportId() {
		return reportId;
	}

	public void setReportId(Object reportId) {
		this.reportId = reportId;
	}

	public ReportModelTypeEnum getModelType() {
		return modelType;
	}

	public Object getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Object templateId) {
		this.templateId = templateId;
	}

	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(tabKey).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		if (obj instanceof ReportTabInfo) {
			ReportTabInfo o = (ReportTabInfo) obj;
			isEquals = new EqualsBuilder().append(tabKey, o.getTabKey()).isEquals();
		}
		return isEquals;
	}
	
	public void setReportListStatus(String status) {
		setReportListInfo("reportstatus",status);
	}
	
	public void setReportListModifier(Long userId) {
		setReportListInfo("modifier",userId);
	}
	
	
	/**
	 * This writes the id directly and does not set the modified flag, unlike setReportListInfo.
	 */
	public void setReportListId(Long rptListId) {
		getListRecordInfo().put("id", rptListId);
	}
	public void setReportListModifytime(Date modifytime) {
		setReportListInfo("modifytime",modifytime);
	}
	/**
	 * Changes are ignored until an "id" has been put through setReportListId. After that the value
	 * is stored and the record is marked modified.
	 */
	public void setReportListInfo(String key,Object v) {
		if (reportListRecordInfo == null || !reportListRecordInfo.containsKey("id")) {
			return ;
		}
		getListRecordInfo().put(key, v);
		isReportListRecordModified = true;
	}
	
	public void setReportListRptId(Object v) {
		setReportListInfo("report",v);
	}
	
	public Map<String,Object> getListRecordInfo(){
		if (reportListRecordInfo == null) {
			reportListRecordInfo = new HashMap<>();
		}
		return reportListRecordInfo;
	}
	
	public boolean isModifiedReportListRecord() {
		return isReportListRecordModified;
	}
	
	
	/**
	 * True only when some filter other than the entity member tree is cached. An empty map or a
	 * map holding only that key gives false.
	 */
	public boolean hasPageFilterCache() {
		if(pageViewFilterCache.isEmpty()) {
			return false;
		}
		if(pageViewFilterCache.size() == 1 && pageViewFilterCache.containsKey("bcm_entitymembertree")) {
			return false;
		}
		return true;
	}

	public void setSelectCell(int selRow, int selCol) {
		this.selRow = selRow;
		this.selCol = selCol;
	}

	public int getSelRow() {
		return selRow;
	}

	public int getSelCol() {
		return selCol;
	}

	public String getPageViewFilterString() {
		return ObjectSerialUtil.toByteSerialized(this.pageViewFilterCache);
	}

	/**
	 * An empty string keeps the current filters. Otherwise the whole filter map is replaced, not
	 * merged.
	 */
	public void revertPageViewFromString(String cacheStr) {
		if(StringUtils.isNotEmpty(cacheStr)) {
			this.pageViewFilterCache =(Map<String,Map<String,Object>>) ObjectSerialUtil.deSerializedBytes(cacheStr);
		}
	}
}
