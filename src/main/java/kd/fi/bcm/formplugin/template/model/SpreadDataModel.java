/*
 * Connects spreadsheet client events to a server-side SpreadManager model. Each handler loads the
 * model from the plugin when it implements ISpreadModelSupplier, or else from the page cache under
 * KEY_SPREAD_MODEL. It then applies the posted change to sheet 0 and hands the model back to the
 * plugin to cache. Around each change it calls the plugin's ISpreadListener doBeforeNotify, which
 * may cancel the change, and doAfterNotify once the change is applied. Row and column inserts are
 * reshaped before AskExcuteInfo reads them, selections are stored as a serialized SpreadSelector,
 * and lookup and custom calls reach plugin methods by reflection.
 */
package kd.fi.bcm.formplugin.template.model;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.BCMStringUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.template.util.SpreadDataModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.ISpreadListener;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;

/**
 * 电子表格数据处理模型
 */
public class SpreadDataModel extends SpreadActionAdapter {

	/**
	 * Keeps the form plugin in the adapter; the handlers below check this plugin for
	 * ISpreadListener, ISpreadModelSupplier and IAfterEventHandle before calling into it.
	 */
	public SpreadDataModel(AbstractFormPlugin plugin) {
		super(plugin);
	}

	public void deleteRows(SpreadEvent event) {
		
	}

	public void deleteColumns(SpreadEvent event) {

	}

	public void addRows(SpreadEvent event) {

	}

	public void addColumns(SpreadEvent event) {

	}

	/**
	 * Order matters: adjustExcuteInfo rewrites the posted data map in place before AskExcuteInfo
	 * reads it, and the before-notify may cancel. Only an uncancelled action changes the sheet,
	 * raises the after-notify and re-caches the model. A call with no invoke params changes
	 * nothing.
	 */
	@Override
	public void askExecute(SpreadEvent event) {
		super.askExecute(event);
		SpreadManager sm=null;
		sm=getSpreadManager(event);
		if(sm!=null) {
			Spread spread = (Spread) event.getSource();
			SpreadPostDataInfo data=spread.getPostDataInfo();
			if(data.getInvokeParams()!=null && data.getInvokeParams().size()>0){
				adjustExcuteInfo(data.getInvokeParams());
				AskExcuteInfo askExcuteInfo=new AskExcuteInfo(data);
				NotifyEvent notifyEvent=new NotifyEvent(askExcuteInfo,askExcuteInfo.getActionname(),null);
				doBeforeNotify(notifyEvent);
				if(!notifyEvent.isCancel()){
					adjustSheet(askExcuteInfo,sm);
					doAfterNotify(askExcuteInfo,askExcuteInfo.getActionname());
					cacheSpreadModel(sm);
				}
			}
		}
	}

	/**
	 * 为了适配前端组件process而做的数据适配
	 * 
	 * @param param
	 */
	@SuppressWarnings("unchecked")
	private void adjustExcuteInfo(LinkedHashMap<String, Object> param) {
		// Only insert-column and insert-row calls are reshaped; for any other method the map is
		// left untouched.
		String method=(String)param.get("method");
		if(SpreadProperties.InsertMethod.INSERTCOL.k().equals(method)
				|| SpreadProperties.InsertMethod.INSERTROW.k().equals(method)){
			if(param.get("data") instanceof List) {
				List<Integer> val=(List<Integer>)param.get("data");
				// A list with a single element is kept exactly as sent.
				if(val.size()>1) {
					//判断一下是不是连续列或行的list：[不连续] 若是，不作处理。[连续] 若是，把数据改造成【重复插入】/【重复删除】同一列;
					boolean isContinute=true;
					// Example: [3,4,5] is consecutive and becomes [3,3,3], so one position is used
					// three times; [3,5] is not consecutive and stays as it is.
					for(int i=1;i<val.size();i++){//连续性判断
						if(val.get(i)!=val.get(i-1)+1){
							isContinute=false;
							break;
						}
					}
					if(isContinute){
						List<Integer> newval=new ArrayList<>(val.size());//重新组织
						int insert=val.get(0);
						for(int i=0;i<val.size();i++) {
							newval.add(insert);
						}
						param.put("data", newval);
					}
					// Returns after any list of two or more items, whether or not it was
					// rewritten.
					return;
				}
				
			}else if(param.get("data") instanceof Map) {//单个插行插列
				// The map form carries selectIndex and count; for example selectIndex 2 with count
				// 3 becomes [2,2,2]. A missing key throws NullPointerException when unboxed, and
				// count 0 yields an empty list.
				Map<String,Integer> data=(Map)param.get("data");
				int selectIndex=data.get("selectIndex");
				int oprtCount=data.get("count");
				List<Integer> newval=new ArrayList<>(oprtCount);//重新组织
				for(int i=0;i<oprtCount;i++) {
					newval.add(selectIndex);
				}
				param.put("data", newval);
			}
		}
	}

