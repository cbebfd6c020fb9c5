/*
 * Builds the initial sheet JSON for the manual adjustment spreadsheet and styles that sheet
 * through an AdjustSpreadActionHandlerProxy, which holds all the shared state: the spread manager,
 * the column index map and the current maximum column. The head-style method sets width, number
 * format and alignment per column, keyed by column sign. The entry-style method scans the data
 * rows and colours them by their entry row type and whether their sequence contains a hyphen. The
 * lock method locks the whole sheet or single rows depending on binding, document status and write
 * permission, and freezes the header in every branch.
 */
package kd.fi.bcm.formplugin.adjust.servicehelper;

import java.util.Collections;

import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.model.AdjustSpreadActionHandlerProxy;
import kd.fi.bcm.formplugin.adjust.model.Colmun;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class AdjustStyleBuildServiceHelper {


    /**
     * 构建空的json
     * <p> 初始化json</p>
     * @param maxrow 行
     * @param maxcol 列
     * @return sheet页对应的json
     */
    public static String buildEmptyJson(int maxrow, int maxcol){
        StringBuilder sb = new StringBuilder();
        // Row and column counts are written as quoted strings inside a fixed one-sheet skeleton,
        // e.g. buildEmptyJson(10, 5) yields ..."rowCount":"10","columnCount":"5"}}}.
        sb.append("{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"");
        sb.append(maxrow);
        sb.append("\",\"columnCount\":\"");
        sb.append(maxcol);
        sb.append("\"}}}");
        return sb.toString();
    }

    /**
     * 手工调整单录入表头单元格样式渲染处理
     *
     */
    public static void buildManualAdjustHeadSpreadStyle(AdjustSpreadActionHandlerProxy proxy ) {
        // 调整报表单元格个数
        int maxRow = Math.max(proxy.getSpreadManager().getBook().getSheet(0).getMaxRowCount(), 2000);
        // The row extent is never below 2000: a sheet of 350 rows gives 2000, one of 2500 gives
        // 2500. The value is stored on the proxy and used as the row span of every alignment and
        // F7 style call below.
        proxy.setMaxRow(maxRow);

        // 设置列样式
        proxy.getIndexMap().forEach((colKey, col) -> {
            // A column whose sign has no Colmun in the area position manager is skipped entirely,
            // so it gets not even the text format of the final else branch.
            Colmun colmun = proxy.getAreaPositionManger().getColmunBySign(colKey);
            if (colmun == null) {
                return;
            }

            // 维度单元格设置公式样式，控制最小宽度
            if (colmun.getDim() != null) {
                // The dimension test comes before every key test, so any column bound to a
                // dimension takes this branch whatever its key is.
                proxy.setCellF7Style(1, col, maxRow, 1, 0, 0);
                proxy.setColumnWidth(col, 150);
                proxy.setColumnFormat(col, 1, "@");
            } else if ("groupnum".equals(colKey)) {//组号
                proxy.setColumnWidth(col, 50);
                proxy.setColumnFormat(col, 1, "@");
                proxy.setAlign(1, maxRow, col, 1, 0);
            } else if ("dseq".equals(colKey)) {//序号
                proxy.setColumnWidth(col, 30);
                proxy.setColumnFormat(col, 1, "@");
                proxy.setAlign(1, maxRow, col, 1, 0);
            } else if ("description".equals(colKey)) {
                proxy.setColumnWidth(col, 150);
                proxy.setColumnFormat(col, 1, "@");
                proxy.setAlign(1, maxRow, col, 1, 0);
            } else if (colKey.equals("cvtbeforedebit") || colKey.equals("cvtbeforecredit") || colKey.equals("cvtbeforesummoney") || colKey.startsWith("debit") || colKey.startsWith("credit") || colKey.startsWith("summoney")) {
                // The prefix tests match both the base columns ("debit", "credit", "summoney") and
                // their per-currency variants built as "debit_" plus a member number, so every
                // amount column gets two decimals and the same alignment.
                proxy.setColumnWidth(col, 100);
                proxy.setColumnFormat(col, 1, "#,##0.00");
                proxy.setAlign(1, maxRow, col, 1, 2);
            }  else if (colKey.startsWith("rate")) {
                proxy.setColumnWidth(col, 100);
                // Rate columns, base and per-currency alike, get four decimals instead of the two
                // used for amounts.
                proxy.setColumnFormat(col, 1, "#,##0.0000");
                proxy.setAlign(1, maxRow, col, 1, 2);
            } else {
                // Any other known column only gets the text format; its width and alignment are
                // left as they are.
                proxy.setColumnFormat(col, 1, "@");
                // 其他标识指标列，不做特殊处理
            }
        });

        // The header row 0 is coloured from column 0 across current max column + 1 columns, e.g. a
        // max column of 9 gives a span of 10.
        int cc = proxy.getCurrentMaxCol() + 1;
        proxy.setCellColorStyle(0, 1, 0, cc, "#b2b2b2", 1);
    }


    /**
     * 手工调整单分录表头样式
     *
     * @param proxy -
     */
    public static void buildManualAdjustEntrySpreadStyle(AdjustSpreadActionHandlerProxy proxy,boolean isIncludeLinkage) {
        // The column span is derived the same way as in the head style, so the entry colouring
        // covers the same width as the header.
        int colMax = proxy.getCurrentMaxCol() + 1;
        // Unlike the head style, the row count is not raised to 2000 here, and the loop starts at
        // 1 so the header row is never recoloured.
        int rowMax = proxy.getSpreadManager().getBook().getSheet(0).getMaxRowCount();
        // 1.表头下分录进行区分标识：属性变更行标注优先级和其他样式不一样
        // 2.表头下分录进行区分标识：关联行单元格和其他分录行样式不一样
        for (int r = 1; r < rowMax; r++) {
            // 分录行处理
            String groupNum = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("groupnum"), String.class);
            String dseq = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("dseq"), String.class);

            // Rows missing a group number or a sequence are treated as non-entry rows and are
            // neither coloured nor locked.
            if (StringUtils.isEmpty(groupNum) || StringUtils.isEmpty(dseq)) {
                continue;
            }

            // 分录行处理
            String entryrowtype = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("entryrowtype"), String.class);
            // A hyphen in the sequence marks the row as linked. Both branches below require a
            // non-linked row, so linked rows keep their current style.
            boolean isLinkRow = dseq.contains("-");
            if ("2".equals(entryrowtype) && !isLinkRow) {
                // 优先级冲突行，使用新的颜色标注
                proxy.setCellColorStyle(r, 1, 0, colMax, "#ffd4aa");
                // 优先级冲突关联行，不可编辑：关联系统生成
                proxy.setCellLock(r, 1, 0, colMax);
            } else if (isIncludeLinkage) {
                // 联动行
                if (!isLinkRow) {
                    // A non-linked row of type "2" always takes the first branch, whatever
                    // isIncludeLinkage is. Only other non-linked rows get this colour, and only
                    // when linkage is included.
                    proxy.setCellColorStyle(r, 1, 0, colMax, "#cccccc");
                }
            }
        }
    }


    /**
     * 手工调整单锁定表头
     * @param proxy -
     * @param isBindData -
     * @param hasWritePerm -
     * @param isIncludeLinkage -
     */
    public static void buildManualAdjustLockSpreadStyle(AdjustSpreadActionHandlerProxy proxy,boolean isBindData,boolean hasWritePerm,boolean isIncludeLinkage) {
        // One client view proxy is fetched and reused by every lock call in this method.
        IClientViewProxy clientViewProxy = proxy.getView().getService(IClientViewProxy.class);
        SpreadManager sm = proxy.getSpreadManager();
        // An unbound sheet is locked up front. The status and permission branches below can issue
        // the same lock call again.
        if (!isBindData) {
            SpreadClientInvoker.invokeLockSheetMethod(clientViewProxy, proxy.getSpreadkey(), Collections.singletonList(sm.getBook().getSheet(0).getSheetName()));
        }
        // Audited or committed documents are locked as a whole, whether or not the user has write
        // permission.
        String status = proxy.getAdjust().getStatus();
        // 状态为已审核或已提交的调整单整表锁定
        if (RptAdjustStatusEnum.AUDIT.status().equals(status) || RptAdjustStatusEnum.COMMIT.status().equals(status)) {
            SpreadClientInvoker.invokeLockSheetMethod(clientViewProxy, proxy.getSpreadkey(), Collections.singletonList(sm.getBook().getSheet(0).getSheetName()));
        } else {
            if (!hasWritePerm) {//锁定表单
                SpreadClientInvoker.invokeLockSheetMethod(clientViewProxy, proxy.getSpreadkey(), Collections.singletonList(sm.getBook().getSheet(0).getSheetName()));
            } else {//锁定优先级冲突的行
                // With write permission only the header row and rows of type "2" are locked.
                // Unlike the entry style, this also covers type-"2" rows whose sequence contains a
                // hyphen.
                int colMax = proxy.getCurrentMaxCol() + 1;
                int rowMax = proxy.getSpreadManager().getBook().getSheet(0).getMaxRowCount();
                // 锁定第一个sheet的整行表头单元格内容
                proxy.setCellLock(0, 1, 0, colMax);
                for (int r = 1; r < rowMax; r++) {
                    String groupNum = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("groupnum"), String.class);
                    String dseq = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("dseq"), String.class);

                    if (StringUtils.isNotEmpty(groupNum) && StringUtils.isNotEmpty(dseq)) {
                        String entryrowtype = proxy.getCellValue(r, proxy.getAreaPositionManger().getColIndexBySign("entryrowtype"), String.class);
                        if ("2".equals(entryrowtype)) {
                            // 优先级冲突关联行，不可编辑：关联系统生成
                            proxy.setCellLock(r, 1, 0, colMax);
                        }
                    }
                }
            }
        }
        // 设置表头冻结
        proxy.setFrozenSheet(1, 0, 0, 0, "red", 0);
    }




}
