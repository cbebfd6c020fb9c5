/*
 * Forwards server-side requests to a spreadsheet control on the client page, turning each Java
 * call into a named front-end method call on the control identified by spreadKey. Most public
 * methods pass a caller-built parameter object straight through. Others assemble the payload
 * themselves as maps and lists: row ranges, status-bar areas, toolbar and context-menu lock lists,
 * and shortcut definitions. All of them converge on invokeMethod, which hands the method name and
 * a one-element argument array to IClientViewProxy.invokeControlMethod. The class holds no state,
 * so calls are independent; the only ordering it imposes is inside composite helpers that send
 * several commands back to back.
 */
package kd.fi.bcm.formplugin.spread;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.*;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * 对应的@see kd.fi.bcm.spread.domain.view.js 包下的方法进行二次封装
 *
 */
public class SpreadClientInvoker {

    /**
     * 行插入命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
	public static void invokeFieldInsertRow(IClientViewProxy view, String spreadKey, Object parameters) {
		// Sends under the FieldInsertMethod key, which is a different constant from the
		// InsertMethod key used by invokeInsertRow; the parameter object is not inspected here.
		invokeMethod(view, FieldInsertMethod.FIELDINSERTROW.k(), spreadKey, parameters);
	}

    /**
     * 行插入
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeInsertRow(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, InsertMethod.INSERTROW.k(), spreadKey, parameters);
    }

    /**
     * 批量插入行
     * @param view
     * @param spreadKey
     * @param startrow
     * @param count
     * @param isBottomInsert 为true时向下插入（dir=bottom）
     */
	public static void invokeBatchInsertRow(IClientViewProxy view, String spreadKey,int startrow,int count,boolean isBottomInsert) {
		// Builds the range payload with getInvokerBatchRowParam and sends it through the plain
		// insert-row command. Passing isBottomInsert as true adds dir=bottom, while false leaves
		// the dir key out entirely rather than sending another direction.
		invokeInsertRow(view,spreadKey,getInvokerBatchRowParam(startrow,count,isBottomInsert));
	}