	/**
	 * Runs only when both rows and columns are selected. The rectangle spans the first to the last
	 * sorted row and column, and any extra areas come from the selections entry in the client view
	 * state.
	 */
	public void selectedSpread(SpreadEvent event) {
		SpreadPostDataInfo data=event.getPostData();
		if(data.getSelRows()!=null && !data.getSelRows().isEmpty() && data.getSelCols()!=null && !data.getSelCols().isEmpty()) {
            modifySelectData(data);

			sortSelectData(data);
			// Sorting can remove a -1 entry and leave a list empty; nothing is then cached or
			// notified.
			if(data.getSelRows().isEmpty() || data.getSelCols().isEmpty()) {
				return;
			}
			// Example: posted rows [5,2,3] and cols [-1,1] sort to [2,3,5] and [1], giving a
			// selector over rows 2 to 5 and column 1.
			SpreadSelector selector=new SpreadSelector(data.getSelRows().get(0),data.getSelCols().get(0),data.getSelRows().get(data.getSelRows().size()-1),data.getSelCols().get(data.getSelCols().size()-1));
            // 保存spread选中的所有区域 支持注册多区域选中回调
            if (SpreadBasePlugin.class.isAssignableFrom(plugin.getClass())) {
                SpreadBasePlugin s = SpreadBasePlugin.class.cast(plugin);
                Map<String, Object> status = (Map<String, Object>) s.getClientViewProxy().getViewState(s.getSpreadKey());
                if(status != null && status.containsKey("selections")) {
                    List<Map<String, Integer>> selections = (List<Map<String, Integer>>) status.get("selections");
                    selector.setSelections(selections);
                }
            }
			// Overwrites any earlier selection stored under spread_selector.
			cacheIt(event,"spread_selector",ObjectSerialUtil.toByteSerialized(selector));
			NotifyEvent evtdelcol=new NotifyEvent(data,EventConstant.ActionName.CELL_SELECT,null);
			doBeforeNotify(evtdelcol);
			if(!evtdelcol.isCancel()) {
				doAfterNotify(data,EventConstant.ActionName.CELL_SELECT);
			}
		}
	}

    /**
     * 若缓存中有初始选择区域，则用其行列范围替换选中的行列，并清除该缓存
     * @param data
     */
    private void modifySelectData(SpreadPostDataInfo data) {
        // A pending initial selection replaces what the client posted, and it is used only once.
        // For instance, start row 1 and end row 3 give rows [1,2,3]. Removing the key afterwards
        // means later selections use the posted rows and columns.
        String selectorSerial= plugin.getPageCache().get("spread_selector_init");
        if(StringUtils.isNotEmpty(selectorSerial)){
            SpreadSelector selector=(SpreadSelector) ObjectSerialUtil.deSerializedBytes(selectorSerial);
            List<Integer> selRows=new ArrayList<Integer>(10);
            List<Integer> selCols=new ArrayList<Integer>(10);
            for(int r = selector.getStartRow();r <= selector.getEndRow(); r++){
                selRows.add(r);
            }
            for(int c = selector.getStartCol();c <= selector.getEndCol(); c++){
                selCols.add(c);
            }
            data.setSelCols(selCols);
            data.setSelRows(selRows);
            plugin.getPageCache().remove("spread_selector_init");
        }
    }

