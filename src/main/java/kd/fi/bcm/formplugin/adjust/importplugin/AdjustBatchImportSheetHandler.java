/*
 * Reads spreadsheet cells for the adjustment import and treats numeric cells as text, so the value
 * stored for the row keeps the cell's original digits. The handler reaches private fields of the
 * parent SheetHandler, such as the cell contents, the format index and the column index, through
 * reflection. Each looked-up Field is cached per name. Cells that are not numeric go to the parent
 * handler unchanged.
 */
package kd.fi.bcm.formplugin.adjust.importplugin;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.plugin.impt.BatchImportSheetHandler;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.poi.ss.usermodel.DateUtil;
import org.xml.sax.SAXException;

public class AdjustBatchImportSheetHandler extends BatchImportSheetHandler {

	private static final Log logger = LogFactory.getLog(AdjustBatchImportSheetHandler.class);

	public AdjustBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, HeartBeat heartbeat) {
		super(ctx, mainEntityType, url, heartbeat);
	}

	public AdjustBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url, Map<String, Object> option, HeartBeat heartbeat) {
		super(ctx, mainEntityType, url, option, heartbeat);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Only the closing tag of a cell element whose pending type is NUMBER is handled here. A
		// numeric cell with blank contents returns early and is neither stored nor passed to the
		// parent.
		if (name.equals("c")) {
			SheetHandler.XSSFDataType nextDataType = getFieldValueByName("nextDataType");
			if (Objects.requireNonNull(nextDataType) == SheetHandler.XSSFDataType.NUMBER) {
					if (!StringUtils.isNotBlank(getFieldValueByName("lastContents"))) {
						return;
					}
					// 重写...拿到原始数据   全部按文本格式处理
					String lastContents = Objects.requireNonNull(getFieldValueByName("lastContents"));
					double n = Double.parseDouble(lastContents);
					int formatIndex = Integer.parseInt(Objects.requireNonNull(getFieldValueByName("formatIndex")).toString());
					String formatString = getFieldValueByName("formatString");
					// Format indexes 31 and 28 are treated as dates as well as the formats the POI
					// check recognizes.
					if (DateUtil.isADateFormat(formatIndex, formatString) || 31 == formatIndex || 28 == formatIndex) // 标准日期格式
					{
						Date date = DateUtil.getJavaDate(n);
						final String standardFormat = "yyyy-MM-dd HH:mm:ss";
						lastContents = new SimpleDateFormat(standardFormat).format(date);
						// With the date-only format the time is dropped: serial 45000.5 then gives
						// just the day, not the day with "12:00:00".
						if (StringUtils.equals("yyyy\\-mm\\-dd", formatString)) {
							lastContents = new SimpleDateFormat("yyyy-MM-dd").format(date);
						}
					}
					else {
						if (formatIndex >= 0 && StringUtils.isNotBlank(formatString)) {
							if (lastContents.endsWith("%")) {
								String formatter = getFieldValueByName("formatter");
								setFieldValue("lastContents", DecimalProp.percentToDoubleString(formatter));
							}
							// The sign is taken from the first parse, so a value that parses as
							// non-negative on the second pass is turned negative again.
							boolean isNegative = n < 0;
							n = Double.parseDouble(lastContents);
							// 转为负数
							if (isNegative && n >= 0) {
								n = -n;
							}
						}
						// stripTrailingZeros with toPlainString turns 1.50 into "1.5" and 100.0
						// into "100", never into scientific notation.
						lastContents = new BigDecimal(Double.toString(n)).stripTrailingZeros().toPlainString();
					}

					// 消除不可见字符
					setFieldValue("lastContents", lastContents.replaceAll("[\\p{C}&&[^\\s]&&[^\n]&&[^\r][^\t]]", "").trim());
					// An empty value is not put into the row, so the column stays unset.
					if(lastContents.isEmpty()) return;

					int index = (int) getFieldValueByName("index");
					// The literal text NULL is stored as a null value, and the NUMBER type and the
					// cell format are kept beside it under the same column index.
					getRowHolder().getData().put(index, "NULL".equals(lastContents) ? null : lastContents);
					getRowHolder().getTypes().put(index, nextDataType);
					JSONObject style = new JSONObject();
					if (StringUtils.isNotBlank(formatString)) {
						style.put("fmt", formatString);
					}
					getRowHolder().getStyles().put(index, style);

					return;
			}
		}
		super.endElement(uri, localName, name);
	}

	/**
	 * Returns null and logs the error when the field is missing or cannot be read, and the callers
	 * that wrap it in requireNonNull then throw.
	 */
	@SuppressWarnings("unchecked")
	private <T> T getFieldValueByName(String fieldName) {
		try {
			Field field = getSheetHandlerField(fieldName);
			return (T) field.get(this);
		} catch (Exception e) {
			logger.error(ThrowableHelper.toString(e));
		}
		return null;
	}

	/**
	 * Cache of reflected SheetHandler fields by name. Because computeIfAbsent stores nothing when
	 * the lookup returns null, a missing field is looked up again on each call.
	 */
	Map<String,Field> sheetFieldMap = new HashMap<>(16);
	private Field getSheetHandlerField(String fieldName) {
		return sheetFieldMap.computeIfAbsent(fieldName,k->{
			try {
				Field field = SheetHandler.class.getDeclaredField(fieldName);
				ReflectionUtils.makeAccessible(field);
				return field;
			} catch (NoSuchFieldException e) {
				logger.error(ThrowableHelper.toString(e));
			}
			return null;
		});
		}
	/**
	 *设置SheetHandler的值
	 * @param fieldName 名称
	 * @param v 值
	 */
	private void setFieldValue(String fieldName,Object v) {
		try {
			Field field = getSheetHandlerField(fieldName);
			field.set(this, v);
		} catch (Exception e) {
			logger.error(ThrowableHelper.toString(e));
		}
	}
}
