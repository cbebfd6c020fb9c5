package kd.fi.bcm.formplugin.dimension.batchimp.event;

/**
 * 导入结束事件
 */
public class ImportFinishEvent {

	private long modelId;// 模型

	private long dimensionId;// 维度
	
	private String memberNumber;// 成员编码

	private ImportStatus status;

	/**
	 * Only SUCCESS updates followers; any other status logs a failure for them.
	 */
	public enum ImportStatus {

		SUCCESS, FAIL;
	}

	public ImportFinishEvent(ImportStatus status, long modelId, long dimensionId, String memberNumber) {
		super();
		this.status = status;
		this.modelId = modelId;
		this.dimensionId = dimensionId;
		this.memberNumber = memberNumber;
	}

	/**
	 * Leaves dimensionId at 0, and the subscribers shown here do not read it.
	 */
	public ImportFinishEvent(ImportStatus status, long modelId, String memberNumber) {
		super();
		this.status = status;
		this.modelId = modelId;
		this.memberNumber = memberNumber;
	}

	/**
	 * Getter method for property&lt;modelId&gt;.
	 * 
	 * @return property: modelId
	 */
	public long getModelId() {
		return modelId;
	}

	/**
	 * Setter method for property&lt;modelId&gt;.
	 * 
	 * @param modelId
	 *            value to be assigned to property modelId
	 */
	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	/**
	 * Getter method for property&lt;dimensionId&gt;.
	 * 
	 * @return property: dimensionId
	 */
	public long getDimensionId() {
		return dimensionId;
	}

	/**
	 * Setter method for property&lt;dimensionId&gt;.
	 * 
	 * @param dimensionId
	 *            value to be assigned to property dimensionId
	 */
	public void setDimensionId(long dimensionId) {
		this.dimensionId = dimensionId;
	}

	/**
	 * Getter method for property&lt;memberNumber&gt;.
	 * 
	 * @return property: memberNumber
	 */
	public String getMemberNumber() {
		return memberNumber;
	}

	/**
	 * Setter method for property&lt;memberNumber&gt;.
	 * 
	 * @param memberNumber
	 *            value to be assigned to property memberNumber
	 */
	public void setMemberNumber(String memberNumber) {
		this.memberNumber = memberNumber;
	}

	/**
	 * Getter method for property&lt;status&gt;.
	 * 
	 * @return property: status
	 */
	public ImportStatus getStatus() {
		return status;
	}

	/**
	 * Setter method for property&lt;status&gt;.
	 * 
	 * @param status
	 *            value to be assigned to property status
	 */
	public void setStatus(ImportStatus status) {
		this.status = status;
	}
}