    /**
	 * 选择顺序调整
	 * 
	 * @param data
	 */
	private void sortSelectData(SpreadPostDataInfo data) {
		// Ascending order makes the first and last elements the bounds that selectedSpread reads.
		data.getSelRows().sort(sortSmallTobig());
		data.getSelCols().sort(sortSmallTobig());
		//-1是无底格的特殊处理，这边删除
		int rowindex=data.getSelRows().indexOf(-1);
		int colindex=data.getSelCols().indexOf(-1);
		if(rowindex!=-1){
			data.getSelRows().remove(rowindex);
		}
		if(colindex!=-1){
			data.getSelCols().remove(colindex);
		}
	}

    /**
     * 只处理数字型、字符型单元格变化
     * 单元格值改变通知
     */
	public void updateCellValue(SpreadEvent event) {
		SpreadManager sm=null;
		// getSpreadManager throws when no model is found; the exception is swallowed here, so the
		// event is ignored.
		try {
			sm = getSpreadManager(event);
		} catch (Exception e) {/**容错**/}
		if(sm!=null) {
			Spread spread = (Spread) event.getSource();
			SpreadPostDataInfo data=spread.getPostDataInfo();
            // Falls back to the event's post data when the spread component has none.
            if(data == null) {
                data = event.getPostData();
            }
			if(data.getValues()!=null) {
                // String values are trimmed in place before any listener sees them.
                data.getValues().forEach(v -> {
                    if (v.get("v") instanceof String) {
                        v.put("v", BCMStringUtil.trim(v.get("v").toString()));
                    }
                });

				Sheet sheet=sm.getBook().getSheet(0);
				// The batch event carries the whole post data. Its before-notify is raised only
				// when there are values, but its cancel flag is checked either way.
				NotifyEvent mulevt=new NotifyEvent(sm,EventConstant.ActionName.UPDATE_MULVALUE,data);
				if(!data.getValues().isEmpty()) {
					doBeforeNotify(mulevt);
				}
				if(!mulevt.isCancel()) {
					for(LinkedHashMap<String,Object> e : data.getValues()) {
                        Object val=e.get("v");
						// Only numbers, strings, characters and null are written; entries of any
						// other type are skipped without notification.
						if(val instanceof Number || val instanceof String || val instanceof Character || val == null) {
							Integer r=(Integer)e.get("r");
							Integer c=(Integer)e.get("c");
							Cell cell=sheet.getCell(r, c);
							val= SpreadDataModelUtil.dealValue(val);
							NotifyEvent evt=new NotifyEvent(cell,EventConstant.ActionName.UPDATE_VALUE,val);
							doBeforeNotify(evt);
							if(!evt.isCancel()) {
							    // A listener can replace the value to be written by setting the
							    // check param on the event.
							    if (evt.getCheckParam() != null) {
							        val = evt.getCheckParam();
                                }
								// The per-cell after-notify fires only when setValue returns true.
								if(cell.setValue(val)) {
									doAfterNotify(cell,EventConstant.ActionName.UPDATE_VALUE);
								}
							}
						}
					}
					doAfterNotify(data,EventConstant.ActionName.UPDATE_MULVALUE);
				}
				// Runs and re-caches the model even when the batch was cancelled, once for the
				// whole batch.
				doAfterEventHandle(EventConstant.ActionName.UPDATE_VALUE);
				cacheSpreadModel(sm);
			}
		}
	}

	/**
	 * 发出before处理通知
	 * @param evt
	 */
	private void  doBeforeNotify(NotifyEvent evt) {
		// Plugins that do not implement ISpreadListener receive no before-notification.
		if(ISpreadListener.class.isAssignableFrom(plugin.getClass())) {
			ISpreadListener.class.cast(plugin).doBeforeNotify(evt);
		}
	}

	/**
	 * 通知插件后续处理已处理业务
	 * @param source
	 * @param actionName
	 */
	private void doAfterNotify(Object source,EventConstant.ActionName actionName) {
		if(ISpreadListener.class.isAssignableFrom(plugin.getClass())) {
			ISpreadListener.class.cast(plugin).doAfterNotify(new NotifyEvent(source,actionName));
		}
	}

