/*
 * Builds the grouped rows of a check-record detail view and the value shown in each of its cells.
 * packageRowData groups a record's entry rows by a stored group key or by the dimensions the check
 * template names. It splits each group into own-side and opposite-side rows, merges rows whose
 * grouping dimensions match, pairs and orders them by seq, and computes the group's amount
 * difference into a GroupData. getCellShowValue later reads a header record, one merged entry and
 * that GroupData to render one column. Member numbers and names are resolved through MemberReader
 * for each dimension field.
 */
package kd.fi.bcm.formplugin.check;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckStatusEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DiffTypeEnum;
import kd.fi.bcm.common.enums.check.CheckSumStatusEnum;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers and no mutable state, so it can be called from any form plugin without
 * setup.
 */
public class CheckDetailHelper {

    /**
     * Entry dimensions that a column configuration may turn into merge keys in
     * mergeDataByColumnConfig; a configured column outside this set never splits rows.
     */
    private static final Set<String> defaultGroupDims = Sets.newHashSet("entryaccount", "entryaudittrail", "entrychangetype",
            "entrydim1", "entrydim2", "entrydim3", "entrydim4", "entrydim5", "entrydim6");

    /**
     * Header columns of a check record read by isChangeMyop and getCellShowValue, for example the
     * long numbers used to decide side swapping and the number and name pairs shown for each
     * entity.
     */
    public static final String RECORD_SELECT_FIELDS = "id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number,"
            + "entity.id,entity.number,entity.name,entity.longnumber,myentity.id,myentity.number,myentity.name,myentity.longnumber,"
            + " oppositeentity.id,oppositeentity.number,oppositeentity.name,oppositeentity.longnumber,"
            + "cvtdifmoney, adjustnumber, diffmode, status, isautoelim, modifier.name, modifytime, mark";

    /**
     * Entry query that aliases each nested entry field to a flat name such as entrydebit or
     * entrydim1.id, which is the form every method here reads. Several pieces split "entry" and
     * "entity." across a concatenation, so together they form entryentity; keep that join intact
     * when editing.
     */
    public static final String ENTRY_SELECT_FIELDS = "id,entryentity.id as entryid,entry"
            + "entity.entrydebitaccout.id as entrydebitaccout.id,entryentity.entrymyaccount.id as "
            + "entrymyaccount.id,entryentity.entrycreditaccout.id as "
            + "entrycreditaccout.id,entryentity.entrydebit as entrydebit,entryentity.entrycredit as "
            + "entrycredit,entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as "
            + "entrycreelimval,entryentity.entryaudittrail.id as entryaudittrail.id,entry"
            + "entity.entrychangetype.id as entrychangetype.id,entryentity.entrydim1.id as "
            + "entrydim1.id,entryentity.entrydim2.id as entrydim2.id,entryentity.entrydim3.id as "
            + "entrydim3.id,entryentity.entrydim4.id as entrydim4.id,entryentity.entrydim5.id as "
            + "entrydim5.id,entryentity.entrydim6.id as entrydim6.id,entryentity.entrycompany.id as "
            + "entrycompany.id,entryentity.entryprocess.id as entryprocess.id,entry"
            + "entity.entrymultigaap.id as entrymultigaap.id,entryentity.entrydatasort.id as "
            + "entrydatasort.id,entryentity.entryscene.id as entryscene.id,entryentity.entryyear.id as "
            + "entryyear.id,entryentity.entryperiod.id as entryperiod.id,entryentity.entrymycompany.id as "
            + "entrymycompany.id,entryentity.entryorg.id as entryorg.id,entryentity.entrydiffmode as "
            + "entrydiffmode,entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as "
            + "entryopecmoney,entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as "
            + "entryopcvtpath,entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as "
            + "entrymycvtmoney,entryentity.entryopcvtmoney as entryopcvtmoney,entryentity.difftype as "
            + "difftype,entryentity.seq as seq,entryentity.groupkey as groupkey";

    //换找对的核对数据才是本端核对数据
    public static boolean isChangeMyop(DynamicObject checkRecord, String fromPage) {
        // Only the summary page can swap sides; every other caller gets false.
        if ("sum_page".equals(fromPage)) {
            String myMergeDirectOrg = EntityServiceHelper.getMergeDirectLongNumber(checkRecord.getString("entity.longnumber"),
                    checkRecord.getString("myentity.longnumber"));
            String opMergeDirectOrg = EntityServiceHelper.getMergeDirectLongNumber(checkRecord.getString("entity.longnumber"),
                    checkRecord.getString("oppositeentity.longnumber"));
            // Both sides are resolved to their direct merge organisation under the record's
            // entity, and the long numbers are compared as strings. If the own side's is
            // lexicographically greater, the opposite side's data is treated as the own side.
            return myMergeDirectOrg.compareTo(opMergeDirectOrg) > 0;
        }
        return false;
    }

