// Stand-in for the host platform: names of files kept by the file service.
package kd.bos.util;

public class FileNameUtils {
    /** A path that keeps the tenant's, account's and app's exported files apart: /tenant/account/app/id/file. */
    public static String getExportFileName(String tenantId, String accountId, String appId, String id, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + id + "/" + fileName;
    }
}
