package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 
 * 多页签报表基类
 *
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    protected ReportCacheService cacheService;

    private ReportTabManager manager;
    private ReportTabModel currTabModel;

    // mock增行数据标记
    private boolean isMockCreateNewData = false;
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);
    private Map<String, Set<String>> inScopeMember;
    private List<Integer> updateenumindex;
    
    public boolean isUsageQueryTemplate() {
    	return TemplateUsageEnum.FORQUERY.getValue().equals(getTemplateModel().getUsage());
    }
    
    public boolean isOnlyReadTemplate() {
        return getTemplateModel().getIsOnlyRead();
    }

    /**
     * 判断成员是否为非叶子成员或标签成员
     * 
     * @param iDimMember
     * @return
     */
    public boolean isNoneLeafOrLableMember(IDimMember iDimMember) {
        String dimNumber = iDimMember.getDimension().getNumber();
        String number = iDimMember.getNumber();
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(getModelNumber(), dimNumber, number);
        // NotFoundTreeNode is a sentinel, not null, so it is compared by identity. An unknown
        // member counts as neither non-leaf nor label.
        if (numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
            return !numberTreeNode.isLeaf() || StorageTypeEnum.LABEL == numberTreeNode.getStorageType();
        }
        return false;
    }

    /**
     * 收集视点与页面维度成员
     * 
     * [key-value] where key: 维度编码, value: 成员id与成员编码
     * 
     * @return
     */
    public Map<String, Pair<Long, String>> getPageViewMember() {
        String modelNum = MemberReader.findModelNumberById(getModelId());
        Map<String, Pair<Long, String>> map = new HashMap<>(16);
        getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
            }
        });

        // Page members are added after viewpoint members, so for the same dimension the page
        // member wins.
        getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e -> {
            String dimNum = e.getDimension().getNumber();
            String number = e.getNumber();
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum, dimNum, number);
            if (numberTreeNode != null) {
                map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
            }
        });
        return map;
    }

    protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        reportStyleHandle.setRangeModel(rangeModel);
        Map<String, Map<String, Object>> map = reportStyleHandle.statusControl(false);
        clearNeedToLockCell(map, numbers, rangeModel);
    }

    /**
     * 对浮动单元格数据进行清除
     * 
     * 
     * @param map
     *            需要控制的单元格，key为行列位置
     * @param numbers
     *            为空时不做处理
     * @param rangeModel
     *            区域，判断清除的范围
     */
    private void clearNeedToLockCell(Map<String, Map<String, Object>> map, List<String> numbers, RangeModel rangeModel) {
        // A null numbers list disables clearing entirely.
        if (numbers != null) {
            Consumer<Cell> consumer = new Consumer<Cell>() {

                @Override
                public void accept(Cell cell) {
                    // Only data-domain cells that statusControl returned and whose value changed
                    // are cleared.
                    if (cell.isMdDataDomain()) {
                        // 判断map中是否存在对应单元格
                        String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
                        if (map.containsKey(keyMap) && cell.isChangeVal()) {
                            List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
                            List<String> cellNumbers = new ArrayList<>(10);
                            if (memberFromUserObject != null) {
                                for (IDimMember m : memberFromUserObject) {
                                    if (m != null) {
                                        cellNumbers.add(m.getNumber());
                                    }
                                }
                            }

                            // 为公式时，不需要清空数据
                            if (cell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(cell.getFormula())) {
                                return;
                            }
                            // 页面清理
                            mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                        }
                    }
                }
            };
            // Y is the row range and X is the column range.
            if (rangeModel != null)
                getEffectiveSheet().iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(),
                        rangeModel.getX_start(), rangeModel.getX_end(), consumer);
            else
                getEffectiveSheet().iteratorCells(consumer);

        }

    }

    /**
     * 处理单元格值更新事件
     * 
     * @param cell
     */
    private void handleUpdateValueEvent(Cell cell) {
        boolean isOnRowOrColSetting = true;

        // 先查询是否为行或列成员浮动
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(),
                cell.getRow(), cell.getCol());

        PositionInfo positionInfo = getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
        // This amounts to: the cell lies in an area with extend info, or float settings give inner
        // line info for it. Any other cell goes to the plain row/column float handling further
        // down.
        if ((positionInfo != null && (positionInfo == null || positionInfo.getExtendInfo() != null))
                || (innerInfo != null && innerInfo.length != 0)) {
            // 先查询单元格是否是区域浮动（匹配多条件清空）
            cell.clearMembersOfUserObject();
            cell.setUserObject("floatmember", false);
            cell.removeUserObject("entity");
            String input = cell.getValue() == null ? "" : cell.getValue().toString();
            boolean isValidate = true;
            boolean isExtArea = false;
            if (isOnRowOrColSetting) {
                String[] membArrs = RegexUtils.resolveInput(input);
                Recorder<String[]> entitys = new Recorder<String[]>(new String[innerInfo.length]);
                Recorder<String[]> dimNums = new Recorder<String[]>(new String[innerInfo.length]);

                for (int i = 0; i < innerInfo.length; i++) {
                    dimNums.getRecord()[i] = innerInfo[i].getDimension().getNumber();
                    entitys.getRecord()[i] = DimEntityNumEnum.getEntieyNumByNumber(innerInfo[i].getDimension().getNumber());
                }
                // In an extended area the dimension list is replaced by one dimension, read from
                // the header row just above the area. For an area starting at row 5, the EXT
                // column number is read from row 4 in the same column.
                if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    int headRow = rangeModel.getY_start() - 1;
                    String dimNum = getEffectiveSheet().getCell(headRow, cell.getCol()).getEXTColNumber();
                    dimNums.setRecord(new String[] { dimNum });
                    entitys.setRecord(new String[] { DimEntityNumEnum.getEntieyNumByNumber(dimNum) });
                }
                // Each part of the parsed input must pair with exactly one entity, so the counts
                // must match. Within a part, the text before "!" is matched as a dimension name
                // and the text after it, up to the first "|", as a member name.
                if (entitys.getRecord().length > 0 && membArrs.length > 0
                        && entitys.getRecord().length == membArrs.length && StringUtils.isNotEmpty(input)
                        && RegexUtils.isMatches(input)) {
                    int i = 0;
                    for (String entity : entitys.getRecord()) {
                        String combine = membArrs[i++];
                        String finalCombine = combine;
                        isValidate = buildDimMemberGroup(() -> new QFilter("name", "=", finalCombine.split("!")[0]).and(getQFilterByModelID()),
                                () -> new QFilter("name", "=", finalCombine.split("!")[1].split("\\|")[0]).and(getQFilterByModelID()),
                                entity, cell);
                        // Stop at the first part that fails, because buildDimMemberGroup has
                        // already cleared every member from the cell.
                        if (!isValidate) {
                            break;
                        }
                    }
                } else if (entitys.getRecord().length >= 1 && StringUtils.isNotEmpty(input) && !RegexUtils.isMatches(input)) {
                    final String moreDimension = "[\\[]?([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*[;]?)*([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*)+[\\]]?";
                    if (entitys.getRecord().length == 1) {
                        // Only the text before the first "|" is looked up, so "A01|Cash" becomes
                        // "A01".
                        String input1 = input.indexOf('|') != -1 ? input.substring(0, input.indexOf('|')) : input;
                        if (innerInfo.length > 0) {
                            isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, inScopeMember, dimNums.getRecord()[0], input1, cell, getModelId(), innerInfo[0], new ArrayList<>());
                        } else {
                            // With no inner line info the cell belongs to an extended area.
                            // Clearing isOnRowOrColSetting skips the cell clearing and caching
                            // steps below.
                            isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, dimNums.getRecord()[0], input1, cell, getModelId(), new ArrayList<>());
                            isExtArea = true;
                            isOnRowOrColSetting = false;
                        }
                    } else if (Pattern.matches(moreDimension, input)) {
                        String[] input2 = input.split(";");
                        if (input2.length == entitys.getRecord().length) {
                            for (int i = 0; i < input2.length; i++) {
                                String nodimen = input2[i].substring(input2[i].indexOf("!") + 1);
                                String temp = nodimen.indexOf('|') != -1 ? nodimen.substring(0, nodimen.indexOf('|'))
                                        : nodimen;
                                int ii = i;
                                // The && stops lookups once one part has failed.
                                isValidate = isValidate && buildDimMemberGroup(
                                        () -> new QFilter("number", "=", dimNums.getRecord()[ii])
                                                .and(getQFilterByModelID()),
                                        () -> new QFilter("name", "=", temp)
                                                .or(new QFilter("number", "=", temp))
                                                .and(getQFilterByModelID()),
                                        entitys.getRecord()[ii], cell);
                            }
                        } else {
                            // A part count that differs from the dimension count is rejected as a
                            // whole.
                            isValidate = false;
                        }
                    } else {
                        isValidate = false;
                    }
                } else {
                    isValidate = false;
                }
            }

            // Rejected input is removed from both the cell model and the page, so no half-resolved
            // value stays visible.
            if (!isValidate) {
                cell.setValue(null);
                // 恢复成员值立即刷新
                mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
            } else {
                PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil
                        .findFloatDisplayPattern(getSpreadModel(), cell.getRow(), cell.getCol());
                // 0 means no display pattern, so each pattern is shifted by one: the first
                // constant becomes 1.
                int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
                PositionInfo ps = getSpreadModel().getInAreaPositionByRow(cell.getRow(), cell.getCol());
                // In an extended area the resolved text is pushed only for columns listed in the
                // area's ext float dimension info.
                if (!isExtArea || getSpreadModel().getExtFloatDimInfo(ps).containsKey(cell.getCol()))
                    mergeInvokeUpdateValueCommands(
                            Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.displayDimMsg(ordinal))));
                // A value with no resolved member is dropped, except in an extended area.
                if (cell.getMemberFromUserObject() == null && !isExtArea) {
                    cell.setValue(null);
                }
            }
            // Formulas starting with "acct" survive an emptied value; any other formula is removed
            // along with it.
            if (cell.getValue() == null && cell.getFormula() != null && !cell.getFormula().startsWith("acct")) {
                cell.setFormula(null);
            }
            if (isOnRowOrColSetting) {
                // ps is looked up from the member cell, while positionInfo with extend info takes
                // precedence for clearing.
                PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(spread, cell.getRow(), cell.getCol());
                if (positionInfo != null && positionInfo.getExtendInfo() != null)
                    collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), positionInfo, cell.getRow(),
                            cell.getCol());
                else
                    collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps, cell.getRow(),
                            cell.getCol());
                cacheOrgNum();
                setMsgBack2Cell(cell.getRow(), cell.getCol(), null, false, true);
                // The negated leaf check is passed on, so cells are handled differently when the
                // new member is a non-leaf.
                boolean unleaf = FloatLogicImpl.checkCellIsUnLeaf(cell, result, null);
                if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                    List<Map<String, Object>> delcells = collectNeedToClearCell(
                            FloatLogicImpl.isDirectHoriz(getPageCache()), positionInfo, cell.getRow(), cell.getCol(),
                            false, !unleaf, true);
                    mergeInvokeUpdateValueCommands(delcells);
                } else {
                    List<Map<String, Object>> delcells = collectNeedToClearCell(
                            FloatLogicImpl.isDirectHoriz(getPageCache()), ps, cell.getRow(), cell.getCol(), false,
                            !unleaf, true);
                    mergeInvokeUpdateValueCommands(delcells);
                }
                // Only cells found in a float position are added to the enum update index.
                if (ps != null)
                    updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(),
                            updateenumindex);
            }

        } else {// 行、列浮动
            // The loop runs once.
            do {
                if (positionInfo != null) {
                    BasePointInfo basePointInfo = getSpreadModel().getInAreaBasePosInfo(
                            isDirectHoriz() != null && isDirectHoriz() ? cell.getCol() : cell.getRow());
                    if (basePointInfo != null) {
                        // Message write-back applies only when every floated, non-sequence line is
                        // the MYCOMPANY dimension.
                        boolean isOnlyMCFloat = true;
                        for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                            if (!DimTypesEnum.MYCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber()) && lineInfo.isFloated() && !lineInfo.isSeq()) {
                                isOnlyMCFloat = false;
                            }
                        }
                        if (isOnlyMCFloat && !cell.isMdDataDomain()) {
                            for (BasePointInnerLineInfo lineInfo : basePointInfo.getBasePointInnerLineInfo()) {
                                if (DimTypesEnum.MYCOMPANY.getNumber().equals(lineInfo.getDimension().getNumber())
                                        && org.apache.commons.lang3.StringUtils.isNotEmpty(lineInfo.getNumberfrom())) {
                                    TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), cell.getRow(),
                                            cell.getCol(), null, false, false, positionInfo, basePointInfo);
                                    break;
                                }
                            }
                        }
                    }
                }
            } while (false);
            isOnRowOrColSetting = false;
            Variant val = cell.getVariant();
            // An emptied cell is pushed to the page so the old display is cleared.
            if (val.isNull() || val.isEmpty()) {
                mergeInvokeUpdateValueCommands(
                        Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
            }
        }
    }

    /**
     * 按维度与成员过滤条件查找唯一成员，并加入单元格
     * 
     * @param entityNum
     * @param cell
     */
    private boolean buildDimMemberGroup(Supplier<QFilter> dimFilter, Supplier<QFilter> membFilter,
                                        String entityNum, Cell cell) {
        // Exactly one dimension and exactly one member must match. Zero or several matches reject
        // the input. On rejection all members on the cell are cleared, not just this one.
        boolean isValidate = true;
        DynamicObject[] dimDyna = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name",
                new QFilter[] { dimFilter.get() });
        if (dimDyna != null && dimDyna.length == 1) {
            DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name",
                    new QFilter[] { membFilter.get(), new QFilter("dimension.id", "=", dimDyna[0].get("id")) });
            if (membDyna != null && membDyna.length == 1) {
                IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
                IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
                // Members accumulate across calls, one per dimension of a multi-dimension input.
                cell.addDim2UserObject(memb);
            } else {
                isValidate = false;
                cell.clearMembersOfUserObject();
            }
        } else {
            isValidate = false;
            cell.clearMembersOfUserObject();
        }
        return isValidate;
    }

    /**
     * 设置是否为mock数据标记
     * 
     * @param isMock
     */
    protected void setMockCreateNewData(boolean isMock) {
        this.isMockCreateNewData = isMock;
    }

    protected boolean isMockCreateNewData() {
        return this.isMockCreateNewData;
    }

    @Override
    public TemplateModel getTemplateModel() {
        // Loaded once from the current tab model and then kept in the field.
        if (template == null) {
            this.template = getCurrentTabModel().getTemplateModel();
        }
        return template;
    }

    @Override
    public SpreadManager getSpreadModel() {
        if (spread == null) {
            this.spread = getCurrentTabModel().getSpreadModel();
            // The filter is initialized only when the spread is first taken from the tab model.
            this.initSpreadFilter(spread);
        }
        return spread;
    }

    protected ReportTabManager getReportTabInfoManager() {
        if (manager != null) {
            return manager;
        }
        manager = cacheService.getReportTabInfoManager();
        // A new, empty manager is not written to the cache until cacherReportTabManager runs.
        if (manager == null) {
            manager = new ReportTabManager();
        }
        return manager;
    }

    /**
     * 根据提供的postman进行页签组装
     * 
     * @param postman
     */
    protected void initReportTabInfoByPostman(AbstractReportPostman postman) {
        // Tabs from any earlier postman are dropped first, so only this postman's pairs remain.
        getReportTabInfoManager().releaseAll();
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        int index = 0;
        for (Pair<Object, Object> e : postman.getPairs()) {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),
                    names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e),
                    getLoadReportModelType());

            // 不按实体排序时，记录实体过滤
            if (!postman.isSortByEntity())
                tabInfo.putFilter("bcm_entitymembertree", convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
            // Report list ids are matched to pairs by position. Pairs beyond the end of the list
            // get no id.
            if (postman.getReportListId().size() > index) {
                tabInfo.setReportListId(postman.getReportListId().get(index));
            }

            // 按来源页面的选择还原页面视图
            if (getFormCustomParam("sourcepageselect") != null) {
                String select = (String) getFormCustomParam("sourcepageselect");
                if (StringUtils.isNotEmpty(select)) {
                    tabInfo.revertPageViewFromString(select);
                }
            }
            index++;
            getReportTabInfoManager().addReportTabInfo(tabInfo);
        }

        // The manager is cached once, after all tabs have been added.
        cacherReportTabManager();
    }

    @Override
    protected IDimMember initEntityMember(IDimension dim) {
        Map<String, Object> entityMap = getReportTabInfoManager().getCurrSelectReportTabInfo()
                .getFilterVal("bcm_entitymembertree");

        // Without an entity filter on the current tab, null is returned.
        if (entityMap != null) {
            IDimMember member = new DimMember((String) entityMap.get("name"), (String) entityMap.get("number"),
                    (String) entityMap.get("name"), dim);
            return member;
        }
        return null;
    }

    /**
     * 根据postman中的排序主键, 查询对应的数据（id/name/number）
     * 
     * @param postman
     * @return
     */
    private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
        Map<Object, DynamicObject> nameMap = new HashMap<>(16);
        // A set removes repeated keys, so each record is loaded once. With no pairs, nothing is
        // queried and the map is empty.
        Set<Object> ids = new HashSet<>();
        postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));

        if (!ids.isEmpty()) {
            String tmplSelector = "id,name,number";
            String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
            // The entity tree also loads leaf and parent fields; other forms load only id, name
            // and number.
            DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(),
                    "bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entitySelector : tmplSelector,
                    new QFilter[] { new QFilter("id", "in", ids) });
            for (DynamicObject d : templates) {
                // Keys are the loaded ids, so lookups with querySortPrimaryPK succeed only when
                // both values have the same type.
                nameMap.put(d.get("id"), d);
            }
        }
        return nameMap;
    }

    /**
     * 缓存tab页签数据
     */
    protected void cacherReportTabManager() {
        cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
    }

    protected ReportTabInfo getReportTabInfo(String tabKey) {
        return getReportTabInfoManager().searchTab(tabKey);
    }

    /**
     * 重新生成当前页签模型
     * 
     * @param tabKey
     */
    private void initCurrentTabModel(String tabKey) {
        ReportTabInfo tab = getReportTabInfoManager().searchTab(tabKey);
        this.currTabModel = cacheService.getReportTabModel(tab);
        // The spread model is rebuilt for the newly selected tab.
        this.currTabModel.reInitSpreadModel();
    }

    protected ReportTabModel getCurrentTabModel() {
        if (currTabModel == null) {
            this.currTabModel = cacheService.getReportTabModel(getCurrentReportTabInfo());
        }
        // The page cache is set again on every call, including when the model is already held.
        this.currTabModel.setPageCache(this.getPageCache());
        return currTabModel;
    }

    protected void resetCurrTabModel() {
        // Clearing the field and releasing the cache entry makes the next getCurrentTabModel load
        // a fresh model for this tab.
        currTabModel = null;
        cacheService.release(getCurrentReportTabInfo().getTabKey());
    }

    public ReportTabInfo getCurrentReportTabInfo() {
        return getReportTabInfoManager().getCurrSelectReportTabInfo();
    }

}
