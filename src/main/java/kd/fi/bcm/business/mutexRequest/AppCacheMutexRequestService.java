package kd.fi.bcm.business.mutexRequest;

import kd.bos.form.IFormView;

public class AppCacheMutexRequestService {

    // The page asking for locks, and the app-cache key of the lock map (mutex key -> owning page id).
    private final IFormView view;
    private final String cacheKey;

    public AppCacheMutexRequestService(IFormView arg0, String arg1) {
        this.view = arg0;
        this.cacheKey = arg1;
    }

    private String owner() {
        return view == null ? "" : view.getPageId();
    }

    @SuppressWarnings("unchecked")
    private java.util.Map<String, String> locks() {
        java.util.Map<String, String> map = kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get(cacheKey, java.util.Map.class);
        return map == null ? new java.util.HashMap<>(8) : new java.util.HashMap<>(map);
    }

    public void releaseMutexLock(String arg0, boolean arg1) {
        // Frees the lock of the key: with arg1 only when this page holds it, else whoever holds it.
        if (arg0 == null || cacheKey == null) {
            return;
        }
        synchronized (AppCacheMutexRequestService.class) {
            java.util.Map<String, String> locks = locks();
            String holder = locks.get(arg0);
            if (holder != null && (!arg1 || holder.equals(owner()))) {
                locks.remove(arg0);
                kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put(cacheKey, locks);
            }
        }
    }

    public boolean requestMutex(String arg0) {
        // Takes the lock of the key for this page; false when another page holds it.
        if (arg0 == null || cacheKey == null) {
            return false;
        }
        synchronized (AppCacheMutexRequestService.class) {
            java.util.Map<String, String> locks = locks();
            String holder = locks.get(arg0);
            if (holder != null && !holder.equals(owner())) {
                return false;
            }
            locks.put(arg0, owner());
            kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put(cacheKey, locks);
            return true;
        }
    }
}
