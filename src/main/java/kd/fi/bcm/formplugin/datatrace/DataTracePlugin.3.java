package kd.fi.bcm.formplugin.datatrace;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.convert.query.BaseConvertFormula;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class DataTracePlugin extends AbstractTemplateBasePlugin implements MainPage {

    private static String spreadKey = "report";

    /**
     * 穿透展开币种异常处理
     *
     * @param selectDimCell
     * @param commonMemberList
     * @param orgNumberIdMap
     */
    private void handleDifCurrency(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList , Map<String, Long> orgNumberIdMap) {
        Map<String, String> orgCurrencyMap = findOrgCurrencyMap(selectDimCell, commonMemberList);

        for (Map<String, Object> map : selectDimCell) {
            // 币种与组织记账币种不一致时，改为组织记账币种
            if (map.get(DimTypesEnum.CURRENCY.getNumber()) != null
                    && map.get(DimTypesEnum.ENTITY.getNumber()) != null) {
                String entityMember = this.findEntityNumber(map.get(DimTypesEnum.ENTITY.getNumber()).toString());

                if (!map.get(DimTypesEnum.CURRENCY.getNumber()).toString().equals(orgCurrencyMap.get(entityMember))) {
                    map.put(DimTypesEnum.CURRENCY.getNumber(), orgCurrencyMap.get(entityMember));
                }
            }
        }

        // Common members are handled by which of currency and entity they hold; when neither is
        // present they are left unchanged.
        if (commonMemberList.containsKey(DimTypesEnum.CURRENCY.getNumber()) && commonMemberList.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            String entityMember = findEntityNumber(commonMemberList.get(DimTypesEnum.ENTITY.getNumber()).toString());

            // The null check keeps the common currency when the entity's currency is unknown.
            if ( !commonMemberList.get(DimTypesEnum.CURRENCY.getNumber()).equals(orgCurrencyMap.get(entityMember)) && orgCurrencyMap.get(entityMember) != null ) {
                commonMemberList.put(DimTypesEnum.CURRENCY.getNumber(),orgCurrencyMap.get(entityMember));
            }
        } else if (!commonMemberList.containsKey(DimTypesEnum.CURRENCY.getNumber()) && commonMemberList.containsKey(DimTypesEnum.ENTITY.getNumber()))  {
            // Only the entity is common, so every cell's currency is set from that one common
            // entity.
            for (Map<String, Object> map : selectDimCell) {
                if(map.get(DimTypesEnum.CURRENCY.getNumber()) != null){
                    String entityMember = findEntityNumber(commonMemberList.get(DimTypesEnum.ENTITY.getNumber()).toString());
                    if(!map.get(DimTypesEnum.CURRENCY.getNumber()).toString().equals(orgCurrencyMap.get(entityMember))) {
                            map.put(DimTypesEnum.CURRENCY.getNumber(),orgCurrencyMap.get(entityMember));
                    }
                }
            }

        } else if(commonMemberList.containsKey(DimTypesEnum.CURRENCY.getNumber()) && !commonMemberList.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            // Currency is moved from the common members into each cell, using each cell's own
            // entity; every cell must carry an Entity value here.
            commonMemberList.remove(DimTypesEnum.CURRENCY.getNumber());

            for (Map<String, Object> map : selectDimCell) {
                String  entityMember = findEntityNumber(map.get(DimTypesEnum.ENTITY.getNumber()).toString());
                map.put(DimTypesEnum.CURRENCY.getNumber(), orgCurrencyMap.get(entityMember));
            }
        }
    }

    private String findEntityNumber(String entityNumber) {
        // Keeps only the part after the first underscore: "A_E01" gives "E01", "A_E01_X" gives
        // "E01", and "E01" stays "E01".
        String[] values = entityNumber.split("_");
        String entityMember = entityNumber;
        if (values.length > 1) {
            entityMember = values[1];
        }

        return entityMember;
    }

    /**
     * 查询实体组织-记账币种映射
     *
     * @param selectDimCell
     * @param commonMemberList
     * @return
     */
    private Map<String, String> findOrgCurrencyMap(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList) {
        // Built once so each distinct entity is looked up only once. Entities that are not found
        // get no entry, so later lookups for them return null.
        Map<String, String> orgCurrencyMap = new HashMap<>(8);

        selectDimCell.forEach(map -> {
            if (map.containsKey(DimTypesEnum.ENTITY.getNumber())) {
                String entityMember = findEntityNumber(map.get(DimTypesEnum.ENTITY.getNumber()).toString());

                if (!orgCurrencyMap.containsKey(entityMember)) {
                    IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), entityMember);
                    if (!IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(entity.getNumber())) {
                        orgCurrencyMap.put(entityMember, entity.getCurrency());
                    }
                }
            }
        });

        if (commonMemberList.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            String entityMember = findEntityNumber(commonMemberList.get(DimTypesEnum.ENTITY.getNumber()).toString());

            if (!orgCurrencyMap.containsKey(entityMember)) {
                IDNumberTreeNode entity = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(getModelId()), entityMember);
                if (!IDNumberTreeNode.NotFoundTreeNode.getNumber().equals(entity.getNumber())) {
                    orgCurrencyMap.put(entityMember, entity.getCurrency());
                }
            }
        }

        return orgCurrencyMap;
    }

    /**
     * 穿透展开审计调整异常处理
     *
     * @param selectDimCell
     * @param commonMemberList
     */
    private void handleDifAuditTrail(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList) {
        for (Map<String, Object> map : selectDimCell) {
            if (map.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null && !"ATTotal".equals(map.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
                map.put(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
            }
        }

        // Only a plain String member is replaced; any other value in the common list is left as it
        // is.
        if (commonMemberList.containsKey(DimTypesEnum.AUDITTRIAL.getNumber()) && commonMemberList.get(DimTypesEnum.AUDITTRIAL.getNumber()) instanceof String &&
                !commonMemberList.get(DimTypesEnum.AUDITTRIAL.getNumber()).toString().equals("ATTotal")) {
            commonMemberList.put(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
        }
    }

    /**
     * 穿透展开过程异常处理
     *
     * @param selectDimCell
     * @param commonMemberList
     */
    private void handleDifProcess(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList) {
        for (Map<String, Object> map : selectDimCell) {
            if (map.get(DimTypesEnum.PROCESS.getNumber()) != null && !"ERpt".equals(map.get(DimTypesEnum.PROCESS.getNumber()))) {
                map.put(DimTypesEnum.PROCESS.getNumber(), "ERpt");
            }
        }

        // Only a plain String member is replaced; any other value in the common list is left as it
        // is.
        if (commonMemberList.containsKey(DimTypesEnum.PROCESS.getNumber()) && commonMemberList.get(DimTypesEnum.PROCESS.getNumber()) instanceof String &&
                !commonMemberList.get(DimTypesEnum.PROCESS.getNumber()).toString().equals("ERpt")) {
            commonMemberList.put(DimTypesEnum.PROCESS.getNumber(), "ERpt");
        }
    }

    /**
     * 穿透展开过程为CS时改为EIRpt
     *
     * @param selectDimCell
     */
    private void handleProcessCS(List<Map<String, Object>> selectDimCell) {
        for(Map<String, Object> map : selectDimCell) {
            // Only the cells are changed; the common members keep a CS process.
            if(map.get(DimTypesEnum.PROCESS.getNumber()) != null && "CS".equals(map.get(DimTypesEnum.PROCESS.getNumber()))) {
                map.put(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
            }
        }
    }

    /**
     * 穿透展开填值
     *
     * @param selectDimCell
     * @param commonMemberList
     * @param selectKey
     * @param dimMemList
     * @param measure          取值度量
     */
    private Map<String, Object> getRealDataList(List<Map<String, Object>> selectDimCell, Map<String, Object> commonMemberList, String[] selectKey, Map<String, Object> dimMemList, String measure) {
        // Sized from the first cell minus its single "cellValue" entry, so every cell must carry
        // the same dimension keys as the first one, exactly one "cellValue" entry and at least one
        // dimension.
        String[] selectDimName = new String[selectDimCell.get(0).size() - 1];

        for(int i = 0; i < selectDimCell.size(); i++) {
            StringBuilder key = new StringBuilder();
            int j = 0;

            Map<String, Object> cell = selectDimCell.get(i);
            // Key parts follow each map's iteration order, while result rows are read back in the
            // selectDimName order taken from the first cell. Keys only match when every cell
            // iterates its dimensions in that same order.
            for (Map.Entry<String, Object> entry : cell.entrySet()) {
                String dimName = entry.getKey();
                if (!"cellValue".equalsIgnoreCase(dimName)) {
                    String v = entry.getValue().toString();

                    if("Entity".equalsIgnoreCase(dimName)) {
                        if(v.split("_").length > 1) {
                            v = v.split("_")[1];
                        }
                    }
                    key.append(v).append(",");

                    if (i == 0){
                        selectDimName[j] = dimName;
                        j++;
                    }
                }
            }
            // Writes into the caller's array, which must be at least as long as selectDimCell. For
            // example, {Entity="A_E01", Currency="CNY", cellValue=...} gives "E01,CNY".
            selectKey[i] = key.substring(0, key.length() - 1);
        }

        Map<String, Object> realValue = new HashMap<>(selectDimCell.size());
        MDResultSet set = getInitDataFromOLAP(selectDimCell, commonMemberList, selectDimName, dimMemList, measure);
        if( set != null && set.getFetchSize() > 0) {
            int i = 0;
            while (set.next()) {
                Row row = set.getRow();
                // Only the first five rows are logged to keep the log small.
                if (i < 5) {
                    log.info("DataTracePlugin mdResult: " + row);
                    i++;
                }
                String key = "";
                StringBuilder sb = new StringBuilder();
                for(int k = 0; k < selectDimName.length; k++) {
                    // Columns 0..n-1 are the dimensions in selectDimName order and column n holds
                    // the measure value. The entity is cut the same way as above, so the key
                    // equals the one built for selectKey.
                    String v = row.getValue(k).toString();

                    if("Entity".equalsIgnoreCase(selectDimName[k])) {
                        if(v.split("_").length > 1) {
                            // 组织成员取下划线后的编码
                            v = v.split("_")[1];
                        }
                    }

                    sb.append(v).append(",");
                }
                key = sb.toString();
                realValue.put(key.substring(0, key.length() - 1), row.getValue(selectDimName.length));
            }

        } else {
            // 查询结果为空时，金额度量置0
            log.info(measure + "DataTracePlugin mdResult: " + "null");
            // Only the money measure gets zeros for an empty result; for any other measure the
            // returned map stays empty.
            if(FacTabFieldDefEnum.FIELD_MONEY.getField().equals(measure)) {
                for(String key: selectKey) {
                    realValue.put(key, 0);
                }
            }
        }

        return realValue;
    }

    /**
     * 计算需要忽略汇总取值的行
     * @param isEntity 展开维度是否为组织
     * @param insertDimMember 插入新行的成员关系map
     * @param modelId 模型id
     * @param clickDimNumber 需要展开的维度
     * @param expandNumber 展开的成员编码
     * @param clickRow 穿透展开的行号
     * @param sheet sheet
     * @param columnIndexMap 维度列号
     * @return 需要做忽略取的行
     */
    private Set<Integer> getIgnoreAggRow(boolean isEntity, Map<Integer, Map<String, String>> insertDimMember,
                                         Long modelId, String clickDimNumber, String expandNumber, int clickRow, Sheet sheet, Map<String, Integer> columnIndexMap) {

        String modelNum = MemberReader.findModelNumberById(modelId);
        Set<Integer> result = new HashSet<>(10);

        // 获取维度短码对应关系
        Map<String, String> short2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(modelNum);
        // 展开维度成员
        IDNumberTreeNode expandMember = MemberReader.findMemberByNumber(modelNum, clickDimNumber, expandNumber);
        // 展开维度不是组织和Process，且展开成员不是动态存储时，所有插入行都忽略
        if (!isEntity && !"Process".equals(clickDimNumber) && StorageTypeEnum.DYNAMIC != expandMember.getStorageType()) {
            // Every inserted row is ignored at once, so no member or shield-rule lookup runs in
            // this case.
            result.addAll(insertDimMember.keySet());
            return result;
        }
        // 被点击展开的维度短码
        String clickDimShortNumber = getClickDimShortNumber(clickDimNumber, short2NumberMap);

        insertDimMember.forEach((row, m) -> {
            // A holder is needed because the lambda cannot assign a local; a row is ignored as
            // soon as any one dimension flags it.
            Recorder<Boolean> noAgg = new Recorder<>(false);
            m.forEach((dim, member) -> {
                // The organization dimension never decides whether a row is ignored.
                if ("Entity".equals(dim)) {
                    return;
                }
                if (isDifModel()) {
                    // In the DIF model the DIF process member is left out of the check.
                    if ("Process".equals(dim) && "DIF".equals(member)) {
                        return;
                    }
                }
                IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, member);
                if (clickDimNumber.equals(dim)) {
                    if (!"Process".equals(dim)) {
                        // The member may sit under several parents. The shared node under the
                        // clicked cell's member is chosen so the aggregation operator comes from
                        // the occurrence being expanded; if none matches, the node found by number
                        // is kept.
                        String parentNumber = sheet.getCell(clickRow, columnIndexMap.get(dim)).getUserObject("number").toString();
                        if (!node.getParent().getNumber().equals(parentNumber)) {
                            Optional<IDNumberTreeNode> Opt = node.getShareNodes().stream().filter(s -> s.getParent().getNumber().equals(parentNumber)).findFirst();
                            if (Opt.isPresent()) {
                                node = Opt.get();
                            }
                        }
                    }

                    noAgg.setRecord(noAgg.getRecord() || AggOprtEnum.SKIP.name.equals(node.getAggOprt()));
                } else {
                    // 成员的屏蔽规则包含展开维度时，该行忽略取值
                    String rule = ShieldRuleBulider.getRuleStrByMem(node.getDimId(), node.getId());
                    if (rule != null) {
                        // The rule is a comma-separated list of dimension short numbers. When the
                        // clicked dimension has no short number, clickDimShortNumber is null and
                        // no rule can match.
                        String[] dimShortNumbers = rule.split(",");
                        for (String num : dimShortNumbers) {
                            if (num.equals(clickDimShortNumber)) {
                                noAgg.setRecord( true);
                            }
                        }
                    }
                }
            });
            if (noAgg.getRecord()) {
                result.add(row);
            }
        });
        return result;
    }

    /**
     * 获取展开维度的维度短码
     *
     * @param clickDimNumber 被点击展开的维度
     * @param short2NumberMap 短码与维度对应map
     */
    private String getClickDimShortNumber(String clickDimNumber, Map<String, String> short2NumberMap) {
        // Reverse lookup over the short number map; returns the first match, or null when the
        // dimension has no short number.
        for (Map.Entry<String, String> entry : short2NumberMap.entrySet()) {
            if (entry.getValue().equals(clickDimNumber)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 添加展开标记
     *
     */
    private void addPlusClickCell(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, Map<String, String> orgCurrencyMap, int beginRow, int endRow, Map<String, List<String>> unfoldMap, BaseConvertFormula convertFormula) {
        boolean isOrgUnfold = isOrgUnfold();

        // beginRow is inclusive and endRow exclusive.
        for (int i = beginRow; i < endRow; i++) {
            Cell processCell = sheet.getCell(i, columnIndexMap.get("Process"));
            Cell auditCell = sheet.getCell(i, columnIndexMap.get("AuditTrail"));
            // Leading ideographic and ASCII spaces are indentation and are stripped before the
            // marker check.
            String displayContent = processCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            Cell orgCell = sheet.getCell(i, columnIndexMap.get("Entity"));
            Cell curCell = sheet.getCell(i, columnIndexMap.get("Currency"));

            String process = processCell.getUserObject("number").toString();
            String auditNumber = auditCell == null ? "" : auditCell.getUserObject("number").toString();
            String curNum = curCell.getUserObject("number").toString();
            String orgNum = orgCell.getUserObject("number").toString();
            if(isOrgUnfold) {
                if (isDifModel()) {
                    // A null "isleaf" means a non-leaf member, since buildSingleCellData sets that
                    // tag only on leaves.
                    if(orgCell.getUserObject("isleaf") == null &&
                            (Objects.equals("ERpt", processCell.getUserObject("number")) || Objects.equals("Rpt", processCell.getUserObject("number")))) {
                        displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                        // The prefix check keeps repeated calls from adding a second marker.
                        if(!displayContent.startsWith("\u25b6 ")) {
                            displayContent = "\u25b6 " + displayContent;
                            orgCell.setValue(displayContent);
                            cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Entity"), displayContent));
                        }
                    }

                    // A leaf organization whose row currency differs from its own currency is also
                    // marked.
                    if (orgCell.getUserObject("isleaf") != null && !curNum.equals(orgCurrencyMap.get(orgNum))) {
                        displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                        if(!displayContent.startsWith("\u25b6 ")) {
                            displayContent = "\u25b6 " + displayContent;
                            orgCell.setValue(displayContent);
                            cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Entity"), displayContent));
                        }
                    }
                } else if (processCell.getUserObject("isleaf") == null
                        || (auditCell != null && auditCell.getUserObject("isleaf") == null)
                        || ((orgCell.getUserObject("isleaf") == null) && DataTraceHelper.getProcessForUnfold(sheet, i, unfoldMap, columnIndexMap, false) != null)) {
                    displayContent = orgCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
                    if(!displayContent.startsWith("\u25b6 ")) {
                        displayContent = "\u25b6 " + displayContent;
                        orgCell.setValue(displayContent);
                        cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Entity"), displayContent));
                    }
                }
            } else {
                // 非组织展开时，组织非叶子且可展开的行在过程列加展开标记
                if(orgCell.getUserObject("isleaf") == null &&
                        (DataTraceHelper.getProcessForUnfold(sheet, i, unfoldMap, columnIndexMap, false) != null)) {

                    // displayContent here is the stripped process text, so the cell is written
                    // back without its leading indentation.
                    if(!displayContent.startsWith("\u25b6 ")) {
                        displayContent = "\u25b6 " + displayContent;
                        processCell.setValue(displayContent);
                        // Removing "isleaf" makes this process cell count as a non-leaf in later
                        // checks.
                        processCell.removeUserObject("isleaf");
                        cellValues.add(packedUpdateCellMap(i, columnIndexMap.get("Process"), displayContent));
                    }
                }
            }

            setCurrencyCell(sheet, cellValues, columnIndexMap, i, orgCurrencyMap, convertFormula);

            // In the DIF model, ERpt/ATTotal rows held in the organization's own currency are
            // colored across the whole row.
            if (isDifModel() && Objects.equals(process, "ERpt") && Objects.equals(auditNumber, "ATTotal")) {
                if (Objects.equals(curNum, orgCurrencyMap.get(orgNum))) {
                    SearchHelper.setCellFontColor(this.getClientViewProxy(), spreadKey, i, 0, 1, sheet.getMaxColumnCount(), "#5656FF");
                }
            }
        }
    }

    private void needAddBreak(Cell cell, Cell parentCell) {
        // Nothing changes when the cell has no "ti"; a parent without one counts as 0. Both values
        // must be stored as Integer for the casts.
        if (cell.getUserObject("ti") != null) {
            int ti = (int) cell.getUserObject("ti");
            int pti = parentCell.getUserObject("ti") == null ? 0 : (int) parentCell.getUserObject("ti");
            String pCell = parentCell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            String newCell = cell.getValue().toString().replaceAll("^[\u3000 ]+", "");
            // With the same "ti" as the parent, indent one step when only the parent carries a
            // marker and outdent one step when only the cell does.
            if (ti == pti) {
                if ((pCell.startsWith("\u25b6 ") || pCell.startsWith("\u25bd "))
                        && !newCell.startsWith("\u25b6 ")
                        && !newCell.startsWith("\u25bd ")) {
                    SearchHelper.setCellIndentOne(this.getClientViewProxy(), spreadKey, cell, cell, 1);
                }

                if (!pCell.startsWith("\u25b6 ")
                        && !pCell.startsWith("\u25bd ")
                        && (newCell.startsWith("\u25b6 ") || newCell.startsWith("\u25bd "))) {
                    SearchHelper.setCellIndentOne(this.getClientViewProxy(), spreadKey, cell, cell, -1);
                }
            } else if (ti > pti && (pCell.startsWith("\u25b6 ") || pCell.startsWith("\u25bd "))
                    && !newCell.startsWith("\u25b6 ")
                    && !newCell.startsWith("\u25bd ")) {
                // With a deeper "ti" under a marked parent, indent one step unless the text
                // already starts with four spaces.
                if (!cell.getValue().toString().startsWith("    ")) {
                    SearchHelper.setCellIndentOne(this.getClientViewProxy(), spreadKey, cell, cell, 1);
                }
            }
        }
    }

    private void buildNewRowCellForInit(Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, Map<String, Object> dimMemList, int rowNum, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String dimName = entry.getKey();
            // dimMemList is keyed "dimension,member", and dimensions without an entry are skipped.
            // Cell (0,0) is passed as the click cell, no indent is applied and the row mapping is
            // discarded.
            if (dimMemList.get(dimName + "," + entry.getValue()) != null) {
                DynamicObject dim = (DynamicObject) dimMemList.get(dimName + "," + entry.getValue());
                int colNum = columnIndexMap.get(dimName);
                buildSingleCellData(cellValues, rowNum, dim, colNum, sheet, sheet.getCell(0, 0), dimName, false, new HashMap<>());
            }
        }
    }

    public boolean isOrgUnfold() {
        // Compared case-insensitively with the page cache value under "unfoldFiled".
        return "Entity".equalsIgnoreCase(getPageCache().get("unfoldFiled"));
    }

    private void buildSingleCellData(List<Map<String, Object>> cellValues, int rowNum, DynamicObject dim, int colNum, Sheet sheet, Cell clickCell, String clickDimName, boolean needIndent, Map<Integer, Map<String, String>> insertDimMember) {
        String unfoldFiled = getPageCache().get("unfoldFiled");
        Cell cell = sheet.getCell(rowNum, colNum);
        String showType = this.getModel().getValue("showtype").toString();
        // The default shows "name|number"; the showtype buttons switch to number only or name
        // only.
        String displayContent = dim.getString("name") + "|" + dim.getString("number");
        if ("btn_number".equalsIgnoreCase(showType)) {
            displayContent = dim.getString("number");
        } else if ("btn_name".equalsIgnoreCase(showType)) {
            displayContent = dim.getString("name");
        }

        // 查询维度成员的所有属性，存储属性集合
        Set<String> properties = getProperties(dim);

        // 计算规则标记
        displayContent = addAggoprt(dim.getDynamicObjectType().getName(), sheet, rowNum, properties.contains("aggoprt") ? dim.getString("aggoprt") : null, displayContent, dim.getString("number"));

        // Leaves are tagged with "isleaf"=1; the marker code treats a missing tag as non-leaf.
        if (dim.getBoolean("isleaf")) {
            // 叶子节点
            cell.setUserObject("isleaf", 1);
        } else {
            // 添加展开标记
            if (this.isNeedAddPlus(unfoldFiled, clickDimName)) {
                displayContent = "\u25b6 " + displayContent;
            }
        }
        // 按点击单元格设置缩进
        if (needIndent) {
            // The indent follows the cell in the click row and the same column.
            SearchHelper.setCellIndent(this.getClientViewProxy(), spreadKey, sheet.getCell(clickCell.getRow(), colNum), cell);
        }

        cell.setValue(displayContent);
        cell.setUserObject("number", dim.getString("number"));
        cell.setUserObject("name", dim.getString("name"));
        cell.setUserObject("id", dim.getLong("id"));
        cell.setUserObject("level", dim.getInt("level"));
        // Each build gets a fresh id. Children store the click cell's id in "openParent" so they
        // can be traced back to the cell that was expanded.
        cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
        if (clickCell.getUserObject("cellFlag") != null) {
            cell.setUserObject("openParent", clickCell.getUserObject("cellFlag"));
            cell.setUserObject("parentCell", clickCell);
        }
        cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
        // 记录当前行号成员关系
        insertDimMember.computeIfAbsent(rowNum, m -> new HashMap<>());
        Map<String, String> dimMember = insertDimMember.get(rowNum);
        dimMember.put(clickDimName, dim.getString("number"));
    }


}
