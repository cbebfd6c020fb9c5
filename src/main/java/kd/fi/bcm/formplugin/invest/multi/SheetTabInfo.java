/*
 * Describes one tab of a multi-tab page and is serialized together with the tab manager into the
 * page cache. Identity rests only on the tab key: equals and hashCode ignore every other field, so
 * two tabs with the same key but different reports count as equal. Besides ids and the tab type,
 * it carries filter maps per view, shared parameter maps and a set of changes to the report list
 * record. Those changes are stored only after the record's id has been set.
 */
package kd.fi.bcm.formplugin.invest.multi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 多标签页面--当前标签页
 *
 */
public class SheetTabInfo implements Serializable {

    private static final long serialVersionUID = -8065859910169822267L;

    private String tabKey;

    private String tabName;

    // 当前单据Id
    private Object reportId;
    // 模板id
    private Object templateId;

    // 标签类型，默认为：模板模式
    private SheetModelTypeEnum modelType = SheetModelTypeEnum.TEMPLATE;

    // 是否选中
    private boolean isSelected = false;

    /**
     * Filters keyed by view. hasPageFilterCache ignores the "bcm_entitymembertree" entry when it
     * is the only one.
     */
    private Map<String, Map<String, Object>> pageViewFilterCache = new HashMap<>();
    /**
     * Parameter maps by key; getCommonParamByKey returns null for an unknown key.
     */
    private Map<String,Map<String,Object>> commonParams=new HashMap<>();

    /**
     * Stays null until getListRecordInfo creates it.
     */
    private Map<String, Object> reportListRecordInfo = null;
    /**
     * Set by setReportListInfo after a successful write; nothing in this class resets it.
     */
    private boolean isReportListRecordModified = false;

    public SheetTabInfo(String tabKey, String tabName, Object reportId, Object templateId) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.reportId = reportId;
        this.templateId = templateId;
    }

    /**
     * When this constructor is not used, the type stays TEMPLATE.
     */
    public SheetTabInfo(String tabKey, String tabName, Object reportId, Object templateId,
                        SheetModelTypeEnum modelType) {
        this(tabKey, tabName, reportId, templateId);
        this.modelType = modelType;
    }

    public void putFilter(String key, Map<String, Object> value) {
        pageViewFilterCache.put(key, value);
    }

    public void removeFilter(String key) {
        pageViewFilterCache.remove(key);
    }

    public void putCommonParam(String key,Map<String,Object> values) {
        commonParams.put(key, values);
    }

    public Map<String, Object> getCommonParamByKey(String key) {
        return commonParams.get(key);
    }

    /**
     * The iterator runs over the live map, so calling remove on it deletes that filter from the
     * tab.
     */
    public Iterator<Map.Entry<String, Map<String, Object>>> filterIterator() {
        return pageViewFilterCache.entrySet().iterator();
    }

    public boolean containsFilterKey(String key) {
        return pageViewFilterCache.containsKey(key);
    }

    public Map<String, Object> getFilterVal(String key) {
        return pageViewFilterCache.get(key);
    }

    public String getTabName() {
        return tabName;
    }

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

    public SheetModelTypeEnum getModelType() {
        return modelType;
    }

    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    @Override
    public int hashCode() {
        // Hashes only the tab key, matching equals; SheetTabManager's contains check depends on
        // equals comparing only that key.
        return new HashCodeBuilder().append(this.tabKey).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (obj instanceof SheetTabInfo) {
            SheetTabInfo o = (SheetTabInfo) obj;
            isEquals = new EqualsBuilder().append(this.tabKey, o.getTabKey()).isEquals();
        }
        return isEquals;
    }

    // 以下为设置单据列表记录数据
    public void setReportListStatus(String status) {
        this.setReportListInfo("reportstatus", status);
    }

    public void setReportListModifier(Long userId) {
        this.setReportListInfo("modifier", userId);
    }

    /**
     * Writes the id directly, without the id check and without setting the modified flag; the
     * other list setters take effect only after this call.
     */
    public void setReportListId(Long rptListId) {
        this.getListRecordInfo().put("id", rptListId);
    }

    public void setReportListModifytime(Date modifytime) {
        this.setReportListInfo("modifytime", modifytime);
    }

    // 仅在已设置列表记录id时写入
    public void setReportListInfo(String key, Object v) {
        // For example, setReportListStatus("x") before any setReportListId does nothing; after
        // setReportListId(5L) the same call stores the status and marks the record as modified.
        if (this.reportListRecordInfo != null && this.reportListRecordInfo.containsKey("id")) {
            this.getListRecordInfo().put(key, v);
            this.isReportListRecordModified = true;
        }
    }

    public void setReportListRptId(Object v) {
        this.setReportListInfo("report", v);
    }

    public Map<String, Object> getListRecordInfo() {
        if (this.reportListRecordInfo == null) {
            this.reportListRecordInfo = new HashMap<>();
        }
        return this.reportListRecordInfo;
    }

    public boolean isModifiedReportListRecord() {
        return this.isReportListRecordModified;
    }

    public boolean hasPageFilterCache() {
        if(pageViewFilterCache.isEmpty()) {
            return false;
        }else {
            // For example, a map holding only "bcm_entitymembertree" gives false, while that key
            // plus any other key gives true.
            if(pageViewFilterCache.size()==1&&pageViewFilterCache.containsKey("bcm_entitymembertree")) {
                return false;
            }else {
                return true;
            }
        }
    }
}
