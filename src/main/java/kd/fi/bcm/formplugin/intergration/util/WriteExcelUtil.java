/*
 * Exports rows of strings as a one-sheet workbook named Sheet1 and offers it to the client as a
 * download. writeExcel picks HSSF for an .xls name and XSSF for .xlsx, and fills one row per list
 * and one cell per string. writeFile then writes the workbook to memory, stores the bytes in the
 * temporary file cache and returns the URL that the download action uses.
 */
package kd.fi.bcm.formplugin.intergration.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class WriteExcelUtil {
	private static final String EXCEL_XLS = "xls";
	private static final String EXCEL_XLSX = "xlsx";
	
	public static void writeExcel(IFormView view,List<List<String>> dataList,String name) {
		try{
			Workbook workbook = null;
			// The extension match is case-sensitive, so a name such as report.XLSX, or any other
			// extension, makes the method return with no download.
			if(StringUtils.substringAfterLast(name, ".").equals(EXCEL_XLS)){
				workbook = new HSSFWorkbook();
			}
			if(StringUtils.substringAfterLast(name, ".").equals(EXCEL_XLSX)){
				workbook = new XSSFWorkbook();
			}
			if (workbook == null) {
				return;
			}
			workbook.createSheet();
			//设置sheet名字
			workbook.setSheetName(0, "Sheet1");
			Sheet sheet1 = workbook.getSheetAt(0);
			for(int j = 0; j < dataList.size(); j++){
				Row row = sheet1.createRow(j);
				List<String> data = dataList.get(j);
				for(int k = 0; k < data.size(); k++){
					Cell cell = row.createCell(k);
					// A null entry leaves its cell created but blank.
					if(data.get(k) != null){
						cell.setCellValue(data.get(k));
					}
				}
			}
			String url = writeFile(workbook, name);
			view.getService(IClientViewProxy.class).addAction("download", url);
		}catch(Exception e){
			throw new KDBizException(e.getMessage());
		}
	}
	
	public static String writeFile(Workbook wb,String fileName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			wb.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10_000);
		} finally {
			if (outStream != null)
				outStream.close();
			if (inStream != null)
				inStream.close();

		}
	}
}