	/** 配合单元格内容变化事件批量处理**/
	private void doAfterEventHandle(EventConstant.ActionName actionName) {
        // Called once per batch of cell value changes, after all per-cell notifications.
        if (IAfterEventHandle.class.isAssignableFrom(plugin.getClass())) {
            IAfterEventHandle.class.cast(plugin).afterSpreadEventHandle(actionName);
        }
	}

	/**
	 * Follows the same before/after pattern as value updates, for a formulas list of r, c and f
	 * entries. Unlike updateCellValue, the model is re-cached only when the batch is not
	 * cancelled, and no after-event handle runs.
	 */
	public void updateFormula(SpreadEvent event) {
		SpreadManager sm=null;
		try {
			sm = getSpreadManager(event);
		} catch (Exception e) {/**容错**/}
		if(sm!=null) {
			Spread spread = (Spread) event.getSource();
			SpreadPostDataInfo data=spread.getPostDataInfo();
			if(data.getInvokeParams()!=null && data.getInvokeParams().get("formulas")!=null) {
				List formulas=(List)data.getInvokeParams().get("formulas");
				if(!formulas.isEmpty()) {
					NotifyEvent mulevt=new NotifyEvent(sm,EventConstant.ActionName.UPDATE_MULFORMULA,formulas);
					doBeforeNotify(mulevt);
					if(!mulevt.isCancel()) {
					Sheet sheet=sm.getBook().getSheet(0);
					formulas.forEach(formula->{
						LinkedHashMap<String,Object> item=(LinkedHashMap<String,Object>)formula;
						Cell cell = sheet.getCell((Integer)item.get("r"),(Integer)item.get("c"));
						String val=(String)item.get("f");
						NotifyEvent evt=new NotifyEvent(cell,EventConstant.ActionName.UPDATE_FORMULA,val);
						doBeforeNotify(evt);
						if(!evt.isCancel()) {
							cell.setFormula(val);
							doAfterNotify(cell,EventConstant.ActionName.UPDATE_FORMULA);
						}
					});
					doAfterNotify(formulas,EventConstant.ActionName.UPDATE_MULFORMULA);
					cacheSpreadModel(sm);
					}
				}
			}
		}
	}

	public void showCellDimInfo(SpreadEvent event) {

	}

	/**范围插行**/
	public void insertRangeRow(SpreadEvent event) {
		// Range operations skip listener notification and apply the posted bounds, selected index
		// and count to sheet 0 directly.
		SpreadManager sm=getSpreadManager(event);
		if(sm!=null) {
			Spread spread = (Spread) event.getSource();
			SpreadPostDataInfo data=spread.getPostDataInfo();
			// Row operations are bounded by the start and end columns, while column operations use
			// the start and end rows.
			insertRangeRows(sm.getBook().getSheet(0),data.getStartCol(),data.getEndCol(),data.getSelcIndex(),data.getOprtCount());
			cacheSpreadModel(sm);
		}
	}

	/**范围插列**/
	public void insertRangeCols(SpreadEvent event) {
		SpreadManager sm=getSpreadManager(event);
		if(sm!=null) {
			Spread spread = (Spread) event.getSource();
			SpreadPostDataInfo data=spread.getPostDataInfo();
			insertRangeCols(sm.getBook().getSheet(0),data.getStartRow(),data.getEndRow(),data.getSelcIndex(),data.getOprtCount());
			cacheSpreadModel(sm);
		}
	}

	/**范围删行**/
	public void delRangeRow(SpreadEvent event) {
		SpreadManager sm=getSpreadManager(event);
		if(sm!=null) {
			Spread spread = (Spread) event.getSource();
			SpreadPostDataInfo data=spread.getPostDataInfo();
			delRangeRows(sm.getBook().getSheet(0),data.getStartCol(),data.getEndCol(),data.getSelcIndex(),data.getOprtCount());
			cacheSpreadModel(sm);
		}
	}

