/*
 * Applies business-status locking, coloring and value masking to the data area of a spreadsheet
 * multidimensional query view. statusControl first locks or unlocks and paints the whole data
 * region according to the model's CM008 parameter. It then builds one status query over every
 * complete row-by-column member combination, sends it to BizStatusServer, and locks and recolors
 * the cells the results name, masking values with the no-permission code. Cells are matched to
 * results through a "dim,member;" key built from row dimensions then column dimensions, and
 * setKeyPacker gives the query the same packing. All spread commands queue on a batched
 * SpreadEasyInvoker and are sent in one startToInvoke call.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.CellColorRange;
import kd.fi.bcm.common.util.CellColorRangeUtils;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;

/**
 * 多维分析、追溯相关单元格样式设置
 */
public class MDQueryAnalysisStyleHandle {

	/**
	 * Delimiters for getCombineKey: dims [A,B] with members [a1,b1] give the key "A,a1;B,b1;".
	 */
	public static final String DIMDELIMITER = ";";
	public static final String MEMDELIMITER = ",";

	/**
	 * Full status set, queried when CM008 allows saving data.
	 */
	protected static final List<Integer> types = new ArrayList<>(16);
	/**
	 * Queried when saving is off and the user lacks root permission; it includes NoPermControl,
	 * which drives the masking in lockCell.
	 */
	protected static final List<Integer> typeNoPerm = new ArrayList<>(16);
	/**
	 * Queried when saving is off and the user has root permission on the model.
	 */
	protected static final List<Integer> orgValid = new ArrayList<>(16);
	static {
		orgValid.add(StatusCodeEnum.ValidEntityControl.getCode());
		typeNoPerm.add(StatusCodeEnum.ValidEntityControl.getCode());
		typeNoPerm.add(StatusCodeEnum.NoPermControl.getCode());

		types.add(StatusCodeEnum.RootEntity.getCode());
		types.add(StatusCodeEnum.ValidEntityControl.getCode());
		types.add(StatusCodeEnum.ValidCrossControl.getCode());
		types.add(StatusCodeEnum.NoPermControl.getCode());
		types.add(StatusCodeEnum.MemberSelfControl.getCode());
		types.add(StatusCodeEnum.ValidCalAccControl.getCode());
		types.add(StatusCodeEnum.InnerLogicGenerate.getCode());
		types.add(StatusCodeEnum.PCControl.getCode());
		types.add(StatusCodeEnum.BLFYControl.getCode());
		types.add(StatusCodeEnum.InitPeriodControl.getCode());
		types.add(StatusCodeEnum.PeriodManageControl.getCode());
		types.add(StatusCodeEnum.InputMemberControl.getCode());
		types.add(StatusCodeEnum.DataFlowControl.getCode());
		types.add(StatusCodeEnum.PermissionControl.getCode());
	}
	
	/**
	 * Set only by the first constructor when a view is given; statusControl and unitDataControl
	 * send commands through it and spreadKey, so they need that constructor.
	 */
	private IClientViewProxy iClientViewProxy;
	private IFormView view;
	private String  spreadKey;
	
	/**
	 * Drives the CM008 lookup, the model number, currency translation and the root-permission
	 * check.
	 */
	private long modelId;
	
	//行列定义
	private Sheet sheet;
	
	//页面维度定义
	private Map<String, Pair<Long, String>> pageDims;
	
	public MDQueryAnalysisStyleHandle(IFormView view, String spreadKey, long modelId, Sheet sheet, Map<String, Pair<Long, String>> pageDims) {
		this.modelId = modelId;
		this.view = view;
		this.sheet = sheet;
		this.spreadKey = spreadKey;
		if (view != null) {
			iClientViewProxy =  view.getService(IClientViewProxy.class);
		}
		this.pageDims = pageDims;
	}
	
