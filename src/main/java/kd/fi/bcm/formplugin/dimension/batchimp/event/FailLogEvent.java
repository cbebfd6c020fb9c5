/*
 * Carries one failure message, together with the import row it belongs to, from a subscriber to
 * FailLogSubscriber through the event bus.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.event;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 失败日志
 *
 */
public class FailLogEvent {

	private ImportBillData billData;
	
	private String failMsg;

	public FailLogEvent(ImportBillData billData, String failMsg) {
		super();
		this.billData = billData;
		this.failMsg = failMsg;
	}

	public ImportBillData getBillData() {
		return billData;
	}

	public String getFailMsg() {
		return failMsg;
	}
}
