/*
 * Builds Excel workbooks from string tables and stores them, or any text, in the platform's temp
 * file cache, returning the URL that saveAsUrl gives back. export writes one header row per sheet,
 * while exportDefinde allows several header rows; both put data rows straight after the headers
 * and hand the workbook to writeFile. The writeFile overloads and writeJsFile serialize to an
 * in-memory byte array, wrap it in an input stream and save it under fileName plus an extension.
 * IOException from writing is turned into a KDException with systemError by the two export
 * methods.
 */
package kd.fi.bcm.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ImportAndExportUtil {


    /**
     * 导出Excel 返回网址
     *
     * @param fileName
     * @param sheets
     * @return
     */

    @SafeVarargs
    public static String export(String fileName, ThreeTuple<String, String[], List<String[]>>... sheets) {

        XSSFWorkbook workBook = new XSSFWorkbook();

        // One shared style, left aligned and vertically centred, is applied to header cells only;
        // data cells keep the default style.
        XSSFCellStyle style = workBook.createCellStyle();

        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        for (ThreeTuple<String, String[], List<String[]>> sheet : sheets) {
            // Each tuple becomes one sheet: item1 is its name, item2 the header cells in row 0,
            // item3 the data rows.
            XSSFSheet xssfSheet = workBook.createSheet(sheet.item1);
            XSSFRow headerRow = xssfSheet.createRow(0);

            String[] columnNames = sheet.item2;
            for (int i = 0; i < columnNames.length; i++) {
                XSSFCell cell = headerRow.createCell(i, CellType.STRING);
                cell.setCellValue(columnNames[i]);
                cell.setCellStyle(style);
            }

            List<String[]> datas = sheet.item3;
            for (int i = 0; i < datas.size(); i++) {
                String[] row = datas.get(i);
                // Data starts one row below the header, so list entry 0 goes to sheet row 1 and
                // entry 2 to row 3.
                int rowIndex = i + 1;
                XSSFRow xssfRow = xssfSheet.createRow(rowIndex);
                for (int j = 0; j < row.length; j++) {
                    XSSFCell cell = xssfRow.createCell(j, CellType.STRING);
                    // Every cell is written as a string; rows may differ in length, and each gets
                    // only as many cells as its array holds.
                    cell.setCellValue(row[j]);
                }
            }
        }
        try {
            return writeFile(workBook, fileName);
        } catch (IOException ex) {
            // Callers of export see only unchecked KDException, never the checked IOException from
            // writing.
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * 写入文件
     *
     * @param wb
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            // The whole workbook is held in memory as a byte array before being saved; ".xlsx" is
            // appended to fileName, and 10000 is passed to saveAsUrl as given.
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }
    /**
     * Same steps as the XSSFWorkbook overload, for a streaming workbook.
     */
    public static String writeFile(SXSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }
    /**
     * 写入文件
     *
     * @param wb
     * @param fileName
     * @return
     * @throws IOException
     */
    public static String writeJsFile(String wb, String fileName, String fileType) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            // String.getBytes() without an argument encodes with the platform default charset, so
            // the saved bytes depend on the server's setting.
            byte[] bytes = wb.getBytes();
            outStream.write(bytes);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + "." + fileType, inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * 导出Excel 返回网址
     *
     * @param fileName
     * @param sheets 第一组sheet名称，第二组导出模板标题行，第三组导出模板样例示意数据
     * @return
     */

    @SafeVarargs
    public static String exportDefinde(String fileName, ThreeTuple<String,List<String[]>,List<String[]>>... sheets) {

        XSSFWorkbook workBook = new XSSFWorkbook();

        XSSFCellStyle style = workBook.createCellStyle();

        style.setAlignment(HorizontalAlignment.LEFT);
        style.setVerticalAlignment(VerticalAlignment.CENTER);

        for (ThreeTuple<String,List<String[]>,List<String[]>> sheet : sheets) {
            XSSFSheet sheet1 = workBook.createSheet(sheet.item1);
            List<String[]> columnRows=sheet.item2;
            // The header row count sets where data begins; with 2 header rows and 3 data rows,
            // headers fill rows 0 and 1 and data fills rows 2, 3 and 4.
            int size=columnRows.size();
            for (int i=0;i< columnRows.size();i++){
                Row headerRow = sheet1.createRow(i);
                String[] columnNames = columnRows.get(i);
                for (int j = 0; j < columnNames.length; j++) {
                    Cell cell = headerRow.createCell(j, CellType.STRING);
                    cell.setCellValue(columnNames[j]);
                    cell.setCellStyle(style);
                }
            }

            List<String[]> datas = sheet.item3;
            for (int i = 0; i < datas.size(); i++) {
                String[] row = datas.get(i);
                // Data rows are offset by the header count so they never overwrite a header row.
                int rowIndex = i +size;
                Row xssfRow = sheet1.createRow(rowIndex);
                for (int j = 0; j < row.length; j++) {
                    Cell cell = xssfRow.createCell(j, CellType.STRING);
                    cell.setCellValue(row[j]);
                }
            }
        }
        try {
            return writeFile(workBook, fileName);
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }
}
