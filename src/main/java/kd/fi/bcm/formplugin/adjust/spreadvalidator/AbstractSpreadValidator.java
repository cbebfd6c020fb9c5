/*
 * Abstract base for the spreadsheet validators of an adjustment document. A caller sets the
 * operation context, the error catcher, and the model and sheet through setCheckData, then calls
 * validate. validate runs beforeValidate, dealValidate and afterValidate in that order, wrapped in
 * timing when debug mode is on. Helpers read cells by column key through an index map built lazily
 * from the sheet. They work out the non-empty data rows and store derived data in the context's
 * user objects under fixed or row- and dimension-based keys: effective rows, currencies, head
 * members, per-dimension member maps and per-row member ids. Validators that share one context
 * therefore use the same values. Messages go to the error catcher by level.
 */
package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 调整单-公用insert校验器
 *
 */
public abstract class AbstractSpreadValidator {

    /**
     * Used only for the debug timing around validate.
     */
    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(AbstractSpreadValidator.class);

    /**
     * 有效行缓存地址
     */
    public static final String EFFECTIVEROWS_CACHE = "effectiveRows";

    /**
     * 多币种缓存地址
     */
    public static final String MUTI_CURRENCY_CACHE = "mutiCurrency";

    /**
     * 关联操作上下文
     */
    private AdjustOperationContext ctx;

    /**
     * 错误收集器
     */
    private AdjustErrorCatcher errorCatcher;

    /**
     * 调整单模型
     */
    private AdjustModel adjustModel;

    /**
     * 前端传参的有效sheet页
     */
    private Sheet sheet;

    /**
     * 字段和列的映射
     */
    private Map<String, Integer> indexMap;

    /**
     * 设置校验参数
     *
     * @param adjust AdjustModel
     * @param sheet  Sheet
     */
    public void setCheckData(AdjustModel adjust, Sheet sheet) {

        // The index map is not reset here. It is built from whichever sheet is held when
        // getIndexMap is first called and is then kept for this instance.
        this.adjustModel = adjust;
        this.sheet = sheet;
    }

    /**
     * 校验入口
     */
    public void validate() {
        // The three steps run in a fixed order, and afterValidate is a no-op unless overridden. If
        // a step throws, endWatch is skipped and nothing more runs.
        startWatch();
        beforeValidate();
        dealValidate();
        afterValidate();
        endWatch();
    }

    private void startWatch() {
        // Timing is started and logged only in debug mode, so in normal runs validate does no
        // logging here.
        if (DebugServiceHelper.isDebugModel()) {
            LOG.startWatch();
        }
    }

    private void endWatch() {
        if (DebugServiceHelper.isDebugModel()) {
            LOG.infoEnd(String.format("校验[%s]执行耗时", getValidatorKey()));
        }
    }

    /**
     * 校验前处理，校验前的处理内容
     */
    protected abstract void beforeValidate();

    /**
     * 校验逻辑
     */
    protected abstract void dealValidate();

    /**
     * 校验后处理，校验后的处理内容
     */
    protected void afterValidate() {
    }

    /**
     * 根据单元格获取有效sheet页的cell
     *
     * @param row int 行
     * @param col int 列
     * @return Cell
     */
    protected Cell getCell(int row, int col) {
        return getEffectiveSheet().getCell(row, col);
    }