	/**
	 * Leaves view, proxy and spreadKey null, so it suits the query and getLockMsg paths but not
	 * the methods that push styles to the client.
	 */
	public MDQueryAnalysisStyleHandle(long modelId, Sheet sheet, Map<String, Pair<Long, String>> pageDims) {
		this.modelId = modelId;
		this.sheet = sheet;
		this.pageDims = pageDims;
	}
	
	/**
	 * Leaves all state unset; only getCombineKey, setKeyPacker and
	 * queryStatus(QueryStatusCommandInfo) use no instance state.
	 */
	public MDQueryAnalysisStyleHandle() {
	}

	/**
	 * Header object lists include the header cells, so the data area starts at row colDimSize and
	 * column rowDimSize.
	 */
	public void statusControl() {
		Header rowHeader = sheet.getRowHeader();
		Header colHeader = sheet.getColHeader();
		boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
		// With no dimensions on either axis nothing is styled, locked or queried.
		if (rowHeader.getDimNums().isEmpty() || colHeader.getDimNums().isEmpty()){
		    return;
		}
		int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(iClientViewProxy, spreadKey);
		// Batch mode holds every lock, unlock and style command until startToInvoke.
		invoker.setBatch(true);
		if (canSaveData){
			//解锁
		    invoker.unlockCell(colDimSize, rowDimSize, rc, cc);
		    setColorForMDDomain(sheet, invoker, MultiDimQAStyleService.DEFAULT_BACKCOLOR);
		} else {
			//锁定
		    invoker.lockCell(colDimSize, rowDimSize, rc, cc);
		    setColorForMDDomain(sheet, invoker, "#C5D9F1");
		}
		
		// Runs after the blanket lock or unlock so per-status locks and colors override it for the
		// cells the query returns.
		try {
			lockCell(invoker, sheet, queryStatus(null, canSaveData), false);
		} catch (Exception e) {
			// On failure only a tip is shown; the queued blanket lock and color are still sent
			// below.
			view.showTipNotification(String.format(ResManager.loadKDString("流程状态控出错%s", "MDQueryAnalysisStyleHandle_1", "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 10)));
		}
		
		invoker.startToInvoke();
		
	}
	
    /**
     * A null pair queries every complete cell of the grid; a pair of (row, column) header indexes
     * queries that one cell.
     */
    public Map<String, StatusResult> queryStatus(Pair<Integer, Integer> pair, boolean canSaveData) {

        return queryStatus(initQueryStatusCommandInfo(pair, canSaveData));
    }
	
    public Map<String, StatusResult> queryStatus(QueryStatusCommandInfo info) {
        Map<String, StatusResult> results = new HashMap<>(16);
        
        // With no cross dimensions the server is not called and an empty map is returned.
        if (info.hasCrossDims()){
            BizStatusContext ct = new BizStatusContext(info);
            results = BizStatusServer.queryStatus(ct);
        } 
		
		
	    return results;
	}
	
	/**
	 * When isVissible is true, only values are masked: nothing is locked and no colors are
	 * gathered, so colorLockMergeCell gets an empty map.
	 */
	private void lockCell(SpreadEasyInvoker invoker, Sheet sheet, Map<String, StatusResult> re, boolean isVissible) {
		Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
		
		List<String> rowDims = rowHeader.getDimNums();
		List<String> colDims = colHeader.getDimNums();
		List<String> rowColDims = new ArrayList<>(16);
		rowColDims.addAll(rowDims);
		rowColDims.addAll(colDims);
		


        int rowDimSize = rowDims.size();
        int colDimSize = colDims.size();
        int rc = rowHeader.getObjects().size();
        int cc = colHeader.getObjects().size();
        
       
		
		//第一次锁定通过合并颜色再来集中锁定
		Map<String, List<String>>  colorLockMap = new HashMap<>(16);
		// Control one col once
		List<Integer> notMoreCols = new ArrayList<>(16);
		// Row i runs over data rows (from colDimSize) and column j over data columns (from
		// rowDimSize), the same offsets used when the query was built.
		for (int i = colDimSize ; i < rc; i ++){
		    HeadObject rObj = rowHeader.get(i, false);
		    //行Header的维度变小，就锁直接定了
		    if (MDQADataQueryHelper.isNotCompleteDimMem(rObj, rowDims)) {
		        if (!isVissible) invoker.lockCell(i, 0, 1, cc);
		        continue;
		    }
			
			// Row members are taken once per row and reused for every column.
			List<String> list = rObj.getCombineList(rowDims);
			for (int j = rowDimSize ; j < cc; j ++){
			    HeadObject cObj = colHeader.get(j, false);
			    //列header维度变小，锁定一次就不需要锁定
                if (!notMoreCols.contains(j) && MDQADataQueryHelper.isNotCompleteDimMem(cObj, colDims)) {
                    if (!isVissible) invoker.lockCell(0, j, rc, 1);
                    continue;
                }
                
                notMoreCols.add(j);
				
				List<String> mems = new ArrayList<>(16);
				mems.addAll(list);
				mems.addAll(cObj.getCombineList(colDims));
				// Must be built in row-then-column dimension order to equal the keys produced by
				// setKeyPacker for the results.
				String colDimMem = getCombineKey(rowColDims, mems);
				
				// A cell with no result keeps the blanket lock state set by statusControl.
				if (re.containsKey(colDimMem)) {
					// Masking happens even in display-only mode, so no-permission values are
					// hidden in both passes.
					if (StatusCodeEnum.NoPermControl.getCode() == re.get(colDimMem).getStatusCode()) {
						invoker.updataValue(i, j, "******");
					} 
					// Cells are grouped by their status color so they can be merged into
					// rectangles.
					if (!isVissible) CellColorRangeUtils.addColorLockCell(colorLockMap, re.get(colDimMem).getColor(), i, j);
				} 
			}
		}
		
		//锁定单元格设置合并或者单个渲染
		colorLockMergeCell(invoker, colorLockMap);
	}
	
	/**
	 * 锁定单元格设置合并或者单个渲染
	 * @param invoker
	 * @param colorLockMap
	 */
	private void colorLockMergeCell(SpreadEasyInvoker invoker, Map<String, List<String>> colorLockMap) {
		// Each map key is a color; mergeCell turns its cell list into ranges, and each range is
		// painted and locked with one command each instead of per cell.
		if (MapUtils.isNotEmpty(colorLockMap)) {
			List<String> sameColorCellList = null;
			for (Entry<String, List<String>> color : colorLockMap.entrySet()) {
				sameColorCellList = color.getValue();
				if (CollectionUtils.isNotEmpty(sameColorCellList)) {
					List<CellColorRange> colorCellLockList = CellColorRangeUtils.mergeCell(sameColorCellList);
					
					Map<String, Object> styleMap = new HashMap<>(16);
					styleMap.put(SetCellStyleMethod.BACKCOLOR.k(), color.getKey());
					for (CellColorRange cellRange : colorCellLockList) {
						invoker.setStyle(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc(), styleMap);
						//方便些，单独锁定
						invoker.lockCell(cellRange.getR(), cellRange.getC(), cellRange.getRc(), cellRange.getCc());
					}
				}
			}
		}
	}
	

	/**
	 * 按域设置颜色
	 * @param sheet
	 * @param invoker
	 */
	private void setColorForMDDomain(Sheet sheet, SpreadEasyInvoker invoker, String color) {
		// rc and cc here are data-area counts, not header totals: with 2 row dims, 1 column dim,
		// 10 row objects and 6 column objects, the style covers 9 rows by 4 columns from row 1,
		// column 2.
		Map<String, Object> styleMap = new HashMap<>(16);
		styleMap.put(SetCellStyleMethod.BACKCOLOR.k(), color);
		Header rowHeader = sheet.getRowHeader();
		Header colHeader = sheet.getColHeader();
		int rowDimSize = rowHeader.getDimNums().size();
        int colDimSize = colHeader.getDimNums().size();
        int rc = rowHeader.getObjects().size() - colDimSize;
        int cc = colHeader.getObjects().size() - rowDimSize;
		invoker.setStyle(colDimSize, rowDimSize, rc, cc, styleMap);
	}

	/**
	 * Page dimensions become fixed dimensions, row and column dimensions become cross dimensions,
	 * and the member combinations to check are added as cross members.
	 */
	private QueryStatusCommandInfo initQueryStatusCommandInfo(Pair<Integer, Integer> pair, boolean canSaveData) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		QueryStatusCommandInfo comm = new QueryStatusCommandInfo(modelNum);
		//可输入，可跟踪数据
		setBizStatusQueryTypes(comm, canSaveData);
		
		
		String cyNum = "";
		String bpNum = "";
		Long orgId = null;
		//添加非维度行列的其他维度
		for (Entry<String, Pair<Long, String>> entry : this.pageDims.entrySet()) {
			String k = entry.getKey();
			Pair<Long, String> v = entry.getValue();
			if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
				orgId = v.p1;
			} else if (DimTypesEnum.PROCESS.getNumber().equals(k)) {
				bpNum = v.p2;
			} else if (DimTypesEnum.CURRENCY.getNumber().equals(k)) {
				cyNum = v.p2;
			}

			String memNum = v.p2;
			
			// The entity is sent as its parent-son number when found in the model; otherwise its
			// plain member number is kept.
			if (DimTypesEnum.ENTITY.getNumber().equals(k)) {
				IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(modelNum, v.p1);
                if (treeNode != IDNumberTreeNode.NotFoundTreeNode) {

                    memNum = treeNode.getParent_SonNumber();
                }
			}

		
			comm.addFixDimension(k, memNum);
		}
	
		// A DC or EC currency is resolved to an actual currency from the entity and process, and
		// that currency is then added to the fixed dimensions.
		if (("DC".equals(cyNum) || "EC".equals(cyNum)) && orgId != null && StringUtils.isNotEmpty(bpNum)) {
			// 获取币别，区分组织本币和企业本币
			Pair<String, String> cpair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId.longValue(), bpNum, cyNum, 0l, 0l);
			if (cpair.p2 != null) {
				comm.addFixDimension(DimTypesEnum.CURRENCY.getNumber(), cpair.p2);
			}
		}
		
		Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();
        List<String> rowDims = rowHeader.getDimNums();
        List<String> colDims = colHeader.getDimNums();
        List<String> rowColDims = new ArrayList<>(rowDims);
        rowColDims.addAll(colDims);
        // Row dimensions come before column dimensions; lockCell and setKeyPacker rely on this
        // same order.
        comm.setCrossDimensions(rowColDims);
        //定义具体行列的要加
		if (pair != null) {
		    HeadObject r = rowHeader.get(pair.p1, false);
	        HeadObject c = colHeader.get(pair.p2, false);
	        
	        // If either header is incomplete no cross member is added for the cell.
	        if (!MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims)
	                && !MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
				List<String> list = r.getCombineList(rowDims);
				list.addAll(c.getCombineList(colDims));
				comm.addCrossMembers(list);
	        }
		} else {
		    Header rh = rowHeader;
		    rh.iteratorObjects(r -> {
		        if (MDQADataQueryHelper.isNotCompleteDimMem(r, rowDims)) {
                    return;
                }
		        final List<String> list = r.getCombineList(rowDims);
		        // Every complete row is paired with every complete column, so the query grows as
		        // rows times columns.
		        colHeader.iteratorObjects(c -> {
		            if (MDQADataQueryHelper.isNotCompleteDimMem(c, colDims)) {
	                    return;
	                }
		            List<String> mems = new ArrayList<>(16);
                    mems.addAll(list);
                    mems.addAll(c.getCombineList(colDims));
                    comm.addCrossMembers(mems);
		        });
		    });
		}
		
