/*
 * Holds the outcome of importing one row: the saved member id, an error message, the row index
 * and, on success, the imported member tree object. The static factories build either an error
 * entry with id 0 or a success entry that carries the member tree object.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.fel.common.StringUtils;

import org.junit.Assert;

/**
 * used to save the batch import result data.
 */
public class ImportResultEntry{

	private long pkId = 0L;
	private String errMsg = null;
	private Optional<DynamicObject> importedMemTreeDy = Optional.empty();
	private int index;
	public ImportResultEntry(long pkId, String errMsg, int index) {
		this.pkId = pkId;
		this.errMsg = errMsg;
		this.index=index;
	}

	public boolean isErr() {
		// An entry counts as an error only when no id is set and the message is non-empty, so an
		// entry with a null or empty message is never an error.
		return pkId == 0L && StringUtils.isNotEmpty(errMsg);
	}

	public static ImportResultEntry error(String errMsg, int index) {
		return new ImportResultEntry(0L, errMsg, index);
	}

	public static ImportResultEntry error(Exception e, int index) {
		// The message keeps at most two stack frames in the short file:line form.
		return new ImportResultEntry(0L, ImportHelper.buildExceptionMsg(e, 2, true), index);
	}

	public static ImportResultEntry success(long pkId, DynamicObject memberTreeDy, int index) {
		// JUnit's assertNotNull throws AssertionError for a null member tree object, so a success
		// entry always carries one.
		Assert.assertNotNull(memberTreeDy);
		ImportResultEntry entry = new ImportResultEntry(pkId, null, index);
		entry.setImportedMemTreeDy(Optional.of(memberTreeDy));
		return entry;
	}


	public long getPkId() {
		return pkId;
	}

	public void setPkId(long pkId) {
		this.pkId = pkId;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public Optional<DynamicObject> getImportedMemTreeDy() {
		return importedMemTreeDy;
	}

	public void setImportedMemTreeDy(Optional<DynamicObject> importedMemTreeDy) {
		this.importedMemTreeDy = importedMemTreeDy;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}


}
