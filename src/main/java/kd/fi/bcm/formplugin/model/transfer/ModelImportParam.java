/*
 * Holds the parameters of a model import request. Jackson annotations map JSON keys onto fields,
 * and several keys (modelNumber, modelName, dataFileId) differ from the Java names. Getters and
 * setters only store and return values, with no checks.
 */
package kd.fi.bcm.formplugin.model.transfer;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Description:管理Service接口导入方法传参类
 */
public class ModelImportParam {
	@JsonProperty("requestSerializeID")
    private String requestSerializeID;

	@JsonProperty("modelNumber")
	private String targetModelNumber; // 导入用户选择的目标体系编码

	@JsonProperty("modelName")
	private String targetModelName; // 导入用户选择的目标体系名称

	@JsonProperty("sourceServiceVersion")
	private String sourceServiceVersion; // 用户选择的源模型Version

	/**
	 * A primitive boolean, so it stays false when the JSON omits the key.
	 */
	@JsonProperty("isForceMetaConsistent")
	private boolean isForceMetaConsistent; 	// 是否强制元数据一致（导入以后的元数据结构是否跟导入前一致）

	/**
	 * Filled from the JSON key dataFileId and read back through getDataURL.
	 */
	@JsonProperty("dataFileId")
	private String dataURL;

	/**
	 * Has no JsonProperty annotation; the constructor sets it to false and only setUnitTestFlag
	 * changes it.
	 */
	private boolean unitTestFlag;

	/**
	 * A boxed Long, so it stays null when the request omits dataSourceId.
	 */
	@JsonProperty("dataSourceId")
	private Long dataSourceId;

	/**
	 * Has no JsonProperty annotation, unlike most fields here.
	 */
	private String cypher;

	public ModelImportParam(){
		unitTestFlag = false;
	}
	
	public String getTargetModelNumber() {
		return targetModelNumber;
	}

	public void setTargetModelNumber(String targetModelNumber) {
		this.targetModelNumber = targetModelNumber;
	}

	public String getTargetModelName() {
		return targetModelName;
	}

	public void setTargetModelName(String targetModelName) {
		this.targetModelName = targetModelName;
	}

	public String getSourceServiceVersion() {
		return sourceServiceVersion;
	}

	public void setSourceServiceVersion(String sourceServiceVersion) {
		this.sourceServiceVersion = sourceServiceVersion;
	}
	
	public String getDataURL() {
		return dataURL;
	}

	public void setDataURL(String dataURL) {
		this.dataURL = dataURL;
	}

	public String getRequestSerializeID() {
		return requestSerializeID;
	}

	public void setRequestSerializeID(String requestSerializeID) {
		this.requestSerializeID = requestSerializeID;
	}

	public boolean getIsForceMetaConsistent() {
		return isForceMetaConsistent;
	}

	public void setIsForceMetaConsistent(boolean isForceMetaConsistent) {
		this.isForceMetaConsistent = isForceMetaConsistent;
	}

	public boolean getUnitTestFlag() {
		return unitTestFlag;
	}

	public void setUnitTestFlag(boolean unitTestFlag) {
		this.unitTestFlag = unitTestFlag;
	}

	public Long getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public void setCypher(String cypher) {
		this.cypher = cypher;
	}

	public String getCypher() {
		return cypher;
	}
}
