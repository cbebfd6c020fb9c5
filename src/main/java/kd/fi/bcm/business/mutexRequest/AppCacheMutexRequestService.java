package kd.fi.bcm.business.mutexRequest;

import kd.bos.form.IFormView;

public class AppCacheMutexRequestService {

    // The page asking for locks, and the app-cache key of the lock map (mutex key -> owning page id).
    private final IFormView view;
    private final String cacheKey;

    public AppCacheMutexRequestService(IFormView view, String mutexCacheKey) {
        this.view = view;
        this.cacheKey = mutexCacheKey;
    }

    private String owner() {
        return view == null ? "" : view.getPageId();
    }

    @SuppressWarnings("unchecked")
    private java.util.Map<String, String> locks() {
        java.util.Map<String, String> map = kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.get(cacheKey, java.util.Map.class);
        return map == null ? new java.util.HashMap<>(8) : new java.util.HashMap<>(map);
    }

    public void releaseMutexLock(String localMutexKey, boolean ownOnly) {
        // Frees the lock of the key: with ownOnly only when this page holds it, else whoever holds it.
        if (localMutexKey == null || cacheKey == null) {
            return;
        }
        synchronized (AppCacheMutexRequestService.class) {
            java.util.Map<String, String> locks = locks();
            String holder = locks.get(localMutexKey);
            if (holder != null && (!ownOnly || holder.equals(owner()))) {
                locks.remove(localMutexKey);
                kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put(cacheKey, locks);
            }
        }
    }

    public boolean requestMutex(String adjustId) {
        // Takes the lock of the key for this page; false when another page holds it.
        if (adjustId == null || cacheKey == null) {
            return false;
        }
        synchronized (AppCacheMutexRequestService.class) {
            java.util.Map<String, String> locks = locks();
            String holder = locks.get(adjustId);
            if (holder != null && !holder.equals(owner())) {
                return false;
            }
            locks.put(adjustId, owner());
            kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put(cacheKey, locks);
            return true;
        }
    }
}
