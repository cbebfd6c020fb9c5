package kd.fi.bcm.business.mutexRequest;

import kd.bos.form.IFormView;

public class AppCacheMutexRequestService {

    public AppCacheMutexRequestService(IFormView arg0, String arg1) {
    }

    public void releaseMutexLock(String arg0, boolean arg1) {
        // TODO behaviour
    }

    public boolean requestMutex(String arg0) {
        // TODO behaviour
        return false;
    }
}