	/**范围删列**/
	public void delRangeCols(SpreadEvent event) {
		SpreadManager sm=getSpreadManager(event);
		if(sm!=null) {
			Spread spread = (Spread) event.getSource();
			SpreadPostDataInfo data=spread.getPostDataInfo();
			delRangeCols(sm.getBook().getSheet(0),data.getStartRow(),data.getEndRow(),data.getSelcIndex(),data.getOprtCount());
			cacheSpreadModel(sm);
		}
	}

	/**插入一个范围内的行**/
	public static void insertRangeRows(final Sheet sheet,final int fromColIdx,final int toColIdx,final int selcRowindex,final int rowCount){
		// Delegates straight to Sheet, so it can be called with a sheet and no event.
		sheet.insertRangeRows(fromColIdx, toColIdx, selcRowindex, rowCount);
	}

	/**插入一个范围内的列**/
	public static void insertRangeCols(final Sheet sheet,final int fromRowIdx,final int toRowIdx,final int selcColindex,final int colCount){
		sheet.insertRangeCols(fromRowIdx, toRowIdx, selcColindex, colCount);
	}

	/**删除一个范围内的行**/
	public static void delRangeRows(final Sheet sheet,final int fromColIdx,final int toColIdx,final int selcRowindex,final int rowCount){
		sheet.delRangeRows(fromColIdx, toColIdx, selcRowindex, rowCount);
	}

	/**删除一个范围内的列**/
	public static void delRangeCols(final Sheet sheet,final int fromRowIdx,final int toRowIdx,final int selcColindex,final int colCount){
		sheet.delRangeCols(fromRowIdx, toRowIdx, selcColindex, colCount);
	}

