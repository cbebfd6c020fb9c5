/*
 * Carries the state of one dimension-mapping member import. The model, mapping and scheme objects,
 * the import type and the total row count are fixed at construction. The other collections are
 * filled while the import runs: failed rows, objects waiting to be saved, rows that passed checks,
 * and caches of existing members. Several caches are split into "tar" and "src" sub-maps, so
 * target-side and source-side lookups stay apart. Getters return the live collections, so callers
 * fill them in place; only checkPassRows, waitSaveData and startSeq can be replaced.
 */
package kd.fi.bcm.formplugin.intergration.imports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.MemberImportFailEnum;

public class DimMapMemImportContext {

	/**
	 * Keys for the target and source halves of the two-level maps that the constructor creates.
	 */
	public static final String TAR = "tar";
	public static final String SRC = "src";
	
	private Long modelId;
	
	private DynamicObject DimMappingObj;
	
	private DynamicObject schemeObj;
	
	private String importType;
	
	/**
	 * Rows rejected during checking; each entry builds its own user message in
	 * ImportFialData.toString.
	 */
	private List<ImportFialData> failShowMsg;
	
	private int allDataCount;
	
	private List<DynamicObject> waitSaveData;
	
	/**
	 * Row indexes that passed the checks; because this is a set, a row added twice is held once.
	 */
	private Set<Integer> checkPassRows;
	
	/**
	* 成员信息数据集
	*/
	private Map<String, Map<String, Pair<Object,String>>> existMemberInfo;
	/**
	 * Split by side like existMemberInfo, but with one more level of string keys above the member
	 * entries.
	 */
	private Map<String, Map<String, Map<String, Pair<Object,String>>>> existGroupMemberInfo;
	/**
	 * A single cache that, unlike the maps around it, is not split into tar and src.
	 */
	private Map<String, Pair<Object, String>> existTempInfo;
	
	private Map<String, Map<String, Object>> dimNumIdMap;
	/**
	 * 开始行号
	 */
	private int startSeq = 1;
	
	
	public Map<String, Map<String, Object>> getDimNumIdMap() {
		return dimNumIdMap;
	}


	public Map<String, Pair<Object, String>> getExistTempInfo() {
		return existTempInfo;
	}


	public int getStartSeq() {
		return startSeq;
	}


	public void setStartSeq(int startSeq) {
		this.startSeq = startSeq;
	}


	/**
	 * @return the existGroupMemberInfo
	 */
	public Map<String, Map<String, Map<String, Pair<Object, String>>>> getExistGroupMemberInfo() {
		return existGroupMemberInfo;
	}


	/**
	 * @return the checkPassRows
	 */
	public Set<Integer> getCheckPassRows() {
		return checkPassRows;
	}


	/**
	 * @param checkPassRows the checkPassRows to set
	 */
	public void setCheckPassRows(Set<Integer> checkPassRows) {
		this.checkPassRows = checkPassRows;
	}


	/**
	 * @return the existMemberInfo
	 */
	public Map<String, Map<String, Pair<Object, String>>> getExistMemberInfo() {
		return existMemberInfo;
	}


	/**
	 * Every collection starts empty, except that the tar/src maps already hold both keys. So on a
	 * fresh context getExistMemberInfo().get(TAR) returns an empty map, not null.
	 */
	public DimMapMemImportContext(Long modelId, DynamicObject dimMappingObj, DynamicObject schemeObj, String importType, int allDataCount) {
		super();
		this.modelId = modelId;
		this.DimMappingObj = dimMappingObj;
		this.schemeObj = schemeObj;
		this.importType = importType;
		this.failShowMsg = new ArrayList<>(16);
		this.allDataCount = allDataCount;
		this.waitSaveData = new ArrayList<>(16);
		this.checkPassRows = new HashSet<>(16);
		// Double-brace initialisation makes an anonymous HashMap subclass that keeps a reference
		// to this context; it behaves as a normal HashMap for get and put.
		this.existMemberInfo = new HashMap<String, Map<String, Pair<Object,String>>>(2) {{
			put(TAR, new HashMap<String, Pair<Object,String>>(16));
			put(SRC, new HashMap<String, Pair<Object,String>>(16));
		}};
		this.existGroupMemberInfo = new HashMap<String, Map<String, Map<String, Pair<Object, String>>>>(2) {{
			put(TAR, new HashMap<String, Map<String, Pair<Object, String>>>(16));
			put(SRC, new HashMap<String, Map<String, Pair<Object, String>>>(16));
		}};
		this.existTempInfo = new HashMap<String, Pair<Object, String>>(16);
		this.dimNumIdMap = new HashMap<String, Map<String, Object>>(2) {{
			put(TAR, new HashMap<String, Object>(16));
			put(SRC, new HashMap<String, Object>(16));
		}};
	}

	public Long getModelId() {
		return modelId;
	}

	public List<DynamicObject> getWaitSaveData() {
		return waitSaveData;
	}

	public void setWaitSaveData(List<DynamicObject> waitSaveData) {
		this.waitSaveData = waitSaveData;
	}

	public DynamicObject getDimMappingObj() {
		return DimMappingObj;
	}

	public DynamicObject getSchemeObj() {
		return schemeObj;
	}

	public String getImportType() {
		return importType;
	}

	public List<ImportFialData> getFailShowMsg() {
		return failShowMsg;
	}

	public int getAllDataCount() {
		return allDataCount;
	}
	
	/**
	 * One failed row: its sheet name, its row index and a fail code that MemberImportFailEnum
	 * turns into a readable name.
	 */
	public static class ImportFialData {
		
		/** sheet名*/
		private String sheetName;
		/** 行号*/
		private int rowNum;
		/** 错误编码*/
		private String failCode;
		
		public ImportFialData(String sheetName, int rowNum, String failCode) {
			super();
			this.sheetName = sheetName;
			this.rowNum = rowNum;
			this.failCode = failCode;
		}

		/**
		 * @return the sheetName
		 */
		public String getSheetName() {
			return sheetName;
		}

		/**
		 * @param sheetName the sheetName to set
		 */
		public void setSheetName(String sheetName) {
			this.sheetName = sheetName;
		}

		/**
		 * @return the rowNum
		 */
		public int getRowNum() {
			return rowNum;
		}

		/**
		 * @param rowNum the rowNum to set
		 */
		public void setRowNum(int rowNum) {
			this.rowNum = rowNum;
		}

		/**
		 * @return the failCode
		 */
		public String getFailCode() {
			return failCode;
		}

		/**
		 * @param failCode the failCode to set
		 */
		public void setFailCode(String failCode) {
			this.failCode = failCode;
		}

		@Override
		public String toString() {
			// Adds one to rowNum for display, so rowNum 4 is shown as row 5. The trailing newline
			// lets several messages be joined into one block of text.
			return String.format(ResManager.loadKDString("模板第%1$s行: %2$s", "BcmImportStartPlugin_5", "fi-bcm-formplugin", new Object[]{}), rowNum + 1, MemberImportFailEnum.getName(failCode)) + "\n";
		}

	}
}
