/*
 * Turns a manual adjustment voucher into a spreadsheet view. The stored record is loaded into an
 * AdjustModel, then row 0 gets one header cell per field, each tagged with a field key under
 * "entitysign", and the voucher's entry rows are queried and written from row 1 down.
 * getColumnNameMap repeats the header's keys, labels and currency filtering as a key-to-label map,
 * so the two must change together. Entry rows are split into main rows, linkage rows filed under
 * their parent's sign, and non-default-currency rows filed by sign. Each main row is written
 * followed depth-first by its linkage rows, with a dashed row between group numbers.
 */
package kd.fi.bcm.formplugin.adjust.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.adjust.AdjustOperationUtils;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.AreaPositionManger;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;

import org.apache.commons.compress.utils.Lists;

/**
 * 手工调整表底给制辅助类
 *
 */
public class AdjustModelBuildServiceHelper {

    /**
     * build AdjustModel
     *
     * @param adjustId 调整单ID
     * @return 调整单数据模型
     */
    public static AdjustModel buildAdjustModel(long adjustId) {
        AdjustModel am = new AdjustModel();
        // Loads the full record by id from "bcm_rptadjust". An unknown id gives null, and the
        // method raises a business exception instead of returning an empty model.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(adjustId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        if (dy == null) {
            throw new KDBizException(ResManager.loadKDString("记录已不存在", "RptAdjustOffsetPlugin_24", "fi-bcm-formplugin"));
        }
        am.loadDynaObj2Model(dy);
        return am;
    }

    /**
     * 构造spreadManager
     */
    public static SpreadManager buildManualSpreadModel(AdjustSpreadActionHandlerProxy proxy, boolean isIncludeLinkage) {
        //初始化sm对象
        clearSpreadManger(proxy.getSpreadManager());
        //构造模型对象
        buildAdjustSpreadHead(proxy);
        // Order matters: the sheet is cleared, row 0 gets the headers, then the entries start at
        // row 1. Entry writing finds columns by field key, so it presumes headers built with the
        // same keys.
        buildAdjustSpreadEntry(proxy, isIncludeLinkage);
        return proxy.getSpreadManager();
    }

    /**
     * 清除表格内数据
     */
    public static void clearSpreadManger(SpreadManager sm) {
        // Only sheet 0 is cleared; getCell in this class also reads sheet 0.
        sm.getBook().getSheet(0).clear();
    }

    /**
     * build调整表格-表头
     */
    public static void buildAdjustSpreadHead(AdjustSpreadActionHandlerProxy proxy) {
        AdjustModel adjust = proxy.getAdjust();

        // 表头列信息
        int startCol = 0;
        // startCol is post-incremented on each call, so every header takes the next column. The
        // order is groupnum, dseq, description, one column per spread dimension, the money
        // columns, then five trailing fields. Example: with two spread dimensions those take
        // columns 3 and 4, and the pre-conversion columns begin at 5.
        setColumnHeadCell(proxy, startCol++, "groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_1", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "dseq", ResManager.loadKDString("序号", "AdjustModelBuildServiceHelper_2", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "description", ResManager.loadKDString("摘要", "AdjustModelBuildServiceHelper_3", "fi-bcm-formplugin"), null);
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            // Dimension columns are tagged with the spread entry's number and are the only headers
            // given a dimension object.
            setColumnHeadCell(proxy, startCol++, spread.getNumber(), spread.getDimension().getName(), spread.getDimension());
        }

        // Multi-currency display is on only when the flag is exactly "1"; any other value, null
        // included, takes the single-currency branch.
        boolean isDisplayMultiCurrency = "1".equals(adjust.getMultiplecurrency());
        if (isDisplayMultiCurrency) {// 显示多币种换算
            String modelNum = MemberReader.findModelNumberById(adjust.getModelId());
            IDNumberTreeNode srcCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", adjust.getCvtBeforeCurrencyId());// 换算前币种
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelNum, "Entity", adjust.getMergeId());
            // The merge entity's currency number gives the default target currency. Its columns
            // use the plain keys rate, debit, credit and summoney.
            IDNumberTreeNode defaultTarCurNode = BcmThreadCache.findMemberByNum(modelNum, "Currency", mergeNode.getCurrency());// 换算后默认币种（即营业报表币种）
            // The pre-conversion block adds three columns and the default-currency block four, so
            // startCol grows by 7 before any extra currency.
            startCol = addBeforeCvtMoneyColumn(proxy, startCol, srcCurNode.getName());
            startCol = addAfterCvtMoneyColumn(proxy, startCol, srcCurNode, defaultTarCurNode, true);

            // Each extra currency that passes the filters below adds four more columns, keyed with
            // "_" plus its currency number.
            Set<Long> curIds = RptAdjustEntryCopyHelper.getMultipleCurrency(adjust.getModelId(), adjust.getMergeId(), adjust.getBussnesstype());
            for (Long curId : curIds) {// 多币种
                IDNumberTreeNode tarCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", curId);
                // Currency ids the cached tree cannot resolve are skipped, so they get no columns.
                if (tarCurNode == IDNumberTreeNode.NotFoundTreeNode) {
                    // 容错
                    continue;
                }
                // The currency numbers DC, EC, PC and OC are excluded, so they never get their own
                // column set.
                if ("DC".equals(tarCurNode.getNumber()) || "EC".equals(tarCurNode.getNumber()) || "PC".equals(tarCurNode.getNumber()) || "OC".equals(tarCurNode.getNumber())) {
                    continue;
                }
                // The default target currency already has the plain-key columns, so it is skipped
                // to avoid a second set.
                if (defaultTarCurNode.getNumber().equals(tarCurNode.getNumber())) {
                    continue;
                }
                startCol = addAfterCvtMoneyColumn(proxy, startCol, srcCurNode, tarCurNode, false);
            }
        } else {
            // Without multi-currency, the labels carry no currency names. Passing null nodes makes
            // addAfterCvtMoneyColumn use the plain labels.
            startCol = addBeforeCvtMoneyColumn(proxy, startCol, null);
            startCol = addAfterCvtMoneyColumn(proxy, startCol, null, null, true);
        }

        // The trailing fields come after all money columns, so their column index depends on how
        // many currencies were added.
        setColumnHeadCell(proxy, startCol++, "entryrowtype", ResManager.loadKDString("分录行类型", "AdjustModelBuildServiceHelper_4", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "entrysource", ResManager.loadKDString("分录来源", "AdjustModelBuildServiceHelper_5", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "linksource", ResManager.loadKDString("关联主附联动", "AdjustModelBuildServiceHelper_6", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "ischanged", ResManager.loadKDString("是否手工修改", "AdjustModelBuildServiceHelper_7", "fi-bcm-formplugin"), null);
        setColumnHeadCell(proxy, startCol++, "calculatecontent", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_8", "fi-bcm-formplugin"), null);

    }

    /**
     * 获取列字段业务标识 - 列字段上面的描述，列头显示
     */
    public static Map<String, String> getColumnNameMap(AdjustSpreadActionHandlerProxy proxy) {
        // Mirrors buildAdjustSpreadHead but returns key-to-label pairs instead of writing cells.
        // It is a HashMap, so its iteration order is not column order.
        Map<String, String> result = new HashMap<>(16);

        AdjustModel adjust = proxy.getAdjust();
        result.put("groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_1", "fi-bcm-formplugin"));
        result.put("dseq", ResManager.loadKDString("序号", "AdjustModelBuildServiceHelper_2", "fi-bcm-formplugin"));
        result.put("description", ResManager.loadKDString("摘要", "AdjustModelBuildServiceHelper_3", "fi-bcm-formplugin"));
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            // Dimension entries here are keyed by the dimension's number, while the header tags a
            // dimension column with the spread entry's number.
            result.put(spread.getDimension().getNumber(), spread.getDimension().getName());
        }

        String cvtBeforeDebitName = ResManager.loadKDString("折算前借方", "AdjustModelBuildServiceHelper_9", "fi-bcm-formplugin");
        String cvtBeforeCreditName = ResManager.loadKDString("折算前贷方", "AdjustModelBuildServiceHelper_10", "fi-bcm-formplugin");
        String cvtBeforeSumMoney = ResManager.loadKDString("折算前金额", "AdjustModelBuildServiceHelper_11", "fi-bcm-formplugin");

        boolean isDisplayMultiCurrency = "1".equals(adjust.getMultiplecurrency());
        if (isDisplayMultiCurrency) {// 显示多币种换算
            String modelNum = MemberReader.findModelNumberById(adjust.getModelId());
            IDNumberTreeNode srcCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", adjust.getCvtBeforeCurrencyId());// 换算前币种
            IDNumberTreeNode mergeNode = BcmThreadCache.findNodeById(modelNum, "Entity", adjust.getMergeId());

            // In multi-currency mode the source currency name is appended in parentheses, e.g. the
            // pre-conversion debit label followed by "(name)".
            result.put("cvtbeforedebit", cvtBeforeDebitName + "(" + srcCurNode.getName() + ")");
            result.put("cvtbeforecredit", cvtBeforeCreditName + "(" + srcCurNode.getName() + ")");
            result.put("cvtbeforesummoney", cvtBeforeSumMoney + "(" + srcCurNode.getName() + ")");

            IDNumberTreeNode defaultTarCurNode = BcmThreadCache.findMemberByNum(modelNum, "Currency", mergeNode.getCurrency());// 换算后默认币种（即营业报表币种）
            // Example: source currency A and default target B give the rate label "汇率(A->B)";
            // debit, credit and amount follow the same pattern.
            result.put("rate", String.format(ResManager.loadKDString("汇率(%1$s->%2$s)", "AdjustModelBuildServiceHelper_12", "fi-bcm-formplugin"), srcCurNode.getName(), defaultTarCurNode.getName()));
            result.put("debit", String.format(ResManager.loadKDString("借方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_14", "fi-bcm-formplugin"), srcCurNode.getName(), defaultTarCurNode.getName()));
            result.put("credit", String.format(ResManager.loadKDString("贷方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_16", "fi-bcm-formplugin"), srcCurNode.getName(), defaultTarCurNode.getName()));
            result.put("summoney", String.format(ResManager.loadKDString("金额(%1$s->%2$s)", "AdjustModelBuildServiceHelper_18", "fi-bcm-formplugin"), srcCurNode.getName(), defaultTarCurNode.getName()));

            // Applies the same three filters as the header, so the keys produced here match the
            // columns actually built.
            Set<Long> curIds = RptAdjustEntryCopyHelper.getMultipleCurrency(adjust.getModelId(), adjust.getMergeId(), adjust.getBussnesstype());
            for (Long curId : curIds) {// 多币种
                IDNumberTreeNode tarCurNode = BcmThreadCache.findNodeById(modelNum, "Currency", curId);
                if (tarCurNode == IDNumberTreeNode.NotFoundTreeNode) {
                    // 容错
                    continue;
                }
                if ("DC".equals(tarCurNode.getNumber()) || "EC".equals(tarCurNode.getNumber()) || "PC".equals(tarCurNode.getNumber()) || "OC".equals(tarCurNode.getNumber())) {
                    continue;
                }
                if (defaultTarCurNode.getNumber().equals(tarCurNode.getNumber())) {
                    continue;
                }
                // Per-currency keys use the same "_" plus currency number suffix as
                // addAfterCvtMoneyColumn and getColumnKey.
                result.put("rate" + "_" + tarCurNode.getNumber(), String.format(ResManager.loadKDString("汇率(%1$s->%2$s)", "AdjustModelBuildServiceHelper_12", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()));
                result.put("debit" + "_" + tarCurNode.getNumber(), String.format(ResManager.loadKDString("借方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_14", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()));
                result.put("credit" + "_" + tarCurNode.getNumber(), String.format(ResManager.loadKDString("贷方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_16", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()));
                result.put("summoney" + "_" + tarCurNode.getNumber(), String.format(ResManager.loadKDString("金额(%1$s->%2$s)", "AdjustModelBuildServiceHelper_18", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()));
            }
        } else {
            result.put("cvtbeforedebit", cvtBeforeDebitName);
            result.put("cvtbeforecredit", cvtBeforeCreditName);
            result.put("cvtbeforesummoney", cvtBeforeSumMoney);

            result.put("rate", ResManager.loadKDString("汇率", "AdjustModelBuildServiceHelper_13", "fi-bcm-formplugin"));
            result.put("debit", ResManager.loadKDString("借方", "AdjustModelBuildServiceHelper_15", "fi-bcm-formplugin"));
            result.put("credit", ResManager.loadKDString("贷方", "AdjustModelBuildServiceHelper_17", "fi-bcm-formplugin"));
            result.put("summoney", ResManager.loadKDString("金额", "AdjustModelBuildServiceHelper_19", "fi-bcm-formplugin"));
        }

        result.put("entryrowtype", ResManager.loadKDString("分录行类型", "AdjustModelBuildServiceHelper_4", "fi-bcm-formplugin"));
        result.put("entrysource", ResManager.loadKDString("分录来源", "AdjustModelBuildServiceHelper_5", "fi-bcm-formplugin"));
        result.put("linksource", ResManager.loadKDString("关联主附联动", "AdjustModelBuildServiceHelper_6", "fi-bcm-formplugin"));
        result.put("ischanged", ResManager.loadKDString("是否手工修改", "AdjustModelBuildServiceHelper_7", "fi-bcm-formplugin"));
        result.put("calculatecontent", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_8", "fi-bcm-formplugin"));

        return result;
    }

    /**
     * Writes the label into row 0 of the column and stores the field key under "entitysign".
     * Clearing the dimensions stops a reused cell from keeping an old dimension; a new one is
     * added only when dim is given.
     */
    public static void setColumnHeadCell(AdjustSpreadActionHandlerProxy proxy, int col, String entitysign, String name, Dimension dim) {
        Cell headCell = proxy.setCellValue(0, col, name);
        headCell.setUserObject("entitysign", entitysign);
        headCell.getDimensions().clear();
        if (dim != null) {
            // The per-thread cache key is the dimension number alone, so this converted IDimension
            // is the same one setDimensionCellValue gets under that key.
            headCell.addDimension(ThreadCache.get(dim.getNumber(), () -> {
                return ObjectConvertUtils.toIDimension(dim);
            }));
        }
    }

    /**
     * Writes the three pre-conversion columns and returns the next free column, startCol + 3. A
     * null curName gives plain labels; otherwise the name is appended in parentheses.
     */
    private static int addBeforeCvtMoneyColumn(AdjustSpreadActionHandlerProxy proxy, int startCol, String curName) {
        String cvtBeforeDebitName = ResManager.loadKDString("折算前借方", "AdjustModelBuildServiceHelper_9", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, "cvtbeforedebit", curName == null ? cvtBeforeDebitName : cvtBeforeDebitName + "(" + curName + ")", null);
        String cvtBeforeCreditName = ResManager.loadKDString("折算前贷方", "AdjustModelBuildServiceHelper_10", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, "cvtbeforecredit", curName == null ? cvtBeforeCreditName : cvtBeforeCreditName + "(" + curName + ")", null);
        String cvtBeforeSumMoney = ResManager.loadKDString("折算前金额", "AdjustModelBuildServiceHelper_11", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, "cvtbeforesummoney", curName == null ? cvtBeforeSumMoney : cvtBeforeSumMoney + "(" + curName + ")", null);
        return startCol;
    }

    /**
     * Writes rate, debit, credit and amount columns from startCol and returns startCol + 4.
     * isDefaultCur picks the plain keys; otherwise each key gets "_" plus the target currency
     * number, e.g. "rate_X" for currency X.
     */
    public static int addAfterCvtMoneyColumn(AdjustSpreadActionHandlerProxy proxy, int startCol, IDNumberTreeNode srcCurNode, IDNumberTreeNode tarCurNode, boolean isDefaultCur) {
        // The label style depends only on whether both nodes are given, not on the adjustment's
        // multi-currency flag. The key choice depends only on isDefaultCur.
        boolean isDisplayMultiCurrency = srcCurNode != null && tarCurNode != null;

        String columnKey = isDefaultCur ? "rate" : "rate_" + tarCurNode.getNumber();
        String columnName = isDisplayMultiCurrency ? String.format(ResManager.loadKDString("汇率(%1$s->%2$s)", "AdjustModelBuildServiceHelper_12", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()) : ResManager.loadKDString("汇率", "AdjustModelBuildServiceHelper_13", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "debit" : "debit_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency ? String.format(ResManager.loadKDString("借方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_14", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()) : ResManager.loadKDString("借方", "AdjustModelBuildServiceHelper_15", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "credit" : "credit_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency ? String.format(ResManager.loadKDString("贷方(%1$s->%2$s)", "AdjustModelBuildServiceHelper_16", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()) : ResManager.loadKDString("贷方", "AdjustModelBuildServiceHelper_17", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        columnKey = isDefaultCur ? "summoney" : "summoney_" + tarCurNode.getNumber();
        columnName = isDisplayMultiCurrency ? String.format(ResManager.loadKDString("金额(%1$s->%2$s)", "AdjustModelBuildServiceHelper_18", "fi-bcm-formplugin"), srcCurNode.getName(), tarCurNode.getName()) : ResManager.loadKDString("金额", "AdjustModelBuildServiceHelper_19", "fi-bcm-formplugin");
        setColumnHeadCell(proxy, startCol++, columnKey, columnName, null);

        return startCol;
    }

    /**
     * build
     * 手工调整表格-分录
     *
     * @param proxy 触发event的事件对象
     */
    public static void buildAdjustSpreadEntry(AdjustSpreadActionHandlerProxy proxy, boolean isIncludeLinkage) {
        AdjustModel adjust = proxy.getAdjust();
        QFBuilder qf = new QFBuilder();
        // When the model carries a serialized "idsMap", the adjustment ids come from its list
        // under this adjustment's number. Otherwise the filter uses this adjustment's id, plus the
        // linkage source id when that is not 0.
        String idsMapStr = (String) adjust.get("idsMap");
        if (idsMapStr == null) {
            long link = proxy.getAdjust().getLinkagelinksourceId();
            // A linkage source id of 0 means there is none, so only this adjustment's entries
            // match.
            if (link == 0L) {
                qf.add("adjust", "=", adjust.getId());
            } else {
                qf.add("adjust", "in", new Long[]{adjust.getId(), link});
            }
        } else {
            Map<String, List<Long>> idsMap = (Map<String, List<Long>>) ObjectSerialUtil.deSerializedBytes(idsMapStr);
            qf.add("adjust", "in", idsMap.get(adjust.getNumber()).toArray());
        }
        if (!isIncludeLinkage) {
            // With linkage excluded, only rows whose entry source is among
            // EntrySourceEnum.getEntrySources() are loaded.
            qf.add("entrysource", "in", EntrySourceEnum.getEntrySources());
        }
        // mainEntrys keeps the query order (showseq, groupnum, dseq). The LinkedHashMaps keep
        // insertion order, so grouped rows stay in query order as well.
        List<Row> mainEntrys = new ArrayList<>(16);
        Map<String/*sign*/, List<Row>> prfix2linkEntrys = new LinkedHashMap<>(16);
        // 外币分录
        Map<String/*sign*/, List<Row>> otherCurEntrys = new LinkedHashMap<>(16);

        // try-with-resources closes the DataSet once all rows have been sorted into the three
        // buckets.
        try (DataSet ds = AdjustQueryServiceHelper.queryAdjustEntryDataSet(buildManualAdjustEntrySelectField(adjust), qf, "showseq,groupnum,dseq", -1)) {
            ds.forEachRemaining(row -> {
                String sign = row.getString("sign");
                String dseq = row.getString("dseq");// 联动分录的序号带有前缀，如：1-1-1
                // Each row is persisted before it is stored, because the buckets are read after
                // the DataSet has been closed.
                AbstractRow row1 = ((AbstractRow) row).persist();
                if (row.getBoolean("isdefaultcurrency")) {
                    // A default-currency row whose dseq has no "-" is a main entry; a null dseq
                    // also counts as main.
                    int prfixIndex = dseq == null ? -1 : dseq.lastIndexOf("-");
                    if (prfixIndex == -1) {// 主要分录
                        mainEntrys.add(row1);
                    } else {// 联动分录
                        // A linkage row is filed under its sign minus the last "-" segment, which
                        // is its parent's sign. Example: group G with dseq "1-1" has sign "G!1-1"
                        // and is filed under "G!1"; dseq "1-1-1" is filed under "G!1-1", its
                        // parent linkage row.
                        List<Row> entrys = prfix2linkEntrys.computeIfAbsent(sign.substring(0, sign.lastIndexOf("-")), key -> Lists.newArrayList());
                        entrys.add(row1);
                    }
                } else {
                    // 外币分录
                    List<Row> entrys = otherCurEntrys.computeIfAbsent(sign, key -> Lists.newArrayList());
                    // Rows in other currencies are keyed by their full sign, so every currency of
                    // one entry shares a list and lands on that entry's row.
                    entrys.add(row1);
                }
            });
        }

        // Row 0 holds the headers, so entries begin at row 1.
        int startRow = 1;
        String lastGroupNum = null;
        String curGroupNum = null;
        for (Row mainEntry : mainEntrys) {
            curGroupNum = mainEntry.getString("groupnum");// 分组号

            // A separator row goes in only when the group number differs from the previous main
            // entry's, never before the first. Example: groups A, A, B give rows A, A, dashes, B,
            // plus any linkage rows after each.
            if (lastGroupNum != null && !lastGroupNum.equals(curGroupNum)) {
                writeSpiltEntryData(proxy, startRow++);
            }
            lastGroupNum = curGroupNum;

            // buildEntryData returns the next free row after the entry and all its nested linkage
            // rows, so the separator check lines up with it.
            startRow = buildEntryData(proxy, startRow, mainEntry, prfix2linkEntrys, otherCurEntrys);
        }
    }

    private static void writeSpiltEntryData(AdjustSpreadActionHandlerProxy proxy, int r) {
        // Fills every column in the proxy's index map with dashes to mark a group boundary; the
        // trailing true is passed through to setCellValue.
        proxy.getIndexMap().values().forEach(c -> {
            proxy.setCellValue(r, c, "---------------------------------------", true);
        });
    }

    /**
     * Writes one row, then recursively each linkage child, depth-first, and returns the next free
     * row. Removing entries from both maps means each bucket is written once. Linkage rows whose
     * parent sign never comes up are not written by this path.
     */
    private static int buildEntryData(AdjustSpreadActionHandlerProxy proxy, int r, Row mainEntry, Map<String, List<Row>> prfix2linkEntrys, Map<String, List<Row>> otherCurEntrys) {
        String sign = mainEntry.getString("sign");
        // 写入主要分录行
        writeEntryData(proxy, r++, mainEntry, otherCurEntrys.remove(sign));
        // 写入联动分录行
        List<Row> prfix2linkEntryList = prfix2linkEntrys.remove(sign);
        // null means the row has no linkage children.
        if (prfix2linkEntryList != null) {
            for (Row linkEntry : prfix2linkEntryList) {
                r = buildEntryData(proxy, r, linkEntry, prfix2linkEntrys, otherCurEntrys);
            }
        }
        return r;
    }

    private static void writeEntryData(AdjustSpreadActionHandlerProxy proxy, int r, Row entry, List<Row> otherCurEntrys) {
        AreaPositionManger manger = proxy.getAreaPositionManger();
        // Besides its value, the group-number cell carries the entry id under "adjustDataInfo" and
        // the rule expression, tying the spreadsheet row to its stored record.
        Cell cell = proxy.setCellValue(r, manger.getColIndexBySign("groupnum"), entry.getString("groupnum"));
        cell.setUserObject("adjustDataInfo", MapInitHelper.ofMap("id", entry.getLong("id")));
        cell.setUserObject("ruleexpr", entry.getString("ruleexpr"));
        proxy.setCellValue(r, manger.getColIndexBySign("dseq"), entry.getString("dseq"));
        proxy.setCellValue(r, manger.getColIndexBySign("description"), entry.getString("description"));

        String modelNum = MemberReader.findModelNumberById(proxy.getAdjust().getModelId());
        // 写入维度数据
        for (SpreadDimensionEntry s : proxy.getAdjust().getSpreadDimensionEntries()) {
            String dimNum = s.getDimension().getNumber();
            // The row field is the dimension's mapped field, or the lower-cased dimension number
            // when that is blank.
            String fieldmapped = s.getDimension().getFieldmapped();
            if (StringUtils.isEmpty(fieldmapped)) {
                fieldmapped = dimNum.toLowerCase(Locale.ENGLISH);
            }
            // The member is found by id in that dimension's cached tree. For an unresolved member,
            // createNewName returns null and setDimensionCellValue leaves the cell cleared.
            IDNumberTreeNode memNode = BcmThreadCache.findNodeById(modelNum, dimNum, entry.getLong(fieldmapped));
            cell = proxy.setCellValue(r, manger.getColIndexBySign(dimNum), createNewName(proxy.getAdjust().getModelId(), dimNum, memNode));
            setDimensionCellValue(cell, s.getDimension(), memNode);
        }

        // 写入折算前借贷方、金额汇总
        proxy.setCellValue(r, manger.getColIndexBySign("cvtbeforedebit"), entry.getBigDecimal("cvtbeforedebit"));
        proxy.setCellValue(r, manger.getColIndexBySign("cvtbeforecredit"), entry.getBigDecimal("cvtbeforecredit"));
        // The pre-conversion amount is derived from debit and credit through
        // AdjustOperationUtils.handleSummoney, not read from the stored cvtbeforesummoney.
        proxy.setCellValue(r, manger.getColIndexBySign("cvtbeforesummoney"), AdjustOperationUtils.handleSummoney(entry.getBigDecimal("cvtbeforedebit"), entry.getBigDecimal("cvtbeforecredit")));

        // 写入换算后数据，默认币种
        proxy.setCellValue(r, manger.getColIndexBySign("rate"), entry.getBigDecimal("rate"));
        proxy.setCellValue(r, manger.getColIndexBySign("debit"), entry.getBigDecimal("debit"));
        proxy.setCellValue(r, manger.getColIndexBySign("credit"), entry.getBigDecimal("credit"));
        proxy.setCellValue(r, manger.getColIndexBySign("summoney"), AdjustOperationUtils.handleSummoney(entry.getBigDecimal("debit"), entry.getBigDecimal("credit")));
        // Writes the extra-currency rows filed under this sign onto the same spreadsheet row.
        // Example: a row in currency X fills rate_X, debit_X, credit_X and summoney_X.
        if (!CollectionUtil.isEmpty(otherCurEntrys)) {// 写入换算后数据，多币种
            for (Row cvtEntry : otherCurEntrys) {
                String curNumber = cvtEntry.getString("currency.number");

                String rateColumnKey = getColumnKey("rate", curNumber);
                // A currency with no rate column in the index map is dropped without error. Only
                // the rate key is checked, because addAfterCvtMoneyColumn writes all four keys
                // together.
                if (proxy.getIndexMap().containsKey(rateColumnKey)) {
                    proxy.setCellValue(r, manger.getColIndexBySign(rateColumnKey), cvtEntry.getBigDecimal("rate"));
                    proxy.setCellValue(r, manger.getColIndexBySign(getColumnKey("debit", curNumber)), cvtEntry.getBigDecimal("debit"));
                    proxy.setCellValue(r, manger.getColIndexBySign(getColumnKey("credit", curNumber)), cvtEntry.getBigDecimal("credit"));
                    proxy.setCellValue(r, manger.getColIndexBySign(getColumnKey("summoney", curNumber)), AdjustOperationUtils.handleSummoney(cvtEntry.getBigDecimal("debit"), cvtEntry.getBigDecimal("credit")));
                }
            }
        }

        // 写入其他字段数据
        proxy.setCellValue(r, manger.getColIndexBySign("entryrowtype"), entry.getString("entryrowtype"));
        proxy.setCellValue(r, manger.getColIndexBySign("entrysource"), entry.getString("entrysource"));
        proxy.setCellValue(r, manger.getColIndexBySign("linksource"), entry.getString("linksource"));
        proxy.setCellValue(r, manger.getColIndexBySign("ischanged"), entry.getString("ischanged"));
        proxy.setCellValue(r, manger.getColIndexBySign("calculatecontent"), entry.getString("calculatecontent"));
    }

    /**
     * Formats the member label by the model's display style. Number-only and name-only styles give
     * that value; both flags or neither give "name|number", and a dimension with no style counts
     * as both. An unresolved member gives null.
     */
    private static String createNewName(long modelId, String dimNum, IDNumberTreeNode memNode) {
        if (memNode == null || memNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        Pair<Boolean, Boolean> showStylePair = getDimShowTypeMap(modelId).getOrDefault(dimNum, Pair.onePair(true, true));
        if (showStylePair.p1 && !showStylePair.p2) {
            return memNode.getNumber();
        } else if (!showStylePair.p1 && showStylePair.p2) {
            return memNode.getName();
        } else {
            return memNode.getName() + "|" + memNode.getNumber();
        }
    }

    /**
     * Builds keys such as ("rate", "X") to "rate_X" and caches each pair per thread, since every
     * entry row asks for the same keys.
     */
    private static String getColumnKey(String key, String currencyNumber) {
        return BcmThreadCache.get("getColumnKey", key, currencyNumber, () -> {
            return key + "_" + currencyNumber;
        });
    }

    /**
     * 生成一个指定spread的列坐标map
     * key为spread显示的key值， value为对应的col值
     *
     * @param effectiveSheet Sheet
     * @return Map<String, Integer>
     */
    public static Map<String, Integer> createOrGetIndexMap(Sheet effectiveSheet) {
        // Scans row 0 of the given sheet. Cells with no "entitysign" tag are skipped, and the
        // LinkedHashMap keeps left-to-right column order.
        Map<String, Integer> indexMap = new LinkedHashMap<>(16);
        for (int i = 0; i < effectiveSheet.getMaxColumnCount(); i++) {
            Cell cell = effectiveSheet.getCell(0, i);
            if (cell == null || cell.getUserObject("entitysign") == null) {
                //兼容空白单元格
                continue;
            }
            String sign = (String) cell.getUserObject("entitysign");
            // Columns tagged with a "bcm_" sign other than "bcm_mergenode" are keyed by the number
            // of the cell's first dimension. This needs such a header cell to carry a dimension.
            if (StringUtils.isNotEmpty(sign) && sign.startsWith("bcm_") && !"bcm_mergenode".equals(sign)) {
                indexMap.put(cell.getDimension(0).getNumber(), i);
            } else {
                // Other columns are keyed by their tag; if a tag repeats, the later column
                // replaces the earlier one.
                indexMap.put(sign, i);
            }
        }
        return indexMap;
    }

    private static Set<String> buildManualAdjustEntrySelectField(AdjustModel adjust) {
        // A set, so a field that two dimensions map to is selected only once.
        Set<String> selectFields = new HashSet<>(35);
        selectFields.add("groupnum");
        selectFields.add("dseq");
        selectFields.add("description");
        selectFields.add("isdefaultcurrency");
        for (SpreadDimensionEntry spread : adjust.getSpreadDimensionEntries()) {
            // User-defined member tree dimensions are read from their mapped field; every other
            // dimension from its lower-cased number.
            if ("bcm_userdefinedmembertree".equals(spread.getDimension().getMemberEntityNumber())) {
                selectFields.add(spread.getDimension().getFieldmapped());
            } else {
                selectFields.add(spread.getDimension().getNumber().toLowerCase(Locale.ENGLISH));
            }
        }
        selectFields.add("currency");
        selectFields.add("currency.number");
        selectFields.add("cvtbeforedebit");
        selectFields.add("cvtbeforecredit");
        selectFields.add("cvtbeforesummoney");
        selectFields.add("rate");
        selectFields.add("debit");
        selectFields.add("credit");
        selectFields.add("summoney");
        selectFields.add("entryrowtype");
        selectFields.add("entrysource");
        selectFields.add("linksource");
        selectFields.add("ischanged");
        selectFields.add("calculatecontent");
        selectFields.add("ruleexpr");
        // sign is groupnum, "!" and dseq joined. It matches an entry's rows across currencies, and
        // cutting its last "-" segment gives a linkage row's parent.
        selectFields.add("concat(groupnum,concat('!', dseq)) as sign");
        return selectFields;
    }

    public static Cell getCell(SpreadManager spreadManager, int row, int col) {
        return spreadManager.getBook().getSheet(0).getCell(row, col);
    }

    /**
     * Wipes all user objects, members and dimensions first. Only for a resolved member does it
     * store id, name, number and the dimension's member entity number, then attach a DimMember and
     * the dimension. A null cell is returned as null.
     */
    public static Cell setDimensionCellValue(Cell dimCell, Dimension dim, IDNumberTreeNode dimMemNode) {
        if (dimCell != null) {
            dimCell.clearAllUserObject();
            dimCell.clearMembersOfUserObject();
            dimCell.getDimensions().clear();
            if (dimMemNode != null && dimMemNode != IDNumberTreeNode.NotFoundTreeNode) {
                dimCell.setUserObject("membid", dimMemNode.getId());
                dimCell.setUserObject("membname", dimMemNode.getName());
                dimCell.setUserObject("membnumber", dimMemNode.getNumber());
                // This replaces the header-style tag with the member entity number looked up from
                // the dimension number.
                dimCell.setUserObject("entitysign", DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));

                IDimension spreadDim = ThreadCache.get(dim.getNumber(), () -> {
                    return ObjectConvertUtils.toIDimension(dim);
                });
                // Keyed by the node object, so one thread reuses the same DimMember for the same
                // member node.
                DimMember dimMember = ThreadCache.get(dimMemNode, () -> {
                    return new DimMember(dimMemNode.getName(), dimMemNode.getNumber(), null, spreadDim);
                });
                dimCell.addDim2UserObject(dimMember);
                dimCell.addDimension(spreadDim);
            }
        }
        return dimCell;
    }

    /**
     * 获取维度成员显示样式配置。<br />
     * key：维度编号；value：pair.p1是否显示编号，pair.p2是否显示名称
     */
    public static Map<String, Pair<Boolean, Boolean>> getDimShowTypeMap(Long modelId) {
        // Cached per thread under modelId plus "_adjustShowtype", so the style table is queried
        // once per model per thread. Dimensions without a style row are absent, and callers fall
        // back to a default.
        return ThreadCache.get(modelId + "_adjustShowtype", () -> {
            Map<String, Pair<Boolean, Boolean>> styleMap = new HashMap<>(16);
            DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", "dimension.number,isshownumber, isshowname",
                    new QFilter("model", "=", modelId).toArray());
            for (DynamicObject spreadStyle : spreadStyles) {
                styleMap.put(spreadStyle.getString("dimension.number"), Pair.onePair(spreadStyle.getBoolean("isshownumber"), spreadStyle.getBoolean("isshowname")));
            }
            return styleMap;
        });
    }
}