		setKeyPacker(comm, rowColDims);

		return comm;
	}

	public void setBizStatusQueryTypes(QueryStatusCommandInfo comm, boolean canSaveData) {
		// Once saving is allowed, the full type list is used whatever the user's permission.
		if (canSaveData) {
			//可输入，可跟踪数据
			comm.setBizStatusQueryTypes(types);
		} else {
			// Users with root permission query orgValid only; all other users query typeNoPerm.
			if (MemberPermHelper.ifUserHasRootPermByModel(RequestContext.get().getCurrUserId(),
					String.valueOf(modelId))) {
				comm.setBizStatusQueryTypes(orgValid);
			} else {
				comm.setBizStatusQueryTypes(typeNoPerm);
			}
		}
	}

	public void setKeyPacker(QueryStatusCommandInfo comm, List<String> rowColDims) {
		// Rebuilds each result key by reading the member of every cross dimension in rowColDims
		// order, matching the keys lockCell builds from the headers.
		comm.setKeyPacker(membs -> {
			List<String> members = new ArrayList<>(16);
			rowColDims.forEach(dim -> {
				members.add(membs.get(dim));
			});
			
			return getCombineKey(rowColDims, members);
		});
	}

	public String getCombineKey(List<String> dims, List<String> members) {
		
		StringBuilder sb = new StringBuilder();
		// If the lists differ in length an empty string is returned, which matches no status
		// result.
		if (dims.size() == members.size()) {
    		for (int i=0 ; i < dims.size() ; i ++){
    			sb.append(dims.get(i)).append(MEMDELIMITER).append(members.get(i)).append(DIMDELIMITER);
    		}
		}
		
		return sb.toString();
	}
	
	public String getLockMsg(int r, int c) {
		// When CM008 is off every cell gets the default message without a status query.
		boolean canSaveData = ConfigServiceHelper.getBoolParam(modelId, "CM008");
		String lockMsg = ResManager.loadKDString("单元格已被锁定，请检查多维保存数据参数是否开启。", "MDQueryAnalysisStyleHandle_2", "fi-bcm-formplugin", new Object[0]);
		if (canSaveData) {
			Header rowHeader = sheet.getRowHeader();
            Header colHeader = sheet.getColHeader();
            if (MDQADataQueryHelper.isNotCompleteDimMem(rowHeader.get(r, false), rowHeader.getDimNums())) {
                return ResManager.loadKDString("维度组合不全锁定。", "MDQueryAnalysisStyleHandle_0", "fi-bcm-formplugin", new Object[0]);
            }
            
            if (MDQADataQueryHelper.isNotCompleteDimMem(colHeader.get(c, false), colHeader.getDimNums())) {
                return ResManager.loadKDString("维度组合不全锁定。", "MDQueryAnalysisStyleHandle_0", "fi-bcm-formplugin", new Object[0]);
            }

			
			// Queries only this cell, with the full status type list.
			QueryStatusCommandInfo comm = initQueryStatusCommandInfo(Pair.onePair(r, c), true);
			BizStatusContext ct = new BizStatusContext(comm);
			try {
				Map<String, StatusResult> re = BizStatusServer.queryStatus(ct);
				if (!re.isEmpty()) {
					// Only the first status the map yields is used for the message.
					int code = re.values().iterator().next().getStatusCode();
					String msg = BizStatusServer.getLockMsg(ct, code);
					if (StringUtils.isNotEmpty(msg)) {
						// An empty server message keeps the default text.
						lockMsg = msg;
					}
				} 
			} catch (Exception e) {
				// 查询失败时使用默认提示
			}
		} 
		return lockMsg;
	}


   public void unitDataControl() {
        // Unlike statusControl, nothing is unlocked or painted here first.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(iClientViewProxy, spreadKey);
        invoker.setBatch(true);
        
        // The display-only pass queries with canSaveData false, so only the orgValid or typeNoPerm
        // statuses apply, and it masks values without locking or coloring cells.
        lockCell(invoker, sheet, queryStatus(null, false), true);
        
        invoker.startToInvoke();
    }
}
