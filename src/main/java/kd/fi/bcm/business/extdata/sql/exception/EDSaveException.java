package kd.fi.bcm.business.extdata.sql.exception;

import kd.bos.exception.ErrorCode;

public class EDSaveException {
    public EDSaveException(Exception e, ErrorCode errorCode, Object[] objects) {
        // PENDING ctor formplugin/report/util/ExtDataMergeUtil.java:101
    }

}
