/*
 * Streams the rows of an uploaded spreadsheet, groups consecutive rows into bill JSON objects and
 * puts each finished bill on the import context's queue for this file. handleRow checks at row 0
 * that the header tag names the handled entity and reads the field names at row 2. From there it
 * feeds each row to buildBill (the mapping is built at row 3 from rows 2 and 3) or to buildBillOld
 * (the mapping is built at row 2 from the names only). A bill closes when the mapping says a row
 * starts a different bill, or when entry batching splits a long bill, and endDocument flushes the
 * last one. The fields data, currentRow, startRowNum, startEntryRowNum, errorData and dataIndex
 * carry state from call to call, so each row's outcome depends on the rows before it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.bos;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.HeartBeat;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.impt.SheetHandler;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.common.enums.ExchangeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.xml.sax.SAXException;

public class BcmBatchImportSheetHandler extends SheetHandler {

    /** 文件上传路径 */
    private String url;

    /**
     * Supplies the queue, the logger, the options and the entry-batch settings used for this file.
     */
    private ImportContext ctx;

    private MainEntityType mainEntityType;

    /** 引入数据队列 */
    private LinkedBlockingQueue<ImportBillData> dataQueue;

    /** 在线导入信息 */
    private ImportLogger logger;

    /** 字段名行数据 */
    private Map<Integer, String> nameRow;

    /**
     * Stays null until row 3 (new layout) or row 2 (old layout), and is then reused for every data
     * row.
     */
    private ImportEntityMapping entityMapping;

    /** 将数据和行号的映射数据存入队列 */
    private int dataIndex = 0;

    /**
     * First spreadsheet row of the current bill; it does not move when the bill is split into
     * entry batches.
     */
    private int startRowNum = 0;

    /**
     * End row of the bill that last triggered a progress update, or 0 before the first one.
     */
    private int lastStartRowNum = 0;

    /**
     * First row of the current entry batch; it equals startRowNum for a bill's first batch.
     */
    private int startEntryRowNum = 0;

    /**
     * Set when any row of the current bill or batch reports mapping errors; the whole unit is then
     * counted as failed instead of queued.
     */
    private boolean errorData = false;

    private boolean isNewFormat = true;// 导入模板的调整，表头的第一行是分录字段名称，原先第一行是单据分录@字段名称或a#b字段名称，如果前两个判定不成立，那为新格式
    
    /**
     * When true, the header tag and the first field name are read from column 1 instead of column
     * 0.
     */
    private boolean hasErrorCol;//多币别时，第二列是分录操作列

    private JSONObject data;// 单据数据

    /**
     * Indexes of header columns that ExportUtil recognises as value-defined property columns;
     * their raw cell text is copied into the bill after mapping.
     */
    private Set<Integer> forceInjectedCols = new HashSet<>(8);

    /**
     * Previous row given to the mapping; while it is non-null, endDocument knows a bill is still
     * open.
     */
    private ParsedRow currentRow;
    
    private Map<String, Object> option = new HashMap<>(16);
    
    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }
    
    public Map<String, Object> getOption() {
		return option;
	}

	public void setOption(Map<String, Object> option) {
		this.option = option;
	}

    /**
     * Optional; when present it is refreshed once per incoming row.
     */
    private HeartBeat heartbeat;
    
    /**
     * 创建SheetHandler
     *
     * @param ctx
     * @param mainEntityType
     *            主实体类型
     * @param url
     *            文件上传路径
     */
    @Deprecated
    public BcmBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url) {
        this.ctx = ctx;
        this.url = url;
        this.mainEntityType = mainEntityType;
        // The queue and the logger are looked up by the upload url, so a handler belongs to one
        // file.
        this.dataQueue = ctx.getDataQueue(url);
        this.logger = ctx.getLogger(url);
    }
    
    public BcmBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,HeartBeat heartbeat) {
    	this(ctx,mainEntityType,url);
    	this.heartbeat = heartbeat;
	}
    
    public BcmBatchImportSheetHandler(ImportContext ctx, MainEntityType mainEntityType, String url,Map<String, Object> option,HeartBeat heartbeat) {
    	this(ctx,mainEntityType,url);
    	this.option = option;
    	this.heartbeat = heartbeat;
	}

    /**
     * Row 0 carries the entity tag, row 1 only updates the logger index, row 2 holds field names,
     * and later rows go to the layout-specific builders.
     */
    public void handleRow(ParsedRow row) {
    	if(null != heartbeat) {
    		heartbeat.refresh();	
    	}
        int currRowNum = row.getRowNum(); // 每行读取数据，获取其在excel中的所在行
        logger.setRowIndex(currRowNum);
        if (currRowNum == 0) {
            // 给进度条设置总数
            logger.setLastRowIndex(getRowCount());
            // 开始解析
            if (row.isEmpty()) { // 没有数据
                return;
            }
            // 第一行的数据第二列才是单据数据引入时返回的实体标示信息 第一列加了分录操作列
            String str = row.get(0);
            // An empty first cell means column 0 is an entry operation column, so the tag is taken
            // from the next cell.
            if(StringUtils.isEmpty(str)) {
            	str = row.get(1);
            	this.hasErrorCol=true;
            }
            // The tag is split on " # " and its second part must equal the entity name, e.g. "x #
            // bcm_accountmemberimp # y". A missing or mismatched tag aborts the whole parse; the
            // reader's caller counts the file failed, then marks resolution complete.
            if (str == null || !str.contains(" # ")// 第二列的格式: bcm_tmdevoucher # bcm_tmdevoucher # bcm
            // 核心数据库
                    || !this.mainEntityType.getName().equalsIgnoreCase(str.split(" # ", -1)[1])) {
                // 解析失败，放入错误信息
                addBillData(new ImportBillData(this.data, this.startRowNum, currRowNum));
                throw new KDBizException(String.format(
                		 ResManager.loadKDString("数据模板与单据不匹配，引入失败，数据：“%s”。", "BcmBatchImportSheetHandler_0", "fi-bcm-formplugin", new Object[0]),
                        str));
            }
        }
        if (currRowNum == 2) {
            this.nameRow = row.getData();
            // 获取强制注入的字段
            this.initForceColumns(nameRow);
            // The layout is chosen from the first field name: "billno" gives the new layout, while
            // a name such as "entry # field" gives the old one.
            this.isNewFormat = !nameRow.get(this.hasErrorCol ?1:0).contains(" # ");// 第二列的第一行字段名 
            this.ctx.setNewFormat(isNewFormat);
        }
        // Row 2 also reaches both builders: buildBill ignores it, while buildBillOld builds its
        // mapping from it.
        if (currRowNum >= 2) {
            if (this.isNewFormat) {
                this.buildBill(row);
            } else {
                this.buildBillOld(row);
            }
        }
    }

    /**
     * In the new layout row 3 is a second header line, not data; bills start at row 4.
     */
    private void buildBill(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (currRowNum == 3) {
            this.entityMapping = ImportEntityMapping.create(this.mainEntityType, nameRow, row.getData());
            // Only these two entity types get their rate combo columns refilled from the model's
            // rates.
            if("bcm_accountmemberimp".equals(this.mainEntityType.getName())||"bcm_extmemberimp".equals(this.mainEntityType.getName())) {
            	addExchangeAndEntryrate();
            }
            
        } else  if (currRowNum  > 3){
            try {
                // A row judged to start a new bill closes the open one; a row with no bill fields
                // makes addNewBillData return false, so the row is skipped.
                if (!this.entityMapping.isSameOne(this.currentRow, row.getData())) {
                    if (!this.addNewBillData(row)) {
                        return;
                    }
                } else if (!this.ctx.isBatchByEntry() ||  currRowNum - this.startEntryRowNum < this.ctx.getBatchEntryRowSize() || this.addNewEntryBatch(row)) {
                } else {
                    return;
                }
                // When no bill is open, the row is pushed into a throwaway object, so its values
                // are not kept.
                List<String> errMsg = this.entityMapping.push(this.currentRow, row, this.data != null ? this.data : new JSONObject());
                // 注入被初始化编辑过的字段数据
                this.forceInjectedCols.stream().forEach(colIndex -> {
                    if (this.data != null) {
                        this.data.put(this.nameRow.get(colIndex), row.get(colIndex));
                    }
                });

                if (!errMsg.isEmpty()) {
                    this.errorData = true;
                    // Errors are joined with "; " and end with ";", for example "a; b;".
                    this.logger.log(currRowNum, String.join("; ", errMsg) + ";");
                }
            } finally {
                // Runs on early returns and exceptions too, so the next row is always compared
                // with this one.
                this.currentRow = row;
            }
            return;
        }
    }
    
	/**
	 * Replaces the combo choices of the mapping's "exchange" (and, for accounts, "entryrate")
	 * columns with the rates of the model whose id is in the context options under BcmModelId. An
	 * empty rate collection leaves the combos unchanged. For accounts, exchange gets the rates
	 * followed by NONE and ONE, and entryrate gets only the rates; for the extended dimension only
	 * exchange is replaced.
	 */
	private void addExchangeAndEntryrate() {
		if ("bcm_accountmemberimp".equals(this.mainEntityType.getName())) {
			DynamicObjectCollection accMems = ExportUtil.getAllRates((Long) ctx.getOption().get("BcmModelId"));//导入的时候模版一样，所以用一个
			if (CollectionUtils.isNotEmpty(accMems)) {
				List<ValueMapItem> newAdds = new ArrayList<>(10);
				accMems.forEach(x -> {
					Map<String, String> name2Index = ExportUtil.createMappingOfAccount();
					// The rate number is translated through the account mapping, and the raw
					// number is kept when no translation exists.
					String number = name2Index.get(x.getString("number"));
					ValueMapItem valueMapItem = new ValueMapItem("",
							StringUtils.isEmpty(number)?x.getString("number"):number, 
							new LocaleString(x.getString("name")));
					newAdds.add(valueMapItem);

				});

				List<ValueMapItem> excComboItems = ((ComboProp) entityMapping.getCols().get("exchange").getProperty())
						.getComboItems();
				excComboItems.clear();
				excComboItems.addAll(newAdds);// 覆盖
				ValueMapItem valueMapItem =  new ValueMapItem("",
						ExchangeEnum.NONE.index,  new LocaleString(ExchangeEnum.NONE.getName()));
				ValueMapItem valueMapItemOne = new ValueMapItem("",
						ExchangeEnum.ONE.index,   new LocaleString(ExchangeEnum.ONE.getName()));
				excComboItems.add(valueMapItem);
				excComboItems.add(valueMapItemOne);
				List<ValueMapItem> entComboItems = ((ComboProp) entityMapping.getCols().get("entryrate").getProperty())
						.getComboItems();
				entComboItems.clear();
				entComboItems.addAll(newAdds);// 覆盖
			}
		} else {// 扩展维度导入
			DynamicObjectCollection accMems = ExportUtil.getAllRatesOfExtend((Long) ctx.getOption().get("BcmModelId"));// 导入的时候模版一样，所以用一个
			if (CollectionUtils.isNotEmpty(accMems)) {
				List<ValueMapItem> rateCombsOfExtend = createRateCombsOfExtend(accMems);
				List<ValueMapItem> excComboItems = ((ComboProp) entityMapping.getCols().get("exchange").getProperty())
						.getComboItems();
				excComboItems.clear();
				excComboItems.addAll(rateCombsOfExtend);// 覆盖

			}

		}

	}
    
	/**
	 * Same grouping as buildBill, except that row 2 alone builds the mapping, data starts at row 3
	 * and no combo choices are replaced.
	 */
	private void buildBillOld(ParsedRow row) {
        int currRowNum = row.getRowNum();
        if (currRowNum == 2) {
            this.nameRow = row.getData();
            // 获取强制注入的字段
            this.initForceColumns(this.nameRow);
            this.entityMapping = ImportEntityMapping.create(this.mainEntityType, this.nameRow);
        } else {
            if (currRowNum > 2) {
                try {
                    if (!this.entityMapping.isSameOne(this.currentRow, row.getData())) {
                        if (!this.addNewBillData(row)) {
                            return;
                        }
                    } else if (!this.ctx.isBatchByEntry() || currRowNum - this.startEntryRowNum < this.ctx.getBatchEntryRowSize() || this.addNewEntryBatch(row)) {
                    } else {
                        return;
                    }
                    List<String> errMsg = this.entityMapping.push(this.currentRow, row, this.data != null ? this.data : new JSONObject());
                    // 注入被初始化编辑过的字段数据
                    this.forceInjectedCols.stream().forEach(colIndex -> {
                        if (this.data != null) {
                            this.data.put(this.nameRow.get(colIndex), row.get(colIndex));
                        }
                    });
                    if (!errMsg.isEmpty()) {
                        if (!this.errorData) {

                        }
                        this.errorData = true;
                        this.logger.log(currRowNum, String.join("; ", errMsg) + ";");
                    }
                } finally {
                    this.currentRow = row;
                }

            }

        }
    }

    /**
     * 某两次数据相同的字段都为空时，认为是不同数据，先添加之前的数据，再新建数据 返回true：需要继续加分录行
     **/
    private boolean addNewBillData(ParsedRow row) {
        // Closes the open bill before starting a new one at this row. A failed bill only ticks the
        // logger's fail count; otherwise the rows startEntryRowNum to the row before this one are
        // queued. For example, a bill started at row 4 and split at 504 that ends when row 700
        // arrives queues rows 504..699 with start index 500.
        int currRowNum = row.getRowNum();
        if (this.entityMapping.isEntityEmpty(row.getData())) {
            return false; // 该行为未填写任何单据有效信息，直接忽略
        }
        if (this.data != null) {
            if (this.errorData) {
                this.logger.fail().tick();
            } else {
                ImportBillData billData = new ImportBillData(this.data, this.startEntryRowNum, currRowNum - 1, this.entityMapping);
                billData.setDataIndex(this.dataIndex);
                billData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);
                this.addBillData(billData);
            }
            this.errorData = false;
            // dataIndex advances even for a failed bill, so indexes stay tied to bill order.
            ++this.dataIndex;
        }
        this.data = new JSONObject();
        this.startRowNum = currRowNum;
        this.startEntryRowNum = currRowNum;
        return true;
    }

    /** 如果新增的是分录后，只保留单头数据，其他分录数据清除，可以缩小大小 **/
    private boolean addNewEntryBatch(ParsedRow row) {
        int currRowNum = row.getRowNum();
        JSONObject lastData = this.data;
        if (this.data != null) {
            if (this.errorData) {
                this.logger.fail().tick();
            } else {
                ImportBillData billData = new ImportBillData(this.data, this.startEntryRowNum, currRowNum - 1, this.entityMapping);
                billData.setDataIndex(this.dataIndex);

                billData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);

                this.addBillData(billData);
            }
            // The flag is reset per batch, so one failed batch does not fail the later batches of
            // the same bill.
            this.errorData = false;
        }
        this.data = new JSONObject();
        if (lastData != null) {
            for (Map.Entry<String, Object> fieldItem : lastData.entrySet()) {
                // copy非分录数据
                if (!(fieldItem.getValue() instanceof JSONArray)) {
                    this.data.put(fieldItem.getKey(), fieldItem.getValue());
                }
            }
        }
        this.startEntryRowNum = currRowNum;
        return true;
    }

    /**
     * Waits up to ten minutes for queue space. A timeout, an interrupt or any other throwable
     * becomes a KDBizException, and the original message is kept only if it was already one.
     */
    private void addBillData(ImportBillData billData) {
        try {
            if (!this.dataQueue.offer(billData, 10L, TimeUnit.MINUTES)) { // 10分钟内还无法解析的单据就报超出时，业务导入执行线程大多都阻塞了，解析无法继续，报个错误吧
                throw new KDBizException(ResManager.loadKDString("引入数据的缓存池异常。", "BcmBatchImportSheetHandler_1", "fi-bcm-formplugin", new Object[0]));
            }
        } catch (Throwable t) {
            throw new KDBizException(
                    t instanceof KDBizException ? t.getMessage() : ResManager.loadKDString("解析线程异常。", "BcmBatchImportSheetHandler_2", "fi-bcm-formplugin", new Object[0]));
        }
        // Progress is sent on the first call and then only after the end row advances by at least
        // 1000; with the last report at 1200, end row 2100 is skipped and 2250 reports.
        if (this.lastStartRowNum != 0 && billData.getEndIndex() - this.lastStartRowNum < 1000) {
            return; // 防止一直调用界面，1000行更新一次进度条吧
        }
        this.ctx.feedbackProgress(0, this.logger, null);
        this.lastStartRowNum = billData.getEndIndex();
    }

    @Override
    public void endDocument() throws SAXException {
        this.setInterrupt(this.currentRow != null);
        if (this.currentRow != null) { // 最后一行未被添加
            int currRowNum = this.currentRow.getRowNum();
            ImportBillData lastBillData;
            // A failed last bill is queued as an empty object spanning the whole bill; otherwise
            // the current batch is queued with its data.
            if (this.errorData) {
                this.logger.fail().tick();
                lastBillData = new ImportBillData(new JSONObject(), this.startRowNum, currRowNum);
            } else {
                lastBillData = new ImportBillData(this.data, this.startEntryRowNum, currRowNum, this.entityMapping);
            }
            lastBillData.setDataIndex(this.dataIndex);

            lastBillData.setStartRowIndex(this.startEntryRowNum - this.startRowNum);

            this.addBillData(lastBillData);
        }
        // Reached even when no data row was processed, so the context always learns that parsing
        // of this url ended.
        this.ctx.setResolveComplete(this.url);
    }

    /**
     * Tolerates a null or empty header, and because the indexes go into a set, the double call at
     * row 2 in the old layout adds nothing twice.
     */
    private void initForceColumns(Map<Integer, String> nameRow) {
        if (Objects.isNull(nameRow) || nameRow.isEmpty()) {
            return;
        }
        nameRow.forEach((index, colName) -> {
            if (ExportUtil.isValueDefinedPropertyColumnName(colName)) {
                this.forceInjectedCols.add(index);
            }
        });
    }

	/**制造币别和汇率组合
	 * @param accMems
	 *终值、日均、各汇率、无折算、取反向汇率（1/X）
	 * @return
	 */
	private List<ValueMapItem> createRateCombsOfExtend(List<DynamicObject> accMems) {
		// Order of the result: TERMINAL, AVERAGE, each rate by number and name, then NONE and ONE.
		List<ValueMapItem> accountComs = new ArrayList<>(10);
		ValueMapItem valueMapItemTerm = new ValueMapItem("",  ExchangeEnum.TERMINAL.index, new LocaleString(ExchangeEnum.TERMINAL.getName()));
		accountComs.add(valueMapItemTerm);
		ValueMapItem valueMapItemAve = new ValueMapItem("", ExchangeEnum.AVERAGE.index,  new LocaleString(ExchangeEnum.AVERAGE.getName()));
		accountComs.add(valueMapItemAve);
		accMems.forEach(x -> {
			ValueMapItem valueMapItem = new ValueMapItem("",
					x.getString("number"),
					new LocaleString(x.getString("name")));
			accountComs.add(valueMapItem);
		});
		ValueMapItem valueMapItemNone = new ValueMapItem("",  ExchangeEnum.NONE.index, new LocaleString(ExchangeEnum.NONE.getName()));
		accountComs.add(valueMapItemNone);
		ValueMapItem valueMapItemOne = new ValueMapItem("",  ExchangeEnum.ONE.index, new LocaleString(ExchangeEnum.ONE.getName()));
		accountComs.add(valueMapItemOne);
		return accountComs;
	}
}