    /**
     * 根据key获取字段所在列
     *
     * @param row    -
     * @param colkey -
     * @return -
     */
    protected Cell getCell(int row, String colkey) {
        // An unknown key is not returned as null: it raises a KDBizException naming this validator
        // and the column. Every key a helper reads must therefore exist in the sheet's index map.
        Integer colIndex = getIndexMap().get(colkey);
        if (colIndex == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s校验中对应列%2$s在报表中不存在，导致校验失败。",
                    "AbstractSpreadValidator_1", "fi-bcm-formplugin", new Object[0]), getValidatorKey(),
                    colkey));
        }
        return getCell(row, colIndex);
    }

    /**
     * Rows are visited in the order getEffectRows returns them, so the effective-row list is
     * obtained on first iteration.
     */
    protected void iterator(Consumer<Integer> adjConsumer) {
        for (Integer row : getEffectRows()) {
            adjConsumer.accept(row);

        }
    }

    public List<Integer> getEffectRows() {
        // The supplier scans rows 1 through getMaxRowCount inclusive, skipping header row 0. The
        // key is a shared constant, so every validator on the same context is handed the list
        // stored under it, whichever sheet it was built from.
        List<Integer> effectRows = getCtx().getUserObject(EFFECTIVEROWS_CACHE, () -> {
            List<Integer> effectRows1 = new ArrayList<>(16);
            int maxRow = getEffectiveSheet().getMaxRowCount();
            for (int row = 1; row <= maxRow; row++) {
                if (this.isEffectiveRow(row)) {
                    effectRows1.add(row);

                }
            }
            return effectRows1;
        });
        return effectRows;
    }

    /**
     * 是否是被认为是 {@link BigDecimal#ZERO} 的数据
     *
     * @param value -
     * @return true:   <li>空</li><li> value.compareTo(BigDecimal.ZERO) == 0</li>
     */
    protected boolean isZero(BigDecimal value) {
        // Null counts as zero, and compareTo ignores scale, so 0.00 and 0 both count as zero,
        // which equals would not give.
        return value == null || (BigDecimal.ZERO.compareTo(value) == 0);
    }

    /**
     * 是有有效行，包含表头区域，包含分录
     * <p>
     * 空行逻辑:<li>维度如果存在并且是空的</li><li>并且,所有的值列都是空的</li>
     * </p>
     *
     * @param rowIndex -
     * @return true：有效行 false：无效行
     */
    private boolean isEffectiveRow(int rowIndex) {
        // A row is dropped only when its dimension part and all its value columns are empty. A row
        // with members but no amounts, or amounts but no members, stays effective.
        if (this.isEmpty4DimensionCol(rowIndex)) {
            if (this.isEmpty4Value(rowIndex)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches values made only of hyphens, such as "-" or "---", but not "-5".
     * isEmpty4DimensionCol applies it to each dimension cell's value turned into a string, where
     * null becomes "null" and does not match. The row's dimension part then counts as empty when
     * any cell matches, or when every dimension cell has no member in its user object. With no
     * spread dimension entries, allMatch is true and the part is always empty.
     */
    private Pattern p = Pattern.compile("^[-]+$");

    /**
     * 判断维度列是否为空
     *
     * @param rowIndex 行
     * @return true 空行 false 非空行
     */
    private boolean isEmpty4DimensionCol(int rowIndex) {
        // 任一维度单元格内容全为"-"，或者所有维度单元格都没有成员
        return getAdjustModel().getSpreadDimensionEntries().stream().anyMatch(
                dim -> p.matcher(getCell(rowIndex, dim.getDimension().getNumber()).getValue() + "").find())
                || getAdjustModel().getSpreadDimensionEntries().stream().allMatch(
                dim -> CollectionUtils.isEmpty(getCell(rowIndex, dim.getDimension().getNumber()).getMemberFromUserObject()));
    }


    /**
     * 判断所有的Value列是否为空<br/>
     *
     * @param rowIndex 行
     * @return true 空行 false 非空行
     */
    protected boolean isEmpty4Value(int rowIndex) {
        // All seven base columns are read before any test, so each must be in the index map or
        // getCell throws.
        Cell debit = this.getCell(rowIndex, "debit");
        Cell credit = this.getCell(rowIndex, "credit");
        Cell summeryCell = this.getCell(rowIndex, "summoney");
        Cell rateCell = this.getCell(rowIndex, "rate");
        //加入转换前 英为空
        Cell beforeDebitCell = this.getCell(rowIndex, "cvtbeforedebit");
        Cell beforeCreditCell = this.getCell(rowIndex, "cvtbeforecredit");
        Cell beforeSummoneyCell = this.getCell(rowIndex, "cvtbeforesummoney");

        // Only null counts as empty here, so a cell holding 0 makes the row non-empty.
        boolean isCheck = beforeDebitCell.getValue() == null
                && beforeCreditCell.getValue() == null
                && beforeSummoneyCell.getValue() == null
                && debit.getValue() == null
                && credit.getValue() == null
                && summeryCell.getValue() == null
                && rateCell.getValue() == null;
        // Per-currency columns are checked only when every base column is empty and multi-currency
        // save is on. The default currency is excluded, and the isCheck guard skips further reads
        // once one currency has a value.
        if (isCheck && this.isMultiCurrencySave()) {
            List<String> multipleCurrency = this.getMultipleCurrency(false);
            for (String dimMember : multipleCurrency) {
                if (isCheck) {
                    //余额
                    Cell debit4MulCur = this.getCell(rowIndex, "summoney_" + dimMember);
                    //贷方
                    Cell credit4MulCur = this.getCell(rowIndex, "credit_" + dimMember);
                    //借方
                    Cell summeryCell4MulCur = this.getCell(rowIndex, "debit_" + dimMember);
                    //汇率
                    Cell rateCell4MulCur = this.getCell(rowIndex, "rate_" + dimMember);
                    if (credit4MulCur.getValue() != null || debit4MulCur.getValue() != null
                            || summeryCell4MulCur.getValue() != null || rateCell4MulCur.getValue() != null) {
                        isCheck = false;
                    }
                }
            }
        }
        return isCheck;
    }

    protected boolean isMultiCurrencySave() {
        // Multi-currency save is on only when the model's flag is exactly "1".
        return "1".equals(getAdjustModel().getMultiplecurrency());
    }

    protected List<String> getMultipleCurrency(boolean isContainDefaultCurrency) {
        // The set is stored per adjustment id. It holds the merge node's currency plus the text
        // after the first underscore of each rate_, credit_, debit_ or summoney_ key, e.g.
        // "debit_X" gives "X". When multi-currency save is off the set is empty. The flag argument
        // is not part of the key, so both variants share this set.
        Set<String> mutiCurrency = getCtx().getUserObject(getAdjustModel().getId() + "mutiCurrency", () -> {
            Set<String> result = new HashSet<>(16);
            if (isMultiCurrencySave()) {
                IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), getAdjustModel().getMergeId());
                result.add(mergeNode.getCurrency());
                getIndexMap().forEach((key, index) -> {
                    if (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_") || key.startsWith("summoney_")) {
                        result.add(key.split("_")[1]);
                    }
                });
            }
            return result;
        });
        // The set is copied into a new list, so the removal below leaves the stored set unchanged.
        List<String> list = new ArrayList<>(mutiCurrency);
        if (!isContainDefaultCurrency) {
            // The merge node is looked up again on every call, and its currency is removed from
            // the copy when the default currency is not wanted.
            IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), getAdjustModel().getMergeId());
            list.remove(org.getCurrency());
        }
        return list;
    }

    protected Map<String, Long> getCommonMemMap() {
        // Maps each head dimension number to its member id. The merge node entry takes the
        // document's merge id, and a head entry without a member maps to 0L.
        return getCtx().getUserObject("CommonMemMap", () -> {
            Map<String, Long> commonMemMap = new HashMap<>(16);
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if ("bcm_mergenode".equals(com.getNumber())) {
                    commonMemMap.put("bcm_mergenode", getAdjustModel().getMergeId());
                } else {
                    commonMemMap.put(com.getDimension().getNumber(), (null == com.getMember() ? 0L : com.getMember().getId()));
                }
            }
            //合并数据穿插：被调整的表头不存在，取调整单默认值
            if (!(getAdjustModel().isMergeinspread()) && !commonMemMap.containsKey("bcm_mergenode")) {
                // When the merge node is not in the spread and not in the head, it falls back to
                // the document's merge id, so the "bcm_mergenode" key is then always present.
                commonMemMap.put("bcm_mergenode", getAdjustModel().getMergeId());
            }
            return commonMemMap;
        });
    }

    protected Set<Long> getSpreadMemIdSetByDimNumFromCache(String dimNum) {
        // Returns the key set of a fresh copy, so callers may change it without touching the
        // stored map.
        return getSpreadMemMapByDimNumFromCache(dimNum).keySet();
    }

    protected Map<Long, String> getSpreadMemMapByDimNumFromCache(String dimNum) {

        // For a dimension that has a sheet column, membid-to-membnumber pairs are collected over
        // the effective rows, and repeated ids collapse into one entry. Otherwise the single head
        // member from getCommonMemMap is looked up, with bcm_entitymembertree used for the merge
        // node.
        Map<Long, String> dim = getCtx().getUserObject("SpreadMemByDimNum_" + dimNum, () -> {
            Map<Long, String> dim1 = new HashMap<>(this.getEffectiveSheet().getMaxRowCount());

            if (getIndexMap().containsKey(dimNum)) {
                iterator(row -> {
                    dim1.put((Long) this.getCell(row, dimNum).getUserObject("membid"), (String) this.getCell(row, dimNum).getUserObject("membnumber"));
                });
            } else {
                String entityNumber = "bcm_mergenode".equals(dimNum) ? "bcm_entitymembertree" : MemberReader.getEntityNumberByDim(getModelNum(), dimNum);
                IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(getModelNum(), entityNumber, getCommonMemMap().get(dimNum));
                dim1.put(idNumberTreeNode.getId(), idNumberTreeNode.getNumber());
            }
            // Removing the 0L and null keys drops rows and head entries without a member id, since
            // getCommonMemMap stores 0L for a head entry without a member.
            dim1.remove(0L);
            dim1.remove(null);
            return dim1;
        });
        // A copy is returned so callers can change it freely.
        return new HashMap<>(dim);
    }

    /**
     * 获取单元行维度成员Id
     *
     * @param row 行
     * @return Map
     */
    protected Map<String, Long> getRowDimDataFromCache(int row) {
        // Stored per row number. The merge node is read from the "bcm_mergenode" column by entry
        // number, and other dimensions by dimension number. An id is null where a cell holds no
        // membid.
        Map<String, Long> dim = getCtx().getUserObject("SpreadMemMap_" + row, () -> {
            Map<String, Long> dim1 = new HashMap<>(this.getEffectiveSheet().getMaxRowCount());
            for (SpreadDimensionEntry sprDim : getAdjustModel().getSpreadDimensionEntries()) {
                if ("bcm_mergenode".equals(sprDim.getNumber())) {
                    dim1.put("bcm_mergenode", (Long) this.getCell(row, "bcm_mergenode").getUserObject("membid"));
                } else {
                    dim1.put(sprDim.getDimension().getNumber(), (Long) this.getCell(row, sprDim.getDimension().getNumber()).getUserObject("membid"));
                }
            }
            return dim1;
        });
        // A copy is returned so the stored per-row map is never changed by callers.
        return new HashMap<>(dim);
    }

    /**
     * 获得调整单-参数模型
     *
     * @return adjustModel AdjustModel
     */
    protected AdjustModel getAdjustModel() {
        return this.adjustModel;
    }

    protected Sheet getEffectiveSheet() {
        return this.sheet;
    }


    protected Map<String, Integer> getIndexMap() {
        if (indexMap == null) {
            // Built on first use from the sheet held at that moment.
            indexMap = AdjustModelUtil.createOrGetIndexMap(this.sheet);
        }
        return indexMap;
    }


    /**
     * 设置错误收集器
     *
     * @param errorCatcher AdjustErrorCatcher
     */
    public void setErrorCatcher(AdjustErrorCatcher errorCatcher) {
        this.errorCatcher = errorCatcher;
    }

    /**
     * 获得错误收集器
     *
     * @return errorCatcher AdjustErrorCatcher
     */
    public AdjustErrorCatcher getErrorCatcher() {
        return errorCatcher;
    }

    /**
     * 添加警告信息
     *
     * @param row     int 行
     * @param content String 信息
     */
    protected void addWarningMessage(int row, String content) {
        addMessage(row, content, ErrorLevel.Warning);
    }

    /**
     * 添加错误信息
     *
     * @param row     int 行
     * @param content String 信息
     */
    protected void addErrorMessage(int row, String content) {
        addMessage(row, content, ErrorLevel.Error);
    }

    /**
     * 添加错误信息
     *
     * @param row        int 行
     * @param content    String 信息
     * @param errorLevel ErrorLevel
     */
    private void addMessage(int row, String content, ErrorLevel errorLevel) {
        // Error level goes to collectErrorMsg; every other level, Warning included, goes to
        // collectMsg.
        if (ErrorLevel.Error.equals(errorLevel)) {
            getErrorCatcher().collectErrorMsg(row, createErrorMsg(row, content));
        } else {
            getErrorCatcher().collectMsg(row, createErrorMsg(row, content));
        }

    }

    /**
     * 组装错误信息
     *
     * @param row     int 行
     * @param content String 信息
     * @return String
     */
    private String createErrorMsg(int row, String content) {
        // The content is passed on unchanged, and the row number is not added to the text.
        return content;
    }

    /**
     * 该行是否需要校验,需要：true，否则false
     * <p>
     * 生成联动时联动行无需校验，添加差异分录时优先级冲突行无需校验
     *
     * @param row        -
     * @return -
     */
    protected boolean needCheck(int row) {
        // The result is held in ThreadCache under a key that contains only the row number. Any
        // validator on the same thread reads the same answer for that row, whatever the operation
        // key is at that time.
        return ThreadCache.get("needCheck_" + row, () -> {
            if ("btn_createlinkage".equals(getOperationKey())) {
                // 所有的关联行都不校验
                if (EntrySourceEnum.getLinkListToString().contains(this.getCell(row, "entrysource").getValue() + "")) {
                    return false;
                }
            } else if ("btn_adddiffentry".equals(getOperationKey())) {
                // 优先级冲突
                if ("2".equals(this.getCell(row, "entryrowtype").getValue() + "")) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Used in the debug timing log and in the missing-column error text.
     */
    protected abstract String getValidatorKey();

    protected String getEntityKey() {
        return "bcm_rptadjust";
    }

    protected long getModelId() {
        // Reads the model from the context's scheme context, so setCtx must have been called
        // first.
        return getSctx().getModel();
    }

    protected String getModelNum() {
        return MemberReader.findModelNumberById(this.getModelId());
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    protected SchemeContext getSctx() {
        return getCtx().getSctx();
    }

    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public String getOperationKey() {
        // Reads the field directly, so a null context fails here as well.
        return (String) ctx.getProperty("OperationKey");
    }

    protected boolean isSuccess() {
        // Success is decided entirely by the error catcher, so it reflects messages from every
        // validator sharing that catcher.
        return this.getErrorCatcher().isSuccess();
    }
}
