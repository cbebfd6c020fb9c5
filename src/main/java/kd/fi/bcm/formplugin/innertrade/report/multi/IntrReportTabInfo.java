/*
 * Holds the per-tab state of the intercompany report query: context IDs taken from a postman, the
 * chosen template's number, name, data area and merge fields, the bound report, and the
 * spreadsheet model once a layout is applied. The constructor reads everything from the postman,
 * loads the template through changeTemplate and leaves the report unbound. changeRptStyle then
 * attaches the sheet. Only after that can getFieldIndexMap, getColIndex and getField map header
 * columns to field numbers, while getFieldByNumber resolves numbers through fileMap. Two tabs are
 * equal when their tab keys match, and the class is Serializable so it can be stored along with
 * its manager.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrTplDimScope;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.innertrade.report.QueryIntrDataHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * @Description 内部交易报表查询多页签信息
 **/
public class IntrReportTabInfo implements Serializable {

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrReportTabInfo.class);

    private static final long serialVersionUID = -8065859910169822267L;

    //页签入参key
    private String tabKey;
    //页签名称
    private String tabName;
    //模型ID
    private Long modelId;
    //组织ID
    private Long entityId;
    // 存储维度组织id，共享组织上抵时使用，传的是被共享组织id
    private Long entityStorageId;
    //币别
    private Long entityCurrencyId;
    //基准场景ID
    private Long scenarioId;
    //是否是合并主体
    private boolean isCslReport = false;
    //年
    private Long yearId;
    //期间
    private Long periodId;
    //币别
    private Long currencyId;
    //是否为选中状态，默认为非选中
    private boolean isSelected = false;
    //是否为只读状态，默认为可编辑
    private boolean readOnly = false;
    //是否锁定数据，默认不锁定
    private boolean lock = false;
    //报表
    private Long reportId;
    //方案状态
    private String status;
    //模板
    private Long templateId;
    //模板编号
    private String number;
    //模板名称
    private String name;
    //模板样式Json
    private String spreadJson;
    //模板设计器
    private SpreadManager spreadManager;
    //模板起始行列坐标（Point:x-->col,y-->row）
    private Pair<Integer, Integer> startPoint = Pair.onePair(1, 0);
    //模板区域
    private String areaPoint;
    //模板单元格index与和内码number映射
    private Map<String, Integer> fieldIndexMap;
    //区域布局列数
    private int colSize = 0;
    //模板布局内的字段数据
    private List<IntrField> fileds = null;
    //字段内码与字段数据map
    private Map<String, IntrField> fileMap = null;
    //引用到维度成员范围信息
    private Map<String, IntrTplDimScope> dimScopeMap;
    //强制重新上抵日期
    private Date showTipDate;

    /**
     * The postman must hold at least two pairs: the tab key and entity come from the first pair
     * and the tab name from the second pair's p2, and get(1) throws IndexOutOfBoundsException
     * otherwise.
     */
    public IntrReportTabInfo(IntrReportPostmanByTemplate pm) {
        this.tabKey = pm.getTabKey(pm.getPairs().get(0));
        this.tabName = pm.getPairs().get(1).p2.toString();
        this.modelId = LongUtil.toLong(pm.getModelPK());
        this.reportId = null;
        this.entityId = LongUtil.toLong(pm.getPairs().get(0).p1);
        this.entityStorageId = this.entityId;
        // The member found here is used directly, so the entity must exist in the model; for a
        // shared member, entityStorageId switches to the member it was copied from, while entityId
        // keeps the shared one.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(
                MemberReader.findModelNumberById(modelId), entityId);
        if (orgNode.isShare()) {
            this.entityStorageId = orgNode.getCopyfromId();
        }
        this.scenarioId = LongUtil.toLong(pm.getScenarioPK());
        this.yearId = LongUtil.toLong(pm.getYearPK());
        this.periodId = LongUtil.toLong(pm.getPeriodPK());
        this.currencyId = LongUtil.toLong(pm.getCurrencyPK());
        // The entity's own currency for the chosen year and period is taken from the returned
        // row's id, so such a row must exist; currencyId above is the query currency from the
        // postman.
        DynamicObject orgCurrencyObj = OrgCurrencyServiceHelper.getCurrencyDynById(this.entityId, this.yearId, this.periodId);
        this.entityCurrencyId = orgCurrencyObj.getLong("id");
        this.readOnly = pm.isReadonly();
        this.isCslReport = pm.isCslReport();
        // getTemplatePK ignores its argument, so null is passed; the load runs even without
        // forcing because templateId is still null at this point.
        this.changeTemplate(LongUtil.toLong(pm.getTemplatePK(null)), false);
        // The tab starts with no bound report or status; one is attached later through
        // changeReport.
        this.changeReport(null, null);
    }

    /**
     * Reloads only when forced or when the id differs from the current template; otherwise all
     * derived state is kept. A reload also drops the sheet and its JSON, so column lookups need
     * changeRptStyle again before they work.
     */
    public final void changeTemplate(Long tmplId, boolean isForceUpdate) {
        if (isForceUpdate || this.templateId == null || !this.templateId.equals(tmplId)) {
            this.fileds = null;
            this.fieldIndexMap = null;
            this.fileMap = null;
            this.startPoint = null;
            this.colSize = 0;
            this.dimScopeMap = null;
            this.templateId = tmplId;
            DynamicObject ts = IntrTemplateHelper.getAllTemplateInfo(getModelId(), tmplId);
            this.number = ts.getString("number");
            this.name = ts.getString("name");
            SpreadManager data = JsonSerializerUtil.toSpreadManager(ts.getString("data"));
            // The tip date is read as a user object of the template data's first sheet and must be
            // a Date or absent.
            this.showTipDate = (Date) data.getBook().getSheet(0).getUserObject("intr_show_tip_date");
            this.areaPoint = ts.getString("areapoint");
            this.spreadJson = null;
            this.spreadManager = null;
            // With a blank area, startPoint stays null and colSize stays 0, and getFieldIndexMap
            // then returns null.
            if (StringUtils.isNotBlank(this.getAreaPoint())) {
                RangeModel range = SpreadAreaUtil.getRangModel(this.getAreaPoint());
                // startPoint is (1-based row, 0-based column): an area starting at row index 2 and
                // column index 1 gives (3, 1), and header reads then use row p1 - 1 = 2.
                this.startPoint = Pair.onePair(range.getY_start() + 1, range.getX_start());
                this.colSize = range.getColSize();
            }
            //抵销主体合并主体标识
            this.fileds = getMergeFileds(tmplId, this.isCslReport);
            // Collectors.toMap throws IllegalStateException if two fields share a number.
            this.fileMap = fileds.stream().collect(Collectors.toMap(IntrField::getNumber, item -> item));
            this.dimScopeMap = IntrTemplateHelper.getDimScope(this.templateId);
        }
    }

    private List<IntrField> getMergeFileds(long tmplId, boolean isCslReport) {
        List<IntrField> intrFields = new ArrayList<>(16);
        // The consolidation flag chooses which query supplies the template's merge fields.
        if (isCslReport) {
            intrFields = QueryIntrDataHelper.queryMergeFieldsForCsl(tmplId);
        } else {
            intrFields = QueryIntrDataHelper.queryMergeFieldsForMerge(tmplId);
        }
        return intrFields;
    }

    /**
     * 切换模板布局样式
     */
    public void changeRptStyle(String spreadJson, SpreadManager sm) {
        // Clearing the cached map makes the next getFieldIndexMap call rebuild it from the new
        // sheet.
        this.fieldIndexMap = null;
        this.spreadJson = spreadJson;
        this.spreadManager = sm;
        if (this.spreadManager != null) {
            // With a sheet present, fields are reordered by their header column through
            // getColIndex, so a field absent from the header throws KDBizException here; with a
            // null sheet the old order is kept.
            this.fileds = this.fileds.stream().sorted(Comparator.comparingInt(e -> getColIndex(e.getNumber()))).collect(Collectors.toList());
        }
    }

    /**
     * 切换报表
     */
    public final void changeReport(Long rptId, String status) {
        this.reportId = rptId;
        this.status = status;
    }

    /**
     * 获取布局内字段numeber和number所在列index
     *
     * @return Map
     */
    public Map<String, Integer> getFieldIndexMap() {
        // Built lazily on first use and kept until changeTemplate or changeRptStyle clears it;
        // returns null while no sheet or start point is set.
        if (fieldIndexMap == null && this.getSpreadManager() != null && this.getStartPoint() != null) {
            fieldIndexMap = new HashMap<>(16);
            // Because p1 - 1 equals the area's starting row, the header is the first row of the
            // area.
            List<Cell> headRow = this.getSpreadManager().getBook().getSheet(0).getRow(this.getStartPoint().p1 - 1, true);
            RangeModel range = SpreadAreaUtil.getRangModel(this.getAreaPoint());
            // The first two area columns default to the org and IC numbers; a header cell naming a
            // field in those columns overwrites the default because it is put later.
            fieldIndexMap.put(IntrConstant.FIELD_ORG_NUMBER, this.getStartPoint().p2);
            fieldIndexMap.put(IntrConstant.FIELD_IC_NUMBER, this.getStartPoint().p2 + 1);
            // Scans from the area's first column through its last column inclusive; cells with no
            // number user object are skipped.
            for (int i = this.getStartPoint().p2; i <= range.getX_end(); i++) {
                Cell cell = headRow.get(i);
                if (cell.getUserObject() != null && cell.getUserObject().size() > 0
                        && cell.getUserObject("number") != null) {
                    String number = cell.getUserObject("number").toString();
                    // Case-insensitive matches are stored under the constants' own spelling so
                    // that lookups by the constants succeed.
                    if (IntrConstant.FIELD_ORG_NUMBER.equalsIgnoreCase(number)) {
                        number = IntrConstant.FIELD_ORG_NUMBER;
                    }
                    if (IntrConstant.FIELD_IC_NUMBER.equalsIgnoreCase(number)) {
                        number = IntrConstant.FIELD_IC_NUMBER;
                    }
                    fieldIndexMap.put(number, i);
                }
            }
        }
        return fieldIndexMap;
    }

    /**
     * 根据字段number获取所在列index
     *
     * @param fieldNumber number
     * @return index
     */
    public int getColIndex(String fieldNumber) {
        // Depends on getFieldIndexMap, so a sheet must be attached through changeRptStyle first;
        // an unmapped number is logged with the header row and raised as KDBizException.
        Integer index = getFieldIndexMap().get(fieldNumber);
        if (index == null) {
            log.error(String.format("找不到字段number=\"%s\"的列下标,areaPoint=\"%s\",startPoint=\"%s\",模板的sheet=%s，请检查模板配置。", fieldNumber,
                    this.areaPoint, this.startPoint, this.getSpreadManager().getBook().getSheet(0)
                            .getRow(this.getStartPoint().p1 - 1, true).toString()));
            throw new KDBizException(String.format(
                    ResManager.loadKDString("找不到字段“%s”的列下标，请检查模板配置。", "IntrReportTabInfo_1", "fi-bcm-formplugin", new Object[0]),
                    fieldNumber));
        }
        return index;

    }

    /**
     * 根据列信息获取field
     *
     * @param col col
     * @return field
     */
    public IntrField getField(int col) {
        // Reads the number from the header cell at col. Unnamed cells in the first two area
        // columns fall back to the org and IC numbers, as in getFieldIndexMap. Any other unnamed
        // column gives null, which getFieldByNumber rejects.
        String fieldNumber = null;
        List<Cell> headRow = this.getSpreadManager().getBook().getSheet(0).getRow(this.getStartPoint().p1 - 1, true);
        Cell cell = headRow.get(col);
        if (cell.getUserObject() != null && cell.getUserObject().size() > 0
                && cell.getUserObject("number") != null) {
            fieldNumber = cell.getUserObject("number").toString();
        }
        if (fieldNumber == null) {
            if (col == this.getStartPoint().p2) {
                fieldNumber = IntrConstant.FIELD_ORG_NUMBER;
            } else if (col == this.getStartPoint().p2 + 1) {
                fieldNumber = IntrConstant.FIELD_IC_NUMBER;
            }
        }
        return getFieldByNumber(fieldNumber);
    }

    /**
     * 根据字段number获取field
     *
     * @param fieldNumber fieldNumber
     * @return field
     */
    public IntrField getFieldByNumber(String fieldNumber) {
        // Resolves only numbers returned by the merge-field query in changeTemplate; an unknown or
        // null number is logged with the area and header row, then raised as KDBizException.
        IntrField field = fileMap.get(fieldNumber);
        if (field == null) {
            log.error(String.format("找不到字段number=\"%s\"的字段配置,areaPoint=\"%s\",startPoint=\"%s\",模板的sheet=%s，请检查模板配置。", fieldNumber,
                    this.areaPoint, this.startPoint, this.getSpreadManager().getBook().getSheet(0)
                            .getRow(this.getStartPoint().p1 - 1, true).toString()));
            throw new KDBizException(String.format(ResManager.loadKDString("找不到字段“%s”的字段配置，请检查模板配置。", "IntrReportTabInfo_2", "fi-bcm-formplugin", new Object[0]), fieldNumber));
        }
        return field;
    }

    /**
     * 获取引用维度成员范围
     * @param fieldNum
     * @return
     */
    public Set<Long> getMemberIds(String fieldNum) {
        // Returns null when the field has no scope entry, so callers must check before iterating.
        if (dimScopeMap.get(fieldNum) == null) {
            return null;
        }
        return dimScopeMap.get(fieldNum).getMemberIds();
    }

    /**
     * 获取引用枚举成员范围
     * @param fieldNum
     * @return
     */
    public List<Object> getEnums(String fieldNum) {
        if (dimScopeMap.get(fieldNum) == null) {
            return null;
        }
        return dimScopeMap.get(fieldNum).getEnumList();
    }

    /**
     * 获取引用维度成员显示方式
     * @param fieldNum
     * @return
     */
    public IntrDimDisplayModeEnum getDisplayMode(String fieldNum) {
        // A field with no scope, or whose scope has no display mode, defaults to showing number
        // and name.
        if (dimScopeMap.get(fieldNum) == null || dimScopeMap.get(fieldNum).getDisplayMode() == null) {
            return IntrDimDisplayModeEnum.NUMBERANDNAME;
        }
        return dimScopeMap.get(fieldNum).getDisplayMode();
    }

    /**
     * 是否固定布局
     * @param fieldNum
     * @return
     */
    public boolean isFix(String fieldNum) {
        // A field with no scope entry counts as not fixed.
        if (dimScopeMap.get(fieldNum) == null) {
            return false;
        }
        return dimScopeMap.get(fieldNum).isFix();
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public int getColSize() {
        return colSize;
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

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public Long getEntityId() {
        return entityId;
    }

    public Long getScenarioId() {
        return scenarioId;
    }

    public Long getYearId() {
        return yearId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setYearId(Long yearId) {
        this.yearId = yearId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartPoint(Pair<Integer, Integer> startPoint) {
        this.startPoint = startPoint;
    }

    public Pair<Integer, Integer> getStartPoint() {
        return startPoint;
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public Long getEntityCurrencyId() {
        return entityCurrencyId;
    }

    public void setEntityCurrencyId(Long entityCurrencyId) {
        this.entityCurrencyId = entityCurrencyId;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public boolean isCslReport() {
        return isCslReport;
    }

    public List<IntrField> getFileds() {
        return fileds;
    }

    public Map<String, IntrTplDimScope> getDimScopeMap() {
        return dimScopeMap;
    }

    public Map<String, IntrField> getFileMap() {
        return fileMap;
    }

    public Date getShowTipDate() {
        return showTipDate;
    }

    public Long getEntityStorageId() {
        return entityStorageId;
    }

    @Override
    public int hashCode() {
        // Only tabKey feeds hash and equality, so tabs for the same template and entity match even
        // when their report or status differ; the tab manager's contains check relies on this.
        HashCodeBuilder hcb = new HashCodeBuilder().append(tabKey);
        return hcb.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (obj instanceof IntrReportTabInfo) {
            IntrReportTabInfo o = (IntrReportTabInfo) obj;
            EqualsBuilder eb = new EqualsBuilder().append(tabKey, o.getTabKey());
            isEquals = eb.isEquals();
        }
        return isEquals;
    }

}