    public static List<GroupData> packageRowData(Long modelId, DynamicObjectCollection entryentity,
                                                 DynamicObject checkRecord,
                                                 Map<Long, DynamicObject> tmplMap,
                                                 Map<String, Integer> signIndexConfig, Boolean isMyop,
                                                 DynamicObjectCollection userDefineDims,
                                                 String fromPage) {
        // The swap flag decides which entries land on the own side in the split below, so it must
        // be known before grouping.
        boolean isChangeMyop = isChangeMyop(checkRecord, fromPage);
        String opNumber = checkRecord.getString("oppositeentity.number");
        // Entries whose internal company equals this member's id belong to the opposite entity;
        // the other entries are the own side unless the sides are swapped.
        IDNumberTreeNode opMemberTreeNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), "InternalCompany", opNumber);

        // The template row is looked up by the record id, not by the template id. When no row is
        // found the check config is empty, so only the group key can split entries.
        DynamicObject checkTmpl = tmplMap.get(checkRecord.getLong("id"));
        // The config is scanned for digits: 1 to 6 select entrydim1 to entrydim6, and 7 selects
        // the audit trail.
        String checkconfig = checkTmpl == null ? StringUtils.EMPTY : checkTmpl.getString("checktmpl.checkconfig");
        // If any entry carries a non-blank groupkey, all entries are grouped by groupkey.
        // Otherwise the key concatenates the configured dimension ids; for config "13" it is dim1
        // id followed by dim3 id. Inside each group, TRUE marks the own side and FALSE the
        // opposite side.
        List<GroupData> result = new ArrayList<>(16);
        //如果有groupkey，则以groupkey分组
        boolean isHasGroupKey = entryentity.stream().anyMatch(e -> e.getString("groupkey") != null && !" ".equals(e.getString("groupkey")));
        // 依据核对方案配置分组
        Map<String, Map<Boolean, List<DynamicObject>>> collect = entryentity.stream()
                .collect(Collectors.groupingBy(e -> isHasGroupKey ? e.getString("groupkey") :
                                (checkconfig.indexOf("1") >= 0 ? e.getString("entrydim1.id") : StringUtils.EMPTY)
                                        + (checkconfig.indexOf("2") >= 0 ? e.getString("entrydim2.id") : StringUtils.EMPTY)
                                        + (checkconfig.indexOf("3") >= 0 ? e.getString("entrydim3.id") : StringUtils.EMPTY)
                                        + (checkconfig.indexOf("4") >= 0 ? e.getString("entrydim4.id") : StringUtils.EMPTY)
                                        + (checkconfig.indexOf("5") >= 0 ? e.getString("entrydim5.id") : StringUtils.EMPTY)
                                        + (checkconfig.indexOf("6") >= 0 ? e.getString("entrydim6.id") : StringUtils.EMPTY)
                                        + (checkconfig.indexOf("7") >= 0 ? e.getString("entryaudittrail.id") : StringUtils.EMPTY),
                        Collectors.groupingBy(e -> isChangeMyop == (e.getLong("entrycompany.id") != opMemberTreeNode.getId()))));

        // A TreeMap makes the groups come out in ascending string order of their keys rather than
        // hash order.
        Map<String, Map<Boolean, List<DynamicObject>>> sortedMap = new TreeMap<>(String::compareTo);
        sortedMap.putAll(collect);

        // Each group gets its own dimension-combination map and pair list; both are handed to one
        // GroupData.
        sortedMap.forEach((groupKey, m) -> {
            Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap = new HashMap<>(16);//每行包含的维度组合
            List<Pair<DynamicObject, DynamicObject>> myopData = new ArrayList<>(16);//本端与对端配对数据
            // A group may have entries on only one side; an empty list stands in for the missing
            // side so the steps below still work.
            List<DynamicObject> my = m.get(Boolean.TRUE) == null ? new ArrayList<>(1) : m.get(Boolean.TRUE);
            List<DynamicObject> op = m.get(Boolean.FALSE) == null ? new ArrayList<>(1) : m.get(Boolean.FALSE);
            //按列配置合并明细
            my = mergeDataByColumnConfig(modelId, my, signIndexConfig, dimCombineMap, userDefineDims);
            // Merging returns new lists holding the representative entries. Those entries are the
            // originals, with their amount fields overwritten by bucket sums.
            op = mergeDataByColumnConfig(modelId, op, signIndexConfig, dimCombineMap, userDefineDims);

            //明细按seq升序
            op.sort(Comparator.comparing(e -> e.getInt("seq")));
            // Sorting must happen before pairing, because pairing matches rows by position.
            my.sort(Comparator.comparing(e -> e.getInt("seq")));

            //分组后的本端和对端按seq升序配对
            for (int i = 0; i < Math.max(my.size(), op.size()); i++) {
                // Pairs the i-th own row with the i-th opposite row and pads with null. With 3 own
                // rows and 1 opposite row the pairs are (m0,o0), (m1,null), (m2,null). Rows whose
                // debit and credit are both zero are still included here.
                Pair p = Pair.onePair(i < my.size() ? my.get(i) : null, i < op.size() ? op.get(i) : null);
                myopData.add(p);
            }

            //查询结果排序：我端借方、对端贷方、我端贷方、对端借方、我端差异、对端差异
            List<DynamicObject> allData = new ArrayList<>(16);

            //筛选出借贷方都为0的差异项排序，便于放最后面
            List<DynamicObject> myDiffitem = my.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            // Rows with zero debit and zero credit are taken out so they can be listed last and
            // left out of the debit and credit split.
            my.removeAll(myDiffitem);
            List<DynamicObject> opDiffitem = op.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            op.removeAll(opDiffitem);

            //正常分录行按借方分组
            Map<Boolean, List<DynamicObject>> mydcGroup = my.stream().collect(Collectors.groupingBy(e -> e.getLong("entrydebitaccout.id") != 0L));
            // A row counts as a debit row when its debit account id is non-zero; all other rows
            // are treated as credit rows.
            Map<Boolean, List<DynamicObject>> opdcGroup = op.stream().collect(Collectors.groupingBy(e -> e.getLong("entrydebitaccout.id") != 0L));
            List<DynamicObject> myD = mydcGroup.get(Boolean.TRUE) == null ? new ArrayList<>(1) : mydcGroup.get(Boolean.TRUE);
            List<DynamicObject> myC = mydcGroup.get(Boolean.FALSE) == null ? new ArrayList<>(1) : mydcGroup.get(Boolean.FALSE);
            List<DynamicObject> opD = opdcGroup.get(Boolean.TRUE) == null ? new ArrayList<>(1) : opdcGroup.get(Boolean.TRUE);
            List<DynamicObject> opC = opdcGroup.get(Boolean.FALSE) == null ? new ArrayList<>(1) : opdcGroup.get(Boolean.FALSE);
            //借贷方分别排序
            myD.sort(Comparator.comparing(e -> e.getInt("seq")));
            myC.sort(Comparator.comparing(e -> e.getInt("seq")));
            opD.sort(Comparator.comparing(e -> e.getInt("seq")));
            opC.sort(Comparator.comparing(e -> e.getInt("seq")));

            // Display order: own debits, opposite credits, own credits, opposite debits, then own
            // and opposite zero-amount rows.
            allData.addAll(myD);
            allData.addAll(opC);
            allData.addAll(myC);
            allData.addAll(opD);
            allData.addAll(myDiffitem);
            allData.addAll(opDiffitem);

            //计算本端与对端金额合计及自定义计量值合计之差
            Pair<BigDecimal, BigDecimal> groupDiffPair = calculateGroupDiff(my, op, checkTmpl);

            /**
             * 一个分组=一组 GroupData
             * 每组数据中，包含了该组中所有本端和对端明细，配对情况 myopData，业务规范比较差异值，自定义维度组合信息 dimCombineMap 等
             */
            GroupData groupData = new GroupData(myopData, allData, groupDiffPair, isMyop, dimCombineMap);

            // Groups are added in TreeMap key order, so the result list follows the sorted group
            // keys.
            result.add(groupData);
        });
        return result;
    }

    /**
     * For each side it sums credit minus debit, and separately sums the custom-measure amount:
     * positive when the row has no debit, negated otherwise. Rows with zero debit and zero credit
     * are skipped. Example: own credit 100, opposite debit 100 gives 100 and -100, which combine
     * to 0. It reads the single-debit-credit flag from checkTmpl.
     */
    private static Pair<BigDecimal, BigDecimal> calculateGroupDiff(List<DynamicObject> my, List<DynamicObject> op, DynamicObject checkTmpl) {
        Boolean issingledc = checkTmpl.getBoolean("checktmpl.issingledc");
        BigDecimal abSum = BigDecimal.ZERO;
        BigDecimal baSum = BigDecimal.ZERO;
        BigDecimal abOcSum = BigDecimal.ZERO;
        BigDecimal baOcSum = BigDecimal.ZERO;

        for (DynamicObject dy : my) {
            if (isDiffitem(dy)) {
                continue;
            }
            BigDecimal entrycredit = dy.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrycredit");
            BigDecimal entrydebit = dy.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrydebit");
            abSum = abSum.add(entrycredit.subtract(entrydebit));
            BigDecimal ocValue = dy.getBigDecimal("entryocmoney");
            //自定义计量
            abOcSum = abOcSum.add(entrydebit.compareTo(BigDecimal.ZERO) == 0 ? ocValue : ocValue.negate());
        }
        for (DynamicObject dy : op) {
            if (isDiffitem(dy)) {
                continue;
            }
            BigDecimal entrycredit = dy.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrycredit");
            BigDecimal entrydebit = dy.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : dy.getBigDecimal("entrydebit");
            baSum = baSum.add(entrycredit.subtract(entrydebit));
            BigDecimal ocValue = dy.getBigDecimal("entryocmoney");
            baOcSum = baOcSum.add(entrydebit.compareTo(BigDecimal.ZERO) == 0 ? ocValue : ocValue.negate());
        }
        // In the single-debit-credit mode the two side sums are added; in the other mode the
        // negated opposite sum is subtracted.
        BigDecimal diffAmount = issingledc ? abSum.add(baSum) : abSum.subtract(baSum.negate());
        BigDecimal ocDiffAmount = issingledc ? abOcSum.add(baOcSum) : abOcSum.subtract(baOcSum.negate());
        return Pair.onePair(diffAmount, ocDiffAmount);
    }

    /**
     * 根据页面的列配置信息从明细值中作取舍，返回合并后的分单
     *
     * @param dynamicObjects 汇总明细
     * @return List<DynamicObject> 返回合并后的分单明细
     */
    private static List<DynamicObject> mergeDataByColumnConfig(Long modelId, List<DynamicObject> dynamicObjects,
                                                               Map<String, Integer> signIndexConfig,
                                                               Map<Long, Map<String, Set<Pair<Long, String>>>> dimCombineMap,
                                                               DynamicObjectCollection userDefineDims) {
        // Result order is zero-amount rows first, then one merged row per bucket. Null or empty
        // input yields an empty list.
        List<DynamicObject> result = new ArrayList<>(16);
        // Removing the zero-amount rows changes the caller's list, not a copy.
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            // 取出差异项
            List<DynamicObject> diffitems = dynamicObjects.stream().filter(e -> isDiffitem(e)).collect(Collectors.toList());
            // 剩下的进行合并
            dynamicObjects.removeAll(diffitems);
            // Zero-amount rows are passed through one by one and are never merged.
            result.addAll(diffitems);
            // Column keys may carry a prefix before an underscore; only the part after the first
            // underscore is kept, so "x_entryaccount" becomes "entryaccount".
            Set<String> signSet = signIndexConfig.keySet().stream().map(e -> e.contains("_") ? e.split("_")[1] : e).collect(Collectors.toSet());
            // If no configured column is a default group dimension, every key is empty and all
            // rows collapse into one merged row.
            Set<String> realGroupDims = new HashSet<>(16);//实际分组
            signSet.forEach(e -> {
                if (defaultGroupDims.contains(e)) {
                    realGroupDims.add(e);
                }
            });
            // The key joins the selected dimension ids in the set's iteration order. That order is
            // the same for every row of one call, so matching rows get equal keys.
            Map<String, List<DynamicObject>> groupedMap = dynamicObjects.stream().collect(Collectors.groupingBy(e -> {
                StringBuilder key = new StringBuilder();
                realGroupDims.forEach(dim -> {
                    if ("entryaccount".equalsIgnoreCase(dim)) {
                        // The account dimension uses both the debit and the credit account id, so
                        // a debit row and a credit row on one account stay apart.
                        key.append(StringUtils.isEmpty(e.getString("entrydebitaccout.id")) ? "" : e.getString("entrydebitaccout.id"))
                                .append(StringUtils.isEmpty(e.getString("entrycreditaccout.id")) ? "" : e.getString("entrycreditaccout.id"));
                    } else {
                        key.append(StringUtils.isEmpty(e.getString(dim + ".id")) ? "" : e.getString(dim + ".id"));
                    }
                });
                return key.toString();
            }));
            // Each bucket is summed into its first row, with null amounts counted as zero. The
            // other rows of the bucket are dropped from the result.
            groupedMap.forEach((k, l) -> {
                if (!CollectionUtils.isEmpty(l)) {
                    // The first row is changed in place, so the caller's entry objects hold the
                    // summed amounts afterwards.
                    DynamicObject dy = l.get(0);
                    dy.set("entryocmoney", l.stream().map(e -> e.getBigDecimal("entryocmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entryocmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrymyecmoney", l.stream().map(e -> e.getBigDecimal("entrymyecmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entrymyecmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entryopecmoney", l.stream().map(e -> e.getBigDecimal("entryopecmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entryopecmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrymycvtmoney", l.stream().map(e -> e.getBigDecimal("entrymycvtmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entrymycvtmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entryopcvtmoney", l.stream().map(e -> e.getBigDecimal("entryopcvtmoney") == null ? BigDecimal.ZERO : e.getBigDecimal("entryopcvtmoney")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrydebit", l.stream().map(e -> e.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : e.getBigDecimal("entrydebit")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrycredit", l.stream().map(e -> e.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : e.getBigDecimal("entrycredit")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrydebelimval", l.stream().map(e -> e.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO : e.getBigDecimal("entrydebelimval")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    dy.set("entrycreelimval", l.stream().map(e -> e.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO : e.getBigDecimal("entrycreelimval")).reduce(BigDecimal.ZERO, BigDecimal::add));
                    // The dimension members of all rows merged into this one are recorded under
                    // the merged row's entry id. Nothing is recorded when no user-defined
                    // dimensions were passed.
                    if (userDefineDims != null) {
                        dimCombineMap.put(dy.getLong("entryid"), getDimCombine(modelId, l, userDefineDims));
                    }
                    result.add(dy);
                }
            });

        }
        return result;
    }

    /**
     * 获取分单的维度组合信息
     *
     * @param modelId       模型id
     * @param entrys        分单数据s
     * @param userDefineDims 自定义维度
     * @return 返回分单数据所在维值的组合
     */
    private static Map<String, Set<Pair<Long, String>>> getDimCombine(Long modelId, List<DynamicObject> entrys
            , DynamicObjectCollection userDefineDims) {
        // Maps each dimension key to the set of distinct (id, number) members found across the
        // given entries; members that cannot be resolved are skipped.
        Map<String, Set<Pair<Long, String>>> result = new HashMap<>(16);
        String modelNumber = MemberReader.findModelNumberById(modelId);
        for (DynamicObject entry : entrys) {
            // 内置维度
            addTtoResult(result, PresetConstant.ENTITY_DIM, getIdNumber(modelId, entry, "entryorg"), null);
            addTtoResult(result, PresetConstant.MYCOMPANY_DIM, getIdNumber(modelId, entry, "entrymycompany"), null);
            addTtoResult(result, PresetConstant.INTERNALCOMPANY_DIM, getIdNumber(modelId, entry, "entrycompany"), null);
            String account = "entrydebitaccout";
            // The debit account is used unless its id is blank or "0"; then the credit account is
            // used.
            String accountId = entry.getString("entrydebitaccout.id");
            if (StringUtils.isBlank(accountId) || "0".equals(accountId)) {
                account = "entrycreditaccout";
            }
            addTtoResult(result, PresetConstant.ACCOUNT_DIM, getIdNumber(modelId, entry, account), null);
            addTtoResult(result, PresetConstant.SCENE_DIM, getIdNumber(modelId, entry, "entryscene"), null);
            addTtoResult(result, PresetConstant.FY_DIM, getIdNumber(modelId, entry, "entryyear"), null);
            addTtoResult(result, PresetConstant.PERIOD_DIM, getIdNumber(modelId, entry, "entryperiod"), null);
            // The own conversion path is preferred, and the opposite path is used only when the
            // own one is blank.
            String cvtpath = entry.getString("entrymycvtpath");
            if (StringUtils.isBlank(cvtpath)) {
                cvtpath = entry.getString("entryopcvtpath");
            }
            if (StringUtils.isNotBlank(cvtpath)) {
                // A path such as "A -> B" gives A as the currency and B as the converted currency.
                // A path without "->" uses the same value for both.
                String[] strArry = cvtpath.split("->");
                if (strArry.length >= 1) {
                    //数据库存的多币种分录记币种
                    String currencyNum = StringUtils.trim(strArry[0]);
                    IDNumberTreeNode currencyMember = MemberReader.findCurrencyMemberByNum(modelNumber, currencyNum);
                    addTtoResult(result, PresetConstant.CURRENCY_DIM, null, currencyMember);

                    // The converted currency is stored under the currency dimension key with "cvt"
                    // appended, so it stays apart from the original currency.
                    String cvtCurrencyNum = strArry.length >= 2 ? StringUtils.trim(strArry[1]) : StringUtils.trim(strArry[0]);
                    IDNumberTreeNode cvtCurrencyMember = MemberReader.findCurrencyMemberByNum(modelNumber, cvtCurrencyNum);
                    addTtoResult(result, PresetConstant.CURRENCY_DIM + "cvt", null, cvtCurrencyMember);
                }
            }
            addTtoResult(result, PresetConstant.PROCESS_DIM, getIdNumber(modelId, entry, "entryprocess"), null);
            addTtoResult(result, PresetConstant.AUDITTRIAL_DIM, getIdNumber(modelId, entry, "entryaudittrail"), null);
            addTtoResult(result, PresetConstant.CHANGETYPE_DIM, getIdNumber(modelId, entry, "entrychangetype"), null);
            addTtoResult(result, PresetConstant.RULE_DIM, getIdNumber(modelId, entry, "entrymultigaap"), null);
            addTtoResult(result, PresetConstant.DATASORT_DIM, getIdNumber(modelId, entry, "entrydatasort"), null);

            // 自定义维度
            for (DynamicObject dim : userDefineDims) {
                // A user-defined dimension is read from the entry field named "entry" plus its
                // mapped field, such as entrydim3.
                String property = "entry" + dim.getString("fieldmapped");
                addTtoResult(result, dim.getString("number"), getIdNumber(modelId, entry, property), null);
            }
        }
        return result;
    }

    /**
     * Returns null for an unset member (id 0) or for a lookup result whose id is -1; otherwise it
     * returns the member's id and number.
     */
    private static Pair<Long, String> getIdNumber(Long modelId, DynamicObject entry, String field) {
        Long memberId = entry.getLong(field + ".id");
        // A zero id means the dimension is empty on this entry, so no lookup is made.
        if (memberId == 0L) {
            return null;
        }
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId,
                getEntityNumberBySign(field),
                entry.getLong(field + ".id"));
        // An id of -1 from the lookup is treated as not found.
        if (numberTreeNode.getId() == -1L)
            return null;
        return Pair.onePair(numberTreeNode.getId(), numberTreeNode.getNumber());
    }

    /**
     * Maps an entry field sign to the member-tree entity used for member lookup.
     */
    private static String getEntityNumberBySign(String sign) {
        switch (sign) {
            case "entryorg":
                return "bcm_entitymembertree";
            case "entrydebitaccout":
            case "entrycreditaccout":
                return "bcm_accountmembertree";
            case "entryyear":
                return "bcm_fymembertree";
            case "entryperiod":
                return "bcm_periodmembertree";
            case "entryscene":
                return "bcm_scenemembertree";
            case "entryprocess":
                return "bcm_processmembertree";
            case "currency":
                return "bcm_currencymembertree";
            case "entryaudittrail":
                return "bcm_audittrialmembertree";
            case "entrychangetype":
                return "bcm_changetypemembertree";
            case "entrycompany":
                return "bcm_icmembertree";
            case "entrymultigaap":
                return "bcm_rulemembertree";
            case "entrydatasort":
                return "bcm_datasortmembertree";
            case "entrymycompany":
                return "bcm_mycompanymembertree";
            // Any unlisted sign, such as entrydim1 to entrydim6, falls through to the user-defined
            // member tree.
            default:
                // 自定义维度
                return "bcm_userdefinedmembertree";
        }
    }

    //获取成员基础资料的编码名称
    private static String getMemberShowValue(Long modelId, String key, DynamicObject dy, String showStyle, String sign) {
        // Unlike getIdNumber, this does not check for a zero id before the lookup.
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId,
                getEntityNumberBySign(sign),
                dy.getLong(key + ".id"));
        // "numbername" joins number and name with "|"; any other style yields an empty string.
        if ("number".equals(showStyle)) {
            return numberTreeNode.getNumber();
        } else if ("name".equals(showStyle)) {
            return numberTreeNode.getName();
        } else if ("numbername".equals(showStyle)) {
            return numberTreeNode.getNumber() + "|" + numberTreeNode.getName();
        } else
            return "";
    }

    /**
     * Adds one member to the set for dimKey and creates the set on first use. The set removes
     * duplicate members within a dimension, as far as Pair equality allows.
     */
    private static void addTtoResult(Map<String, Set<Pair<Long, String>>> result, String dimKey, Pair<Long, String> pair, IDNumberTreeNode treeNode) {
        // Nothing is added, and no empty set is created, when neither a pair with a number nor a
        // tree node is given.
        if ((pair == null || pair.p2 == null) && treeNode == null) {
            return;
        }
        Set<Pair<Long, String>> dimValueSet = result.computeIfAbsent(dimKey, k -> new HashSet<>(16));
        // When both are given, the pair takes precedence over the tree node.
        if (pair != null) {
            dimValueSet.add(pair);
        } else {
            dimValueSet.add(Pair.onePair(treeNode.getId(), treeNode.getNumber()));
        }
    }

    /**
     * Keys in headKeys are read from the record header, while the group difference keys come from
     * groupData. All other keys are read from the entry row, and a null row yields null.
     */
    public static Object getCellShowValue(Long modelId, String key, DynamicObject head, DynamicObject item, List<String> headKeys, GroupData groupData, String showStyle, boolean isChangeMyop) {
        if (headKeys.contains(key)) {
            if ("myentity".equals(key) || "oppositeentity".equals(key) || "entity".equals(key) || "checktmpl".equals(key)) {
                // When sides are swapped, the own and opposite entity columns exchange their
                // sources so the displayed sides match the swapped rows.
                if (isChangeMyop && "myentity".equals(key)) {
                    key = "oppositeentity";
                } else if (isChangeMyop && "oppositeentity".equals(key)) {
                    key = "myentity";
                }
                String val = StringUtils.EMPTY;
                if ("number".equals(showStyle)) {
                    val = head.getString(key + ".number");
                } else if ("name".equals(showStyle)) {
                    val = head.getString(key + ".name");
                } else if ("numbername".equals(showStyle)) {
                    val = head.getString(key + ".number") + "|" + head.getString(key + ".name");
                }
                return val;
            }
            if ("diffmode".equalsIgnoreCase(key)) {
                // An entry's own difference mode wins when it is non-blank and not "0"; otherwise
                // the header's mode is shown.
                if (null != item && StringUtils.isNotBlank(item.getString("entrydiffmode")) && !"0".equals(item.getString("entrydiffmode"))) {
                    return DiffModeEnum.getEnumName(item.getInt("entrydiffmode"));
                } else if (StringUtils.isNotEmpty(head.getString(key))) {
                    return DiffModeEnum.getEnumName(head.getInt(key));
                }
                return StringUtils.EMPTY;
            }
            if ("status".equalsIgnoreCase(key)) {
                if (StringUtils.isNotEmpty(head.getString(key))) {
                    return CheckStatusEnum.getEnum(head.getInt(key)).getName();
                }
                return StringUtils.EMPTY;
            }
            if ("isautoelim".equalsIgnoreCase(key)) {
                // An unknown stored value shows as an empty string.
                CheckSumStatusEnum status = CheckSumStatusEnum.getEnumByValue(head.getString(key));
                return status != null ? status.getName() : StringUtils.EMPTY;
            }
            if ("modifier".equalsIgnoreCase(key)) {
                return head.getString(key + ".name");
            }
            if ("modifytime".equalsIgnoreCase(key)) {
                Date date = head.getDate(key);
                return DateTimeUtils.format(date);
            }
            // The converted difference comes from the group as a whole, not from the header field.
            if ("cvtdifmoney".equalsIgnoreCase(key)) {
                return groupData.getGroupDiff();
            }

            // Any other header key is shown as its raw string value.
            return head.getString(key);
        }

        // The custom-measure difference is a group value, so it is returned even for a pair slot
        // with no entry.
        if ("ocdiffmoney".equals(key)) {
            return groupData.getOcGroupDiff();
        }

        // A pair padded with null on one side renders its entry columns as null.
        if (item == null) {
            return null;
        }
        // The row's account is the debit account when that is set, and the credit account
        // otherwise.
        boolean isDebit = item.getLong("entrydebitaccout.id") != 0L;
        // The flag from CheckRecordHelper.isDc decides whether the currency and custom-measure
        // amounts below are shown as stored or negated.
        boolean dc = CheckRecordHelper.isDc(head.getLong("model.id"),
                isDebit ? item.getLong("entrydebitaccout.id") : item.getLong("entrycreditaccout.id"));
        // A non-zero own account id selects the own-side amount and conversion path; otherwise the
        // opposite side's fields are used.
        boolean isMy = item.getLong("entrymyaccount.id") != 0L;
        BigDecimal entrydebit = item.getBigDecimal("entrydebit") == null ? BigDecimal.ZERO : item.getBigDecimal("entrydebit");
        BigDecimal entrycredit = item.getBigDecimal("entrycredit") == null ? BigDecimal.ZERO : item.getBigDecimal("entrycredit");
        BigDecimal entrydebelimval = item.getBigDecimal("entrydebelimval") == null ? BigDecimal.ZERO : item.getBigDecimal("entrydebelimval");
        BigDecimal entrycreelimval = item.getBigDecimal("entrycreelimval") == null ? BigDecimal.ZERO : item.getBigDecimal("entrycreelimval");

        // 维度成员展示值
        if ("entryaudittrail".equals(key)) {
            return getMemberShowValue(modelId, key, item, showStyle, "entryaudittrail");
        } else if ("entrychangetype".equals(key)) {
            return getMemberShowValue(modelId, key, item, showStyle, "entrychangetype");
        } else if (key.startsWith("entrydim")) {
            return getMemberShowValue(modelId, key, item, showStyle, key);
        } else if ("entryaccount".equals(key)) {
            return getMemberShowValue(modelId, isDebit ? "entrydebitaccout" : "entrycreditaccout", item, showStyle, isDebit ? "entrydebitaccout" : "entrycreditaccout");
        } else if ("myentity".equals(key)) {
            // The own entity column uses the own-company member when it is set, and the
            // organisation member otherwise.
            if (item.getLong("entrymycompany.id") == 0L) {
                return getMemberShowValue(modelId, "entryorg", item, showStyle, "entryorg");
            } else {
                return getMemberShowValue(modelId, "entrymycompany", item, showStyle, "entrymycompany");
            }
        } else if ("oppositeentity".equals(key)) {
            return getMemberShowValue(modelId, "entrycompany", item, showStyle, "entrycompany");
        } else if ("entryecmoney".equalsIgnoreCase(key)) {
            // The stored own-side or opposite-side amount is returned as is when the flag is true
            // and negated when it is false.
            BigDecimal ecMoney = item.getBigDecimal(isMy ? "entrymyecmoney" : "entryopecmoney");
            return dc ? ecMoney : ecMoney.negate();
        } else if ("entrycvtpath".equalsIgnoreCase(key)) {
            return item.getString(isMy ? "entrymycvtpath" : "entryopcvtpath");
        } else if ("entrycvtmoney".equalsIgnoreCase(key)) {
            // Shown as credit minus debit, with nulls counted as zero; debit 50 and credit 0 show
            // -50.
            return entrycredit.subtract(entrydebit);
        } else if ("entryelimmoney".equalsIgnoreCase(key)) {
            // Shown as debit elimination minus credit elimination, with nulls counted as zero.
            return entrydebelimval.subtract(entrycreelimval);
        } else if ("entrydebit".equalsIgnoreCase(key) ||
                "entrycredit".equalsIgnoreCase(key) ||
                "entrydebelimval".equalsIgnoreCase(key) ||
                "entrycreelimval".equalsIgnoreCase(key)) {
            return item.getBigDecimal(key);
        } else if ("difftype".equalsIgnoreCase(key)) {
            // A difference type of 0 shows as an empty string.
            return item.getInt(key) != 0 ? DiffTypeEnum.getEnum(item.getInt(key)).getName() : "";
        } else if ("entryocmoney".equalsIgnoreCase(key)) {//自定义计量
            // Same sign rule as the currency amount: shown as stored when the flag is true and
            // negated otherwise.
            BigDecimal ocMoney = item.getBigDecimal("entryocmoney");
            return dc ? ocMoney : ocMoney.negate();
        } else {
            // Any other entry key is shown as its raw string value.
            return item.getString(key);
        }
    }

    /**
     * 差异项：借贷方都为0
     */
    private static boolean isDiffitem(DynamicObject entry) {
        // Both amounts are compared numerically, so 0 and 0.00 both count as zero.
        BigDecimal debit = entry.getBigDecimal("entrydebit");
        BigDecimal credit = entry.getBigDecimal("entrycredit");
        // True only when debit and credit are both zero; such rows are kept out of merging, sorted
        // last and skipped in the group sums.
        return BigDecimal.ZERO.compareTo(debit) == 0 && BigDecimal.ZERO.compareTo(credit) == 0;
    }

}
