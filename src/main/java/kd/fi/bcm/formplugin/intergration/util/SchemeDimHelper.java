/*
 * Helpers for dimension-mapping schemes: reading cell text from an XSSF sheet, finding where the
 * target-dimension columns end, computing the next sequence number in t_bcm_isgroupmap, and
 * looking up a mapping option id by number.
 */
package kd.fi.bcm.formplugin.intergration.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class SchemeDimHelper {

    /**
     * Returns the cell text, or an empty string for a null cell. Numeric cells are switched to
     * string type in place before reading, booleans give TRUE or FALSE, and errors give their
     * error text. Formulas use the cached result, and a string result is read as text.
     */
    public static String getCellValueByCell(final XSSFCell cell) {
        String cellValue = "";
        if (cell != null) {
            CellType cellTypeEnum = cell.getCellType();
            switch (cellTypeEnum) {
                case NUMERIC:
                    cell.setCellType(CellType.STRING);
                    break;
                case BOOLEAN:
                    return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                case ERROR:
                    return cell.getErrorCellString();
                case FORMULA:
                    switch (cell.getCachedFormulaResultType()) {
                        case NUMERIC:
                            return NumberToTextConverter.toText(cell.getNumericCellValue());
                        case BOOLEAN:
                            return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
                        case ERROR:
                            return cell.getErrorCellString();
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            cellValue = cell.getStringCellValue();
        }
        return cellValue;
    }

    /**
     * 获取目标维度映射的结束列
     *
     * @param sheet      表
     * @param lastColNum 最后一列
     */
    public static int getTarDimEndCol(XSSFSheet sheet, int lastColNum) {
        // Scans header row index 1 from column 2 up to lastColNum, exclusive. It returns the
        // column before the first computeoprt or expressions header, so a header at column 6 gives
        // 5, and it returns 0 when neither header appears.
        for (int i = 2; i < lastColNum; i++) {
            String dimNumber = sheet.getRow(1).getCell(i).getStringCellValue();
            if ("computeoprt".equals(dimNumber) || "expressions".equals(dimNumber)) {
                return i - 1;
            }
        }
        return 0;
    }

    /**
     * 获取子表下一个顺序号（当前最大顺序加一）
     */
    public static int getDseq(Long schemeid, Long dimmapid, String srctype) {
        // MAX gives null when no row matches, so the first row for a scheme, mapping and source
        // type gets 1. The DataSet is closed in finally even if reading fails.
        String sql = "SELECT MAX(fseq) AS fseq FROM t_bcm_isgroupmap WHERE fschemeid=? AND fdimmapid=? AND fsrctype=?";
        DataSet dataSet = DB.queryDataSet("dseq", BCMConstant.DBROUTE, sql, new Object[]{schemeid, dimmapid, srctype});
        int dseq=0;
        try {
            if (dataSet.hasNext()) {
                Integer maxSeq = dataSet.next().getInteger("fseq");
                if (maxSeq != null) {
                    dseq = maxSeq;
                }
            }
        } finally {
            dataSet.close();
        }
        return dseq+1;
    }
    public static Long getMappingOptionId(String name) {
        // Looks up the mapping option whose number equals name and returns its id.
        QFilter optionFilter = new QFilter("number", "=", name);
        DynamicObject distance = QueryServiceHelper.queryOne("bcm_aimappingoption", "id,number", optionFilter.toArray());
        return distance.getLong("id");
    }
}