	public static void invokeAppendRows(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, AppendMethod.APPENDROW.k(), spreadKey, parameters);
	}

	public static void invokeAppendCols(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, AppendMethod.APPRNDCOL.k(), spreadKey, parameters);
	}

	public static void invokeFieldInsertCol(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, FieldInsertMethod.FIELDINSERTCOL.k(), spreadKey, parameters);
	}

    /**
     * 列插入命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeInsertCol(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, InsertMethod.INSERTCOL.k(), spreadKey, parameters);
    }

    /**
     * 清楚单元格的阈控样式
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
	public static void clearCellsStyle(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, ClearCellsStyleMethod.CLEARCELLSSTYLE.k(), spreadKey, parameters);
	}

	public static void invokeFieldDelRow(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, FieldDelMethod.FIELDDELROW.k(), spreadKey, parameters);
	}

    /**
     * 行删除命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeDelRow(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, DelMethod.DELROW.k(), spreadKey, parameters);
    }

    /**
     * 批量行删除命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param startrow 起始行，包含
     * @param count 行数
     */
    public static void invokeBatchDelRow(IClientViewProxy view, String spreadKey, int startrow, int count) {
        // Reuses the same range payload as batch insert, always with isBottomInsert false, so a
        // delete request never carries a dir key. Example: startrow 4 and count 2 send status true
        // with data [{index:4,count:2}].
        invokeDelRow(view, spreadKey, getInvokerBatchRowParam(startrow, count, false));
    }

    /**
     * Builds the range payload shared by batch insert and batch delete, using a LinkedHashMap so
     * the keys stay in the order status, data, dir. For indexRow 5, count 3 and isBottomInsert
     * true the result is {status:true, data:[{index:5,count:3}], dir:"bottom"}. The numbers are
     * not checked, so zero or negative counts are forwarded as given.
     */
    private static LinkedHashMap<String, Object> getInvokerBatchRowParam(int indexRow,int count,boolean isBottomInsert){
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status",true);
        // Only one range is ever added here, but data is still a list of range maps rather than a
        // single map.
        List<Map<String, Object>> rangeList= new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        data.put("index", indexRow);
        data.put("count", count);
        rangeList.add(data);
        map.put("data",rangeList);
        if(isBottomInsert){
            map.put("dir", "bottom");
        }
        return  map;
    }

	public static void invokeFieldDelCol(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, FieldDelMethod.FIELDDELCOL.k(), spreadKey, parameters);
	}

    /**
     * 列删除命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeDelCol(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, DelMethod.DELCOL.k(), spreadKey, parameters);
    }

    /**
     * 单元格设置值命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeUpdataValueMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, UpdataValueMethod.UPDATAVALUE.k(), spreadKey, parameters);
    }

    /**
     * 隐藏零值命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param ishide 是否隐藏零值
     */
    public static void invokeHideZeroMethod(IClientViewProxy view, String spreadKey,boolean ishide) {
        // The flag travels with si fixed at 0, and the map is sent directly rather than inside a
        // list; callers needing another si value must build their own map for the HIDEZERO key.
        Map<String, Object> params= new HashMap<>(4);
        params.put("ishide",ishide);
        params.put("si",0);
        invokeMethod(view, HideZeroMethod.HIDEZERO.k(), spreadKey, params);
    }

	public static void invokeSetCellStyleMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetCellStyleMethod.SETCELLSTYLE.k(), spreadKey, parameters);
	}
	/**
	 * Takes its key from SetCellStyleMethod.SETROWFILTER, the same enum the cell-style wrapper
	 * above uses, but a different constant.
	 */
	public static void invokeSetRowFilterMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetCellStyleMethod.SETROWFILTER.k(), spreadKey, parameters);
	}
	
	public static void invokeResetCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, ResetCellMethod.RESETCELL.k(), spreadKey, parameters);
	}

	public static void invokeSetF7TypeCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetF7TypeCellMethod.SETF7TYPECELL.k(), spreadKey, parameters);
	}

    /**
     * spread转json命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetSpreadJsonMethod.SETSPREADJSON.k(), spreadKey, parameters);
    }


    /**
     * Convenience overload that renames with si fixed at 0. It wraps a single {si:0,newName:name}
     * map in a list, the same list-of-maps shape that a caller of the Object overload below builds
     * for other si values or several entries at once.
     */
    public static void invokeSetSheetNameMethod(IClientViewProxy view, String spreadKey,String name) {
        List<Map<String, Object>> parameters=new ArrayList<>(16);
        Map<String, Object> param=new HashMap<>(16);
        param.put("si",0);
        param.put("newName",name);
        parameters.add(param);
        invokeMethod(view, SetSheetNameMethod.SETSHEETNAMEMETHOD.k(), spreadKey, parameters);
    }

    /**
     * Pass-through overload: parameters are forwarded unchanged, so the caller supplies the list
     * shape that the String overload above builds for one entry.
     */
    public static void invokeSetSheetNameMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetSheetNameMethod.SETSHEETNAMEMETHOD.k(), spreadKey, parameters);
    }



    public static void invokeRegisterCustomFormulaMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, RegisterCustomFormulaMethod.REGISTERCUSTOMFORMULA.k(), spreadKey, parameters);
	}

	/**
	 * The key comes from SetUpdateFrontFormula.GETFORMULA. Like every wrapper here it is void,
	 * because invokeMethod has no return value, so no formula is handed back to the caller by this
	 * call.
	 */
	public static void invokeGetFormulaMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetUpdateFrontFormula.GETFORMULA.k(), spreadKey, parameters);
	}
	
	public static void invokeSetCustomFormulaCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetCustomFormulaCellMethod.SETCUSTOMFORMULACELL.k(), spreadKey, parameters);
	}

    /**
     * 变更单元格公式
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeSetFormulaMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetFormulaMethod.SETFORMULA.k(), spreadKey, parameters);
    }

    /**
     * 获取json
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeGetSpreadJsonMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        // Void as well, so requesting the JSON here does not return it to the caller.
        invokeMethod(view,GetSpreadJsonMethod.GETSPREADMETHOD.k(), spreadKey, parameters);
    }


    public static void invokeGetRangeStylesMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        // Unlike its neighbours, the method name is a string literal rather than a
        // SpreadProperties constant, so a rename on the client side has to be matched here by
        // hand.
        invokeMethod(view, "getRangeStyles", spreadKey, parameters);
    }

    /**
     * 调用电子表格控件的前端方法
     *
     * @param view view
     * @param methodName 方法名
     * @param SpreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeMethod(IClientViewProxy view, String methodName, String SpreadKey, Object parameters){
        // Every public method in this class ends up here. The parameter object is wrapped in a
        // one-element Object array, so the client method receives it as its single argument; a
        // caller passing a list still produces one argument, not one per element. A null view
        // throws NullPointerException, while a null parameters value is placed in the array as is.
        view.invokeControlMethod(SpreadKey, methodName, new Object[] { parameters });
    }


    
    /**
     * js setSelection 设置选中的单元格命令
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeSetSelectionsMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetSelectionsMethod.SETSELECTIONS.k(), spreadKey, parameters);
    }

    /**
     * js SetColumnsWidth 设置列宽
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeSetColumsWidthMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), spreadKey, parameters);
    }

    /**
     * js setRowsHeightMethod 设置行高
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeSetRowsHeightMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetRowsHeightMethod.SETROWSHEIGHT.k(), spreadKey, parameters);
    }

    /**
     * js locksheet 锁定sheetMethod
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeLockSheetMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, LockSheetMethod.LOACKSHEET.k(), spreadKey, parameters);
    }

    /**
     * js unlocksheet解锁sheetMethod
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeUnLockSheetMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, UnLockSheetMethod.UNLOACKSHEET.k(), spreadKey, parameters);
    }

    /**
     * js lockcell锁定cell方法
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeLockCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, LockCellMethod.LOACKCELL.k(), spreadKey, parameters);
    }

    /**
     * js unlockcell解锁cell方法
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeUnLockCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view,  UnlockCellMethod.UNLOACKCELL.k(), spreadKey, parameters);
    }

    /**
     * js po端异步回调js的方法
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param invokeMethod 回调方法名
     * @param isCompression 是否压缩
     */
    public static void invokeGetLockedCellsMethod(IClientViewProxy view, String spreadKey, String invokeMethod,boolean isCompression) {
        // Sends a one-element list holding a single map: the callback name fixed to invokeAction,
        // the caller's invokeMethod name, si 0 and the compression flag. The call is void, so the
        // locked cells are not returned here; the map only carries the callback and method names
        // for the client side to use.
        invokeMethod(view,  GetLockedCells.GETLOCKEDCELLS.k(), spreadKey, Lists.newArrayList(
				MapInitHelper.ofMap(
                        GetLockedCells.CALLBACK.k(),"invokeAction",
                        GetLockedCells.INVOKEMETHOD.k(), invokeMethod,
                        GetLockedCells.SI.k(),0,
                        GetLockedCells.COMPRESSION.k(),isCompression
                )
        		));
    }

	public static void invokeSetFrozenSheetMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetFrozenSheetMethod.FROZENSHEET.k(), spreadKey, parameters);
	}

	public static void invokeExportExcelFileMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, ExportExcelFileMethod.EXPORTEXCELFILE.k(), spreadKey, parameters);
	}

	public static void invokeBathExportExcelFilesMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, BatchExportExcelFiles.BATCHEXPORTEXCELFILES.k(), spreadKey, parameters);
	}

    /**
     * 锁定电子表格控件工具栏项
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeLockToolbarItems(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), spreadKey, parameters);
    }


    /**
     * 锁定状态为isLock的电子表格控件工具栏项
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param isLock 是否锁定
     */
    public static void invokeLockAllToolbarItems(IClientViewProxy view, String spreadKey,boolean isLock) {
        // Sends a single map rather than a list. It holds ISLOCK set to isLock and
        // ALLOWSINGLEUNLOCK always true, with no NAME key, unlike the per-item lists built by
        // invokeSpreadMenuItems and the lock helpers below.
        invokeLockToolbarItems(view,spreadKey,MapInitHelper.ofMap(
                LockToolbarItemsMethod.ISLOCK.k(), isLock,
                LockToolbarItemsMethod.ALLOWSINGLEUNLOCK.k(), true
        ));
    }

    /**
     * js hide右键菜单
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeHideContextMenuItems(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), spreadKey, parameters);
    }

	public static void invokeZoomChangeLicense(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetZoomChangeOptions.SetZoomChangeLicenseOptions.k(), spreadKey, parameters);
	}
	
	public static void invokeZoomSetChange(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetZoomChangeOptions.SetZoomChangeSetOptions.k(), spreadKey, parameters);
	}

    /**
     * 锁定或隐藏电子表格控件右键菜单及工具栏项
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     */
    public static void invokeLockOrHideSpreadMenuItems(IClientViewProxy view, String spreadKey) {
        // Passes true, so invokeSpreadMenuItems sends 1 for every toolbar lock flag and
        // context-menu hide flag it builds.
        invokeSpreadMenuItems(view,spreadKey,true);
    }

    /**
     * 解锁或显示电子表格控件右键菜单及工具栏项
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     */
    public static void invokeUnLockOrShowSpreadMenuItems(IClientViewProxy view, String spreadKey) {
        // Passes false, which sends 0 for the same eight entries and so reverses the call above.
        invokeSpreadMenuItems(view,spreadKey,false);
    }

    /**
     * Issues two client calls in a fixed order. The first is a lock list for the DeleteRowAndCol
     * and InsertRowAndCol toolbar items. The second is a hide list for six context-menu entries
     * covering row and column insert and delete, including the many-rows and many-columns inserts.
     * The boolean becomes 1 or 0, so both lists carry the same integer flag: lock true gives
     * ISLOCK 1 and ISHIDE 1 on all eight entries.
     */
    private static void invokeSpreadMenuItems(IClientViewProxy view, String spreadKey,boolean lock){
        int lockinfo=lock?1:0;
        List<Map<String,Object>> toolbarItems= new ArrayList<>();
        toolbarItems.add(MapInitHelper.ofMap(
                LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.DeleteRowAndCol,
                LockToolbarItemsMethod.ISLOCK.k(),lockinfo
        ));
        toolbarItems.add(MapInitHelper.ofMap(
                LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.InsertRowAndCol,
                LockToolbarItemsMethod.ISLOCK.k(),lockinfo
        ));
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
        // The context-menu entries go out in a separate command under HideContextMenuItemsMethod,
        // after the toolbar command has already been sent.
        List<Map<String,Object>> MenuItems= new ArrayList<>();
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteColumns,
                HideContextMenuItemsMethod.ISHIDE.k(),lockinfo
        ));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.deleteRows,
                HideContextMenuItemsMethod.ISHIDE.k(),lockinfo
        ));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColumns,
                HideContextMenuItemsMethod.ISHIDE.k(),lockinfo
        ));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRows,
                HideContextMenuItemsMethod.ISHIDE.k(),lockinfo
        ));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertColMany,
                HideContextMenuItemsMethod.ISHIDE.k(),lockinfo
        ));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(), ContextMenuItemNamesEnum.insertRowMany,
                HideContextMenuItemsMethod.ISHIDE.k(),lockinfo
        ));
        invokeHideContextMenuItems(view,spreadKey,MenuItems);
    }

    /**
     * 锁定或解锁电子表格控件工具栏行列插入删除功能
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param lock 是否锁定
     */
    public static void invokeSpreadToolBarItems(IClientViewProxy view, String spreadKey,boolean lock) {
        // Sends the same toolbar half as invokeSpreadMenuItems, with the same 1 or 0 conversion,
        // but makes no context-menu call, so the right-click insert and delete entries keep
        // whatever state they had.
        int lockinfo=lock?1:0;
        List<Map<String,Object>> toolbarItems= new ArrayList<>();
        toolbarItems.add(MapInitHelper.ofMap(
                LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.DeleteRowAndCol,
                LockToolbarItemsMethod.ISLOCK.k(),lockinfo
        ));
        toolbarItems.add(MapInitHelper.ofMap(
                LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.InsertRowAndCol,
                LockToolbarItemsMethod.ISLOCK.k(),lockinfo
        ));
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
    }

    /**
     * 锁定单元格按钮
     * @param view
     * @param spreadKey
     */
    public static void invokeLockLockCells(IClientViewProxy view, String spreadKey) {
        // Locks three toolbar items with boolean true rather than the integer 1 used by the menu
        // helpers. The third item is named by the literal string FrozenUploadFile instead of a
        // ToolbarItemNamesEnum constant. This method has no unlock path.
        List<Map<String,Object>> toolbarItems= new ArrayList<>();
        toolbarItems.add(MapInitHelper.ofMap(
                LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.LockCells,
                LockToolbarItemsMethod.ISLOCK.k(),true
        ));
		toolbarItems.add(MapInitHelper.ofMap(
				LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.UploadFile,
				LockToolbarItemsMethod.ISLOCK.k(), true));
		toolbarItems.add(MapInitHelper.ofMap(
				LockToolbarItemsMethod.NAME.k(), "FrozenUploadFile",
				LockToolbarItemsMethod.ISLOCK.k(), true));
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
    }
    /** 锁定合并单元格按钮
     * @param view
     * @param spreadKey
     */
    public static void invokeLockMergeCells(IClientViewProxy view, String spreadKey) {
        
    	// Sends a one-item list, matching the list form of the other per-item lock helpers; only
    	// MergeCells is locked, and nothing here unlocks it.
    	List<Map<String,Object>> toolbarItems= new ArrayList<>();
        toolbarItems.add(MapInitHelper.ofMap(
                LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.MergeCells,
                LockToolbarItemsMethod.ISLOCK.k(),true
        ));
        
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
    }

	public static void invokeLockSwitchViewAndUploadFile(IClientViewProxy view, String spreadKey) {
		List<Map<String, Object>> toolbarItems = new ArrayList<>();
		// Locks SwitchView and UploadFile in one call. UploadFile is also locked by
		// invokeLockLockCells, so calling both sends the same true flag for it twice.
		toolbarItems.add(MapInitHelper.ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.SwitchView,
				LockToolbarItemsMethod.ISLOCK.k(), true));
		toolbarItems.add(MapInitHelper.ofMap(LockToolbarItemsMethod.NAME.k(), ToolbarItemNamesEnum.UploadFile,
				LockToolbarItemsMethod.ISLOCK.k(), true));
		invokeLockToolbarItems(view, spreadKey, toolbarItems);
	}



    public static void invokeCallBack(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, CallBackActionMethod.CALLBACKACTION.k(), spreadKey, parameters);
    }

    /**
     * js 清空公式框公式
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param text 显示内容
     * 使用DisplayContent 代替
     */
    @Deprecated
    public static void invokeSetDisplayCenterText(IClientViewProxy view, String spreadKey, Object text) {
        // Passes text unchanged as the single argument and builds no area structure, unlike
        // invokeSetDisplayContent.
        invokeMethod(view, SetDisplayCenterTextMethod.SETDISPALYCENTERTEXT.k(), spreadKey, text);
    }

    /**
     * 向状态区域输出内容
     *
     * @param view
     * @param spreadKey
     * @param content
     */
    public static void invokeSetDisplayContent(IClientViewProxy view, String spreadKey ,StatusBarModel content) {

    	// Builds five status-bar areas, each with a key, text, width, font colour and the
    	// flex-grow value. The widths are fixed percentages, and only the formula-status colour
    	// varies. content must be non-null, since its getters are called directly.
    	Map<String, Object> statusArea = getStatusBarArea("status", content.getStatus(),"8%","#000000","flex-grow");
    	
    	boolean cellFormulaLock = content.isCellFormulaLock();
    	// The formula-status text is coloured #ff0000 when isCellFormulaLock is true and #0000ff
    	// otherwise; this is the only style here that depends on the model.
    	Map<String,Object> cellFormulaStatusArea = getStatusBarArea("cellFormulaStatus", content.getCellFormulaStatus(),"8%",cellFormulaLock?"#ff0000":"#0000ff","flex-grow");
    	
    	Map<String, Object> cellMsgArea = getStatusBarArea("cellMsg", content.getCellNameStr(),"60%","#000000","flex-grow");
    	
    	
    	Map<String,Object> convertStatusArea = getStatusBarArea("convertStatus", content.getConvertStatus(),"15%","#000000","flex-grow");
    	
    	Map<String,Object> sourceStatusArea = getStatusBarArea("sourceStatus", content.getSource(),"12%","#000000","flex-grow");
    	
    	// The list order is the order the areas are sent in, and it differs from the build order
    	// above: status, convertStatus, cellFormulaStatus, cellMsg, sourceStatus. Reordering these
    	// add calls changes what the client receives.
    	List<Map<String, Object>> areaList = new ArrayList<>();
    	areaList.add(statusArea);
    	areaList.add(convertStatusArea);
    	areaList.add(cellFormulaStatusArea);
    	areaList.add(cellMsgArea);
    	areaList.add(sourceStatusArea);
    	
        invokeMethod(view, SetDisplayContentMethod.SETDISPALYCONTENT.k(), spreadKey, areaList);
    }
    
    /**
     * Produces one area map in insertion order: the field key, the text, and a nested style map of
     * width, font colour and grow value, all under key names taken from SetDisplayContentMethod
     * constants. For the status area that means key "status", the model's status text, and a style
     * of "8%", "#000000" and "flex-grow".
     */
    private static Map<String, Object> getStatusBarArea(String key, String text,String w,String fc,String gr){
    	Map<String, Object> area = new LinkedHashMap<>();
    	area.put(SetDisplayContentMethod.key.k(), key);
    	area.put(SetDisplayContentMethod.TEXT.k(), text);
    	Map<String, Object> areaStyle = new LinkedHashMap<>();
    	areaStyle.put(SetDisplayContentMethod.w.k(), w);
    	areaStyle.put(SetDisplayContentMethod.fc.k(), fc);
    	areaStyle.put(SetDisplayContentMethod.gr.k(), gr);
    	area.put(SetDisplayContentMethod.s.k(), areaStyle);
    	return area;
    }

    /**
     * 设置电子表格控件工具栏是否可用
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param ctrl 是否可用
     */
    public static void invokeControlToolbarItems(IClientViewProxy view, String spreadKey, boolean ctrl) {
        // Only the Print toolbar item is addressed, as a single map rather than a list; ctrl is
        // forwarded as a boolean under ISCTL.
        Map<String, Object> toolbarItems = MapInitHelper.ofMap(
                ControlToolbarItems.NAME.k(), ToolbarItemNamesEnum.Print,
                ControlToolbarItems.ISCTL.k(), ctrl);
        invokeMethod(view, ControlToolbarItems.ControlToolbarItems.k(), spreadKey, toolbarItems);
    }

    /**
     * 锁定或解锁整个电子表格控件工具栏
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param isLock 是否锁定
     */
    public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy view, String spreadKey,boolean isLock) {
        // Unlike the per-item lists, this map carries only ISLOCK and no item name, and it goes to
        // the same LOCKTOOLBARITEMS key.
        Map<String, Object> toolbarItems = MapInitHelper.ofMap(LockToolbarItemsMethod.ISLOCK.k(), isLock);
        invokeMethod(view, LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), spreadKey, toolbarItems);
    }

    /**
     * 关闭电子表格控件工具栏
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     */
	public static void invokeCloseToolBar(IClientViewProxy view, String spreadKey) {
        // An empty HashMap is passed as the single argument instead of null.
        invokeMethod(view, CloseToolBar.CLOSETOOLBAR.k(), spreadKey, new HashMap<>());
	}

    /**
     * 设置列宽自适应
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeAutoFitColumns(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, AutoFitColumns.AUTOFITCOLUMNS.k(), spreadKey, parameters);
    }

    /**
     * 设置行宽自适应
     *
     * @param view
     * @param spreadKey 电子表格控件ID
     * @param parameters 参数对象
     */
    public static void invokeAutoFitRows(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, AutoFitRows.AUTOFITROWS.k(), spreadKey, parameters);
    }

	public static void invokeSetWorkbookOptions(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetWorkbookOptions.SetWorkbookOptions.k(), spreadKey, parameters);
    }

	public static void invokeSetWorksheetOptions(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetWorkSheetOptions.SETWORKSHEETOPTIONS.k(), spreadKey, parameters);
    }

    public static void invokesetGroupColNode(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetGroupColNode.SETGROUPCOLNODE.k(), spreadKey, parameters);
    }

	public static void invokeSetRowOutlines(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetOutlines.SETROWOUTLINES.k(), spreadKey, parameters);
    }

    public static void invokeSetColOutlines(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetOutlines.SETCOLUMNOUTLINES.k(), spreadKey, parameters);
    }

	public static void invokeSetSpanMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetSpanMethod.SETSPAN.k(), spreadKey, parameters);
	}

	public static void invokeSetColumnsVisibleMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetColumnsVisible.SETCOLUMNSVISIBLE.k(), spreadKey, parameters);
	}
	
	public static void invokeSetRowsVisibleMethod(IClientViewProxy view, String spreadKey, Object parameters) {
		invokeMethod(view, SetRowsVisible.SETROWSVISIBLE.k(), spreadKey, parameters);
	}

	public static void addContextMenuItemsMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), spreadKey, parameters);
	}

	public static void setHyperLinkCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, setHyperLinkCellMethod.SETHYPERLINKCELL.k(), spreadKey, parameters);
	}

	public static void invokeRegistShortcutKey(IClientViewProxy view, String spreadKey,String commandName,String pressKey,boolean isPressedCtrl,boolean isPressedShift,boolean isPressedAlt) {
        // Builds the shortcut map from the command name, the key code from trans2Ascii, and the
        // three modifier flags. An unsupported key makes trans2Ascii throw KDBizException before
        // any client call is made.
        Map<String, Object> params =  MapInitHelper.ofMap(
                SetShortcutKey.COMMANDNAME.k(),commandName,
                SetShortcutKey.KEY.k(),trans2Ascii(pressKey),
                SetShortcutKey.CTRL.k(),isPressedCtrl,
                SetShortcutKey.SHIFT.k(),isPressedShift,
                SetShortcutKey.ALT.k(),isPressedAlt
         );
    	invokeMethod(view, SetShortcutKey.SETSHORTCUTKEY.k(), spreadKey, params);
	}

    /**
     * Converts a key label to an integer code. A one-character string yields that character's char
     * value, so "S" gives 83 and "s" gives 115. Longer strings must be F1 to F12, which map in
     * order to 112 through 123, so "F5" gives 116. Anything else, including the empty string,
     * falls to the default branch and throws KDBizException, and a null key throws
     * NullPointerException at toCharArray. The initial -1 is never returned, because each path
     * either assigns a value or throws.
     */
    private static int trans2Ascii(String key) {
        int ascii = -1;
        if (key.toCharArray().length == 1) {
            ascii = key.charAt(0);
        } else {
            switch (key) {
                case "F1":
                    ascii = 112;
                    break;
                case "F2":
                    ascii = 113;
                    break;
                case "F3":
                    ascii = 114;
                    break;
                case "F4":
                    ascii = 115;
                    break;
                case "F5":
                    ascii = 116;
                    break;
                case "F6":
                    ascii = 117;
                    break;
                case "F7":
                    ascii = 118;
                    break;
                case "F8":
                    ascii = 119;
                    break;
                case "F9":
                    ascii = 120;
                    break;
                case "F10":
                    ascii = 121;
                    break;
                case "F11":
                    ascii = 122;
                    break;
                case "F12":
                    ascii = 123;
                    break;
                default:
                    throw new KDBizException("not support regist key:" + key);
            }
        }
        return ascii;
    }

    public static void invokeAddSheets(IClientViewProxy view, String spreadKey, Object parameters) {
        // Wraps the caller's sheet data under a sheets key and sends it with the literal method
        // name addSheets.
        Map<String, Object> map = new HashMap<>(2);
        map.put("sheets", parameters);
        invokeMethod(view, "addSheets", spreadKey, map);
    }

    public static void invokeDeleteSheets(IClientViewProxy view, String spreadKey, Object parameters) {
        // The caller's value goes under index unchanged, so a single index and a collection are
        // both forwarded as given.
        Map<String, Object> map = new HashMap<>(2);
        map.put("index", parameters);
        invokeMethod(view, "deleteSheets", spreadKey, map);
    }

    /**
     * Uses the same UPDATAVALUE key as invokeUpdataValueMethod, but wraps the cells together with
     * an explicit si, so the caller chooses si without building the whole map.
     */
    public static void updateSheetValue(IClientViewProxy view, String spreadKey,int si, Object parameters) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("si", si);
        map.put("cells", parameters);
        invokeMethod(view, UpdataValueMethod.UPDATAVALUE.k(), spreadKey, map);

    }

    /**
     * Sends the literal appendRows name with a map of si and count, neither of which is checked.
     * Unlike invokeAppendRows, the method name is not taken from AppendMethod.
     */
    public static void appendRows(IClientViewProxy view, String spreadKey,int si, int count){
        Map<String, Integer> params = new HashMap<>(2);
        params.put("si", si);
        params.put("count", count);
        invokeMethod(view, "appendRows", spreadKey, params);
    }

    public static void invokecopyCellsToMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, CopyCellsToMethod.COPYCELLSTO.k(), spreadKey, parameters);
    }

    public static void invokeSetSheetDefaultsMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SetSheetDefaultsMethod.SETSHEETDEFAULTS.k(), spreadKey, parameters);
    }

    public static void invokeShowLockCell(IClientViewProxy view, String spreadKey, boolean isShowLock) {
        // Like the hide-zero helper, this fixes si at 0 and sends the flag under
        // ShowLockCell.SHOWLOCK.
        Map<String, Object> params = new HashMap<>(16);
        params.put(ShowLockCell.SHOWLOCK.k(),isShowLock);
        params.put(ShowLockCell.SI.k(),0);
        invokeMethod(view, ShowLockCell.SHOWLOCKCELL.k(), spreadKey, params);
    }

    public static void invokeHideRow(IClientViewProxy view, String spreadKey, Object parameters,boolean isHide) {
		// isHide chooses between two method keys rather than sending a flag: true calls
		// HideRow.HIDEROW and false calls UnHideRow.UNHIDEROW, with parameters passed unchanged to
		// either.
		invokeMethod(view, isHide ? HideRow.HIDEROW.k() : UnHideRow.UNHIDEROW.k(), spreadKey, parameters);
	}

    public static void invokeHideCol(IClientViewProxy view, String spreadKey, Object parameters, boolean isHide) {
        // Column counterpart of the row version: true selects HideCol.HIDECOL and false selects
        // UnHideCol.UNHIDECOL.
        invokeMethod(view, isHide ? HideCol.HIDECOL.k() : UnHideCol.UNHIDECOL.k(), spreadKey, parameters);
    }

}
