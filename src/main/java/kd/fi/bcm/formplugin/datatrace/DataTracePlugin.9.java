package kd.fi.bcm.formplugin.datatrace;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

    private void dealti(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, int beginRow, int endRow) {
        for (int i = beginRow; i < endRow; i++) {
            Cell orgCell = sheet.getCell(i, columnIndexMap.get("Entity"));
            // 多币种模式下，若展开的行中带有“▶ ”或“▽ ”标记，则为不带标记的行补齐缩进
            if (isDifModel() && (endRow - beginRow) > 1 && plusSingInExpNode(sheet, columnIndexMap, beginRow, endRow)) {
                String displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");

                // Rows whose block starts at 0 or 1 are left unindented.
                if (beginRow > 1 && !displayContent.startsWith("▶ ") && !displayContent.startsWith("▽ ")) {
                    displayContent = "    " + displayContent;
                    orgCell.setValue(displayContent);
                    // Recorded so the new value goes out with the other cell updates.
                    cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Entity"), displayContent));
                }
            }
            if (beginRow > 1) {
                // Assumes columns are numbered from 0 to size-1 in columnIndexMap.
                for(int j = 0; j < columnIndexMap.size(); j++) {
                    // Both money keys must be in columnIndexMap; unboxing a missing one throws
                    // NullPointerException.
                    int fMoneyIndex = columnIndexMap.get("fMoney");
                    int rMoneyIndex = columnIndexMap.get("rMoney");
                    if (j != fMoneyIndex && j != rMoneyIndex) {
                        Cell cell = sheet.getCell(i, j);
                        // Every row in the block is compared with the row just above the block.
                        Cell parentCell = sheet.getCell(beginRow - 1, j);
                        needAddBreak(cell, parentCell);
                    }
                }
            }
        }

    }

    private boolean plusSingInExpNode(Sheet sheet, Map<String, Integer> columnIndexMap, int beginRow, int endRow) {
        // endRow is exclusive.
        for (int i = beginRow; i < endRow; i++) {
            Cell orgCell = sheet.getCell(i, columnIndexMap.get("Entity"));
            // 去掉行首的全角和半角空格后判断是否带有展开标记
            String displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            if (displayContent.startsWith("▶ ") || displayContent.startsWith("▽ ")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    private List<Map<String, Object>> filterRealList(List<Map<String, Object>> realList, String unfoldDimNumber, Map<String, Integer> columnIndexMap, Sheet sheet, Cell unfoldCell, Map<String, List<String>> unfoldMap, Boolean money, int rowNumber, Map<String, String> orgCurrencyMap) {
        if (realList != null && !realList.isEmpty()) {
            Iterator<Map<String, Object>> it = realList.iterator();
            while(it.hasNext()) {
                Map<String, Object> rowData = it.next();
                // Rows are removed only outside money mode and only when isNotNormalData flags
                // them.
                if (rowData.get(FacTabFieldDefEnum.FIELD_MONEY.getField()) == BigDecimal.ZERO && !money && this.isNotNormalData(rowData, unfoldDimNumber, columnIndexMap, sheet, unfoldCell.getRow(), unfoldMap)) {
                    it.remove();
                }
            }
            // 对于单币种就不需要进行结果集处理
            if (this.isDifModel() && Objects.equals(unfoldDimNumber, "Process")) {
                Cell orgCell = sheet.getCell(unfoldCell.getRow(), columnIndexMap.get("Entity"));
                List<Map<String, Object>> sortedList = new ArrayList<>(realList.size());
                // 第一行 DIF (单个）
                Optional<Map<String, Object>> currentOrg = realList.stream().filter(s -> Objects.equals(orgCell.getUserObject("number"), s.get("Entity")) && Objects.equals(s.get("Process"), "DIF")).findFirst();
                if (currentOrg.isPresent()) {
                    sortedList.add(currentOrg.get());
                }
                if (this.needChangeSon(sheet, rowNumber, columnIndexMap, orgCurrencyMap)) {
                    // 第二行 父 ERpt (单个)
                    Optional<Map<String, Object>> org = realList.stream().filter(s -> Objects.equals(orgCell.getUserObject("number"), s.get("Entity")) && Objects.equals(s.get("Process"), "ERpt")).findFirst();
                    if (org.isPresent()) {
                        sortedList.add(org.get());
                    }
                }
                // 其他子节点按组织分组，依次添加 Rpt 和 ERpt
                Map<String, List<Map<String, Object>>> childrenOrg = realList.stream().filter(s -> !Objects.equals(orgCell.getUserObject("number"), s.get("Entity")) && !Objects.equals(s.get("Process"), "DIF")).collect(Collectors.groupingBy(s -> s.get("Entity").toString()));
                childrenOrg.forEach((k, v) -> {
                    Optional<Map<String, Object>> rptData = v.stream().filter(s -> Objects.equals(s.get("Process"), "Rpt")).findFirst();
                    Optional<Map<String, Object>> erptData = v.stream().filter(s -> Objects.equals(s.get("Process"), "ERpt")).findFirst();
                    String rptCurrency = "";
                    String erptCurrency = "";
                    if (rptData.isPresent()) {
                        // Currency must be present on the row, or toString throws.
                        rptCurrency = rptData.get().get("Currency").toString();
                    }
                    if (erptData.isPresent()) {
                        erptCurrency = erptData.get().get("Currency").toString();
                    }
                    // Rpt 与 ERpt 币种不同时才添加 Rpt
                    if (rptData.isPresent() && !Objects.equals(rptCurrency, erptCurrency)) {
                        sortedList.add(rptData.get());
                    }
                    if (erptData.isPresent()) {
                        sortedList.add(erptData.get());
                    }
                });
                realList = sortedList;
            }
            return realList;
        } else {
            return realList;
        }
    }

    /**
     * All or nothing: if any member of any model dimension in any row lacks permission, the whole
     * list is cleared in place rather than filtered row by row. Only keys that are dimension
     * numbers of the model are checked, so money and other fields are ignored.
     */
    private void filterNoPermData(Long modelId, List<Map<String, Object>> realList) {
        Map<String, Set<String>> dim2Nums = new HashMap<>(4);
        Map<String, DynamicObject> dims = MemberReader.getDimDyoByModelId(modelId);
        realList.forEach(row -> {
            row.forEach((k, v) -> {
                if (dims.containsKey(k)) {
                    Set<String> orDefault = dim2Nums.getOrDefault(k, new HashSet<>(2));
                    orDefault.add(v.toString());
                    dim2Nums.put(k, orDefault);
                }
            });
        });

        boolean containNoPerm = dim2Nums.entrySet().stream().anyMatch(e -> {
            Set<String> noPermMembers = PermissionServiceImpl.getInstance(modelId).matchNoPermMembersByNum(dims.get(e.getKey()).getLong("id"), dims.get(e.getKey()).getString("membermodel"), e.getValue());
            return !noPermMembers.isEmpty();
        });
        if (containNoPerm) {
            realList.clear();
        }
    }

    private boolean isNotNormalData(Map<String, Object> rowData, String clickDimNumber, Map<String, Integer> columnIndexMap, Sheet sheet, int row, Map<String, List<String>> unfoldMap) {
        // For Process or AuditTrail unfolds, a missing value falls back to the number stored on
        // that row's cell. A missing cell number becomes the text "null".
        if (this.isProcessOrAuditTrailUnfold(clickDimNumber)) {
            String processDim = rowData.get("Process") != null ? rowData.get("Process").toString() : String.valueOf((Object) sheet.getCell(row, columnIndexMap.get("Process")).getUserObject("number"));
            String auditDim = rowData.get("AuditTrail") != null ? rowData.get("AuditTrail").toString() : String.valueOf((Object) sheet.getCell(row, columnIndexMap.get("AuditTrail")).getUserObject("number"));
            return DataTraceHelper.isLeafNodeData(processDim, auditDim, this.getModelId());
        } else if ("Currency".equalsIgnoreCase(clickDimNumber)) {
            return false;
        } else {
            // Flagged only when the member is a leaf and both the Process and AuditTrail cells
            // carry an isleaf object; its presence counts, not its value.
            boolean isleaf = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()), clickDimNumber, String.valueOf(rowData.get(clickDimNumber))).isLeaf();
            Cell processCell = sheet.getCell(row, columnIndexMap.get("Process"));
            Cell auditCell = sheet.getCell(row, columnIndexMap.get("AuditTrail"));
            return isleaf && auditCell.getUserObject("isleaf") != null && processCell.getUserObject("isleaf") != null;
        }
    }

    private List<Map<String, Object>> getRealListUnfoldByOrg(String clickDimNumber, MDResultSet set, DynamicObjectCollection currentOrgs, DynamicObjectCollection sonInfo, boolean isUnfoldDimOrg, boolean money, HashMap<String, HashMap<String, String>> auditOrEcChildren,
                                                             DynamicObject currentOrg,String currency, String realclickDimNumber, String processnumber, DynamicObjectCollection nextChildrenforAudittail, DynamicObjectCollection nextprocess, Cell auditTrailCell, Boolean specialScenes) {
        Set<String> extendDims = sonInfo.parallelStream().map(s -> s.getString("number")).collect(Collectors.toSet());

        List<Row> effectList = new ArrayList<>(0);
        // OLAP rows are read only from a non-null set with a nonzero fetch size.
        if (set != null && set.getFetchSize() != 0) {
            effectList = this.getEffectOLAPResultList(clickDimNumber, set, currentOrgs);
        }
        List<Map<String, Object>> realList = new LinkedList<>();
        List<Map<String, Object>> needAddList = new LinkedList<>();
        Map<String, Row> rowMap = null;
        String realCurrency = currency;
        boolean iscontainson = (Boolean)this.getModel().getValue("iscontainson");
        // Any result row in the requested currency decides how rows in other currencies are
        // handled below.
        Row exist = effectList.stream().filter((row1) -> row1.getString("Currency").equals(currency)).findAny().orElse(null);
        // With money mode and no OLAP rows, zero rows are built from auditOrEcChildren and
        // returned at once, skipping the sonInfo pass. If that map is empty, it falls through with
        // an empty effectList.
        if (money && effectList.isEmpty()) {
            if (Objects.nonNull(auditOrEcChildren) && auditOrEcChildren.size() > 0) {
                // When unfolding by organization, the inner key is the entity and the value is the
                // member. Otherwise the inner key is the member, and the entity is the current
                // organization.
                if (isUnfoldDimOrg) {
                    for (Map.Entry<String, HashMap<String, String>> entry : auditOrEcChildren.entrySet()) {
                        HashMap<String, String> values = entry.getValue();
                        for (Map.Entry<String, String> temp : values.entrySet()) {
                            Map<String, Object> tempRow = new HashMap<>(4);
                            tempRow.put(entry.getKey(), temp.getValue());
                            tempRow.put(DimTypesEnum.ENTITY.getNumber(), temp.getKey());
                            tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            realList.add(tempRow);
                        }
                    }
                    return realList;
                }
                for (Map.Entry<String, HashMap<String, String>> entry : auditOrEcChildren.entrySet()) {
                    HashMap<String, String> values = entry.getValue();
                    for (Map.Entry<String, String> temp : values.entrySet()) {
                        Map<String, Object> tempRow = new HashMap<>(4);
                        tempRow.put(entry.getKey(), temp.getKey());
                        tempRow.put(DimTypesEnum.ENTITY.getNumber(), currentOrg.getString("number"));
                        tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                        realList.add(tempRow);
                    }
                }
                return realList;
            }
        } else if (money && !effectList.isEmpty()) {
            // 过滤掉不在钻取成员中的数据
            effectList = effectList.parallelStream().filter((row1) -> sonInfo.parallelStream().map(s -> s.getString("number")).collect(Collectors.toList()).contains(row1.getString(clickDimNumber))).collect(Collectors.toList());
            effectList = generateResult(effectList, clickDimNumber, sonInfo, auditTrailCell, processnumber, specialScenes);
            // Only the first entry of auditOrEcChildren is pruned of children already present in
            // the results, so the zero rows built below cover only missing children. This removes
            // from the caller's map. With several entries, which one comes first depends on
            // HashMap iteration order.
            if (auditOrEcChildren != null && !auditOrEcChildren.isEmpty()) {
                Map.Entry<String, HashMap<String, String>> entry = auditOrEcChildren.entrySet().iterator().next();
                String process = entry.getKey();
                Map<String, String> childrenMap = entry.getValue();
                if (childrenMap != null) {
                    for (Row row : effectList) {
                        String exitValue = row.getString(process);
                        childrenMap.remove(exitValue);
                    }
                }
            }
            // Placeholder zero rows are built only when specialScenes is exactly TRUE; null counts
            // as false.
            if (Objects.nonNull(auditOrEcChildren) && auditOrEcChildren.size() > 0 && Boolean.TRUE.equals(specialScenes)) {
                if (isUnfoldDimOrg) {
                    for (Map.Entry<String, HashMap<String, String>> entry : auditOrEcChildren.entrySet()) {
                        HashMap<String, String> values = entry.getValue();
                        for (Map.Entry<String, String> temp : values.entrySet()) {
                            Map<String, Object> tempRow = new HashMap<>(4);
                            tempRow.put(entry.getKey(), temp.getValue());
                            tempRow.put(DimTypesEnum.ENTITY.getNumber(), temp.getKey());
                            tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            needAddList.add(tempRow);
                        }
                    }
                } else {
                    for (Map.Entry<String, HashMap<String, String>> entry : auditOrEcChildren.entrySet()) {
                        HashMap<String, String> values = entry.getValue();
                        for (Map.Entry<String, String> temp : values.entrySet()) {
                            Map<String, Object> tempRow = new HashMap<>(4);
                            tempRow.put(entry.getKey(), temp.getKey());
                            tempRow.put(DimTypesEnum.ENTITY.getNumber(), currentOrg.getString("number"));
                            tempRow.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            needAddList.add(tempRow);
                        }
                    }
                }
            }
        }
        rowMap = this.getRowMap(isUnfoldDimOrg, effectList, clickDimNumber);
        if (isUnfoldDimOrg) {
            // 需要展示所有的子
            for (DynamicObject son : sonInfo) {
                for (DynamicObject org : currentOrgs) {
                    Map<String, Object> tmp = new HashMap<>();
                    String sonNumber = son.getString("number");
                    String orgNumber = org.getString("number");
                    // Lookup key is son and organization joined by "_". In multi-currency mode a
                    // currency is appended: the organization's own currency for ERpt, the
                    // requested one otherwise. For example, son ERpt, org A and currency X give
                    // "ERpt_A_X".
                    String number = sonNumber+"_"+orgNumber;
                    if (this.isDifModel()) {
                        if (Objects.equals("ERpt", son.getString("number"))) {
                            realCurrency = org.getString("currency.number");
                            number = sonNumber+"_" + orgNumber +"_"+ org.getString("currency.number");
                        } else {
                            number = sonNumber+"_" + orgNumber +"_"+ currency;
                        }
                        tmp.put("Currency", realCurrency);
                    }
                    tmp.put(clickDimNumber, sonNumber);
                    tmp.put("Entity", orgNumber);
                    if (rowMap.containsKey(number) && rowMap.get(number) != null) {
                        if (money) {
                            // A matched row in another currency is dropped entirely when some
                            // result row is in the requested currency. The single-organization
                            // branch instead keeps such rows and tags them with their currency.
                            if (Objects.nonNull(exist) && !Objects.equals(realCurrency, rowMap.get(number).getString("Currency"))) {
                                continue;
                            }
                            if (!Objects.nonNull(exist) && !Objects.equals(realCurrency, rowMap.get(number).getString("Currency"))
                                    && !Objects.equals(clickDimNumber, "Currency")) {
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                                tmp.put("Currency", rowMap.get(number).getString("Currency"));
                            } else {
                                // A Long FMONEY is read as BigDecimal; any other type is stored as
                                // returned.
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getOriginalValue("FMONEY") instanceof Long ? rowMap.get(number).getBigDecimal("FMONEY") : rowMap.get(number).getOriginalValue("FMONEY"));
                            }
                            // A member outside the clicked children always ends with zero money,
                            // even after the assignments above.
                            if (!extendDims.contains(rowMap.get(number).getString(clickDimNumber))) {
                                tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            }
                        } else {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getOriginalValue("FMONEY") instanceof Long ? rowMap.get(number).getBigDecimal("FMONEY") : rowMap.get(number).getOriginalValue("FMONEY"));
                        }
                        realList.add(tmp);
                    } else {
                        // With no matching data, a zero row is added only when the page option
                        // iscontainson is set.
                        if (iscontainson) {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            realList.add(tmp);
                        }
                    }
                }
            }
        } else {
            for (DynamicObject son : sonInfo) {
                Map<String, Object> tmp = new HashMap<>();
                String number = son.getString("number");
                tmp.put(clickDimNumber, number);
                tmp.put("Entity", currentOrg.getString("number"));
                if (rowMap.containsKey(number) && rowMap.get(number) != null) {
                    if (money) {
                        if (Objects.nonNull(exist) && !Objects.equals(currency, rowMap.get(number).getString("Currency"))) {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            tmp.put("Currency", rowMap.get(number).getString("Currency"));
                        }
                        // If no row is in the requested currency and Currency is not the unfolded
                        // dimension, the row is shown as zero with its own currency.
                        if (!Objects.nonNull(exist) && !Objects.equals(currency, rowMap.get(number).getString("Currency"))
                                && !Objects.equals(clickDimNumber, "Currency")) {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                            tmp.put("Currency", rowMap.get(number).getString("Currency"));
                        } else {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getOriginalValue("FMONEY") instanceof Long ? rowMap.get(number).getBigDecimal("FMONEY") : rowMap.get(number).getOriginalValue("FMONEY"));
                        }
                        if (!extendDims.contains(rowMap.get(number).getString(clickDimNumber))) {
                            tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                        }
                    } else {
                        tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), rowMap.get(number).getOriginalValue("FMONEY") instanceof Long ? rowMap.get(number).getBigDecimal("FMONEY") : rowMap.get(number).getOriginalValue("FMONEY"));
                        // Outside money mode, multi-currency rows keep their value but carry their
                        // own currency tag when it differs.
                        if (this.isDifModel() && rowMap.get(number).getString("Currency") != null && !currency.equals(rowMap.get(number).getString("Currency"))) {
                            tmp.put("Currency", rowMap.get(number).getString("Currency"));
                        }
                    }
                    realList.add(tmp);
                } else {
                    if (iscontainson) {
                        tmp.put(FacTabFieldDefEnum.FIELD_MONEY.getField(), BigDecimal.ZERO);
                        realList.add(tmp);
                    }
                }
            }
        }
        // Placeholder rows go after all real rows.
        if (needAddList != null && !needAddList.isEmpty()) {
            realList.addAll(needAddList);
        }
        return  realList;
    }

}
