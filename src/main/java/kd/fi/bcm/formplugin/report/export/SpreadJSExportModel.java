/*
 * Turns a compressed SpreadJS JSON payload into an XLSX file in the temporary file cache and wraps
 * that file's URL with the sheet's columns, rows and freeze settings. getJSExportModel decodes the
 * payload and strips sheet features before building a workbook. If conversion rejects the JSON, it
 * retries once without print settings, and it returns null on any failure inside its try block.
 */
package kd.fi.bcm.formplugin.report.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

public class SpreadJSExportModel {
	public long rptId;
	public long tmpId;
	public String url;
	public JSONArray columns = new JSONArray();
	public JSONArray rows = new JSONArray();
	/**
	 * Freeze row and column are read from the active sheet by getJSExportModel; the short
	 * constructor leaves them at 0.
	 */
	int freeRow = 0;
	int freecol = 0;

	protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(true, SpreadJSExportModel.class);

	/**
	 * Leaves tmpId at 0, rows empty and both freeze values at 0.
	 */
	public SpreadJSExportModel(long rptId, String url, JSONArray columns) {
		this.rptId = rptId;
		this.url = url;
		this.columns = columns;
	}

	public SpreadJSExportModel(long rptId, long tmpId, String url, JSONArray columns, JSONArray rows, int freeRow,
							   int freecol) {
		this.rptId = rptId;
		this.tmpId = tmpId;
		this.url = url;
		this.columns = columns;
		this.rows = rows;
		this.freeRow = freeRow;
		this.freecol = freecol;
	}

	public static SpreadJSExportModel getJSExportModel(long rptId, long tempId, String spreadjson) {
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The payload is Base64 text of GZIP-compressed UTF-8 JSON; this runs before the try
		// block, so a malformed Base64 string throws to the caller instead of returning null.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)), java.nio.charset.StandardCharsets.UTF_8);
		ByteArrayOutputStream spreadJsonOut = null;
		int freeRow = 0;
		int freecol = 0;
		JSONArray columns = new JSONArray();
		JSONArray rows = new JSONArray();
		try {
			try {
				// OrderedField keeps the parsed key order when jsonMap is written back to text.
				JSONObject jsonMap = JSONObject.parseObject(ssjson, Feature.OrderedField);
				// isChange records whether jsonMap now differs from ssjson, so an untouched
				// payload is passed to the workbook as the original string.
				boolean isChange = false;
				if (jsonMap.get("tabStripVisible") == null || !jsonMap.getBoolean("tabStripVisible")) {
					jsonMap.put("tabStripVisible", true);
					isChange = true;
				}
				JSONObject sheets = jsonMap.getJSONObject("sheets");
				if (sheets != null) {
					// Every sheet loses its row filter and validations; columns and rows end up
					// taken from the last sheet iterated, since each pass overwrites them.
					for (Map.Entry<String, Object> sheet : sheets.entrySet()) {
						JSONObject sheetObj = (JSONObject) sheet.getValue();
						if (sheetObj.containsKey("rowFilter")) {
							isChange = true;
							sheetObj.remove("rowFilter");
						}
						if (sheetObj.containsKey("validations")) {
							isChange = true;
							sheetObj.remove("validations");
						}
						if (sheetObj != null) {
							columns = sheetObj.getJSONArray("columns");
							rows = sheetObj.getJSONArray("rows");
						}
					}
				}
				try {
					Workbook gcbook = SpreadUtils.getWorkbook(isChange ? jsonMap.toString() : ssjson);
					freeRow = gcbook.getActiveSheet().getFreezeRow();
					freecol = gcbook.getActiveSheet().getFreezeColumn();
					spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
				} catch (IllegalArgumentException e) {
					if (sheets != null) {
						try{
							for (Map.Entry<String, Object> sheet : sheets.entrySet()) {
								JSONObject sheetObj = (JSONObject) sheet.getValue();
								sheetObj.remove("printInfo");
							}
						}catch (NullPointerException ne){
							for (Map.Entry<String, Object> entry : sheets.entrySet()) {
								((JSONObject) entry.getValue()).remove("printInfo");
							}
						}
					}
					Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
					freeRow = gcbook.getActiveSheet().getFreezeRow();
					freecol = gcbook.getActiveSheet().getFreezeColumn();
					spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
				}
			} catch (IllegalArgumentException e) {
				log.warn(rptId + ":Style conversion is not supported"
						+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
			// Null here means conversion failed and was already logged as a warning.
			if (spreadJsonOut == null)
				return null;
			// The bytes are stored under the report id plus the XLSX extension, e.g. 42.xlsx, and
			// the returned URL points at that cached file.
			String pdfURL = cache.saveAsUrl(rptId + "." + XSSFWorkbookType.XLSX.getExtension(),
					spreadJsonOut.toByteArray(), 5000);
			return new SpreadJSExportModel(rptId, tempId, pdfURL, columns, rows, freeRow, freecol);
		} catch (Exception e) {
			log.error(rptId + ":dealWorkBook:"
					+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			return null;
		} finally {
			try {
				if (spreadJsonOut != null) {
					spreadJsonOut.close();
				}
			} catch (IOException e) {
				log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		}
	}
}