	/**
	 * A model supplied by the plugin takes precedence; the cached JSON is read only when the
	 * supplier is absent or returns null. When neither yields a model, a RuntimeException with a
	 * localized message is thrown, so callers never receive null.
	 */
	private SpreadManager getSpreadManager(SpreadEvent event) {
	    SpreadManager sm=null;
        if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
            sm = ISpreadModelSupplier.class.cast(plugin).getSpreadModel();
        }
        if(sm != null) {
            return sm;
        }
        IPageCache pageCache=plugin.getPageCache();
		String serial=pageCache.get("KEY_SPREAD_MODEL");
		if(serial!=null) {
			sm=JsonSerializerUtil.toSpreadManager(serial);
		}
		if(sm == null){
            throw new RuntimeException(
                    ResManager.loadKDString("找不到spread模型序列","SpreadDataModel_0",
                            "fi-bcm-formplugin", new Object[0]));

        }
		return sm;
	}
	
	private void cacheIt(SpreadEvent event,String cacheKey,String serial) {
		IPageCache pageCache=plugin.getPageCache();
		pageCache.put(cacheKey, serial);
	}

	/**
	 * The sheet has already been changed in memory by the time this runs. Plugins without
	 * ISpreadModelSupplier get a KDBizException here instead of a cached model.
	 */
	private void cacheSpreadModel(SpreadManager sm){
		if (ISpreadModelSupplier.class.isAssignableFrom(plugin.getClass())) {
			ISpreadModelSupplier.class.cast(plugin).cacheSpreadModel(sm);
			return;
		}

		throw new KDBizException("not implement interface's method[cacheSpreadModel] ");
	}

	/**
	 * 从小到大排序
	 * @return
	 */
	private Comparator<Integer> sortSmallTobig() {
		// Natural ascending order; Integer.compare avoids the overflow that subtraction could
		// cause.
		return new Comparator<Integer>() {
			public int compare(Integer x,Integer y) {
				return Integer.compare(x, y);
			}
		};
	}

	/**
	 * 调整模型
	 * @param excuteinfo
	 * @param sm
	 */
	public static void adjustSheet(AskExcuteInfo excuteinfo,SpreadManager sm) {
		// Applies single positions from operationdata first, then batch entries, each repeating
		// its operation size times at the same position. isRev switches inserts to the right of a
		// column or below a row. Unrecognised method names leave the sheet unchanged.
		Sheet sheet=sm.getBook().getSheet(0);
		switch (excuteinfo.getMethod().getMethod()) {
        case "deleteCol":
            excuteinfo.getOperationdata().forEach(e -> {
                sheet.delColumn(e);
            });
            excuteinfo.getBatchOperationData().forEach(e -> {
                for (int i = 0; i < e.getSize(); i++) {
                    sheet.delColumn(e.getOprtPosition());
                }
            });
            break;
        case "insertCol":
            excuteinfo.getOperationdata().forEach(e -> {
                if (excuteinfo.isRev()) {
                    sheet.insertColumnToRight(e);
                } else {
                    sheet.insertColumn(e);
                }
                
            });
            excuteinfo.getBatchOperationData().forEach(e -> {
                for (int i = 0; i < e.getSize(); i++) {
                    if (excuteinfo.isRev()) {
                        sheet.insertColumnToRight(e.getOprtPosition());
                    } else {
                        sheet.insertColumn(e.getOprtPosition());
                    }
                }
            });
            break;
        case "deleteRow":
            excuteinfo.getOperationdata().forEach(e -> {
                sheet.delRow(e);
            });
            excuteinfo.getBatchOperationData().forEach(e -> {
                for (int i = 0; i < e.getSize(); i++) {
                    sheet.delRow(e.getOprtPosition());
                }
            });
            break;
        case "insertRow":
            excuteinfo.getOperationdata().forEach(e -> {
                if (excuteinfo.isRev()) {
                    sheet.insertRowToBottom(e);
                } else {
                    sheet.insertRow(e);
                }
                
            });
            excuteinfo.getBatchOperationData().forEach(e -> {
                for (int i = 0; i < e.getSize(); i++) {
                    if (excuteinfo.isRev()) {
                        sheet.insertRowToBottom(e.getOprtPosition());
                    } else {
                        sheet.insertRow(e.getOprtPosition());
                    }
                }
            });
            break;
		default:
			break;
		}
	}
	
	/**
	 * F7参照取数
	 */
	public void getLookupData(SpreadEvent event) {
		// Copies lookupInfo onto a LookUpDataArgs bean by property name, adds the cell row and
		// column, and calls the plugin's spreadF7LookUpData method reflectively. The r and c
		// params must be present, since unboxing a null throws.
		if(event.getPostData().getInvokeParams()!=null) {
			int r=(Integer) event.getPostData().getInvokeParams().get("r");
			int c=(Integer)event.getPostData().getInvokeParams().get("c");
			Map<String,Object> lookupDataInfo=(Map)event.getPostData().getInvokeParams().get("lookupInfo");
			LookUpDataArgs bean=new LookUpDataArgs();
			// Populating before setR and setC means the r and c params override any same-named
			// entries in lookupInfo.
			populate(bean,lookupDataInfo);
			bean.setR(r);
			bean.setC(c);
			invokePluginMethod("spreadF7LookUpData", bean);
		}
	}
	
	private void populate(Object populateBean,Map<String,? extends Object> values) {
		try {
			// Bean conversion failures are rethrown as KDBizException carrying the cause's text.
			BeanUtils.populate(populateBean, values);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new KDBizException("convert exception:"+e);
		} 
	}
	
	private void invokePluginMethod(String methodName,Object params){
		try {
			// MethodUtils looks up a public method by name and a compatible parameter type. A
			// missing method goes through handleException like a failure inside the call.
			MethodUtils.invokeMethod(plugin, methodName, params);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			handleException(e);
		}
	}

    /**
     * Generic dispatch: calls the plugin method named by invokemethod, passing data as its single
     * argument.
     */
    public void invokePluginMethod(SpreadEvent event) {
        String methodName=(String)event.getPostData().getInvokeParams().get("invokemethod");
        Object data=event.getPostData().getInvokeParams().get("data");
        try {
            MethodUtils.invokeMethod(plugin, methodName, data);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            handleException(e);
        }
    }
	
	private void handleException(Exception e){
		// A KDBizException thrown inside the invoked plugin method arrives as the cause of
		// InvocationTargetException. It is unwrapped so its business message reaches the caller;
		// anything else is wrapped in RuntimeException.
		if(e!=null && e.getCause()!=null && e.getCause() instanceof KDBizException){
			throw  (KDBizException)e.getCause();
		}
		throw new RuntimeException(e);
	}
}
