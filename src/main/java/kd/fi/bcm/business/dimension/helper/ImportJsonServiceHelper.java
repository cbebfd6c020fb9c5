package kd.fi.bcm.business.dimension.helper;

public class ImportJsonServiceHelper {

    public static void addAllRootPermByUser(String arg0) {
        // TODO behaviour
    }

    public static String changeModelPerm(String arg0) {
        // TODO behaviour
        return null;
    }

    public static void createCube(String arg0) {
        // TODO behaviour
    }

    public static String getCubeName(String arg0) {
        // TODO behaviour
        return null;
    }

    public static void importSave(String arg0) {
        // TODO behaviour
    }

    public static String loadTextFileString(String arg0) {
        // The text (UTF-8) of an uploaded file, read through the temporary file cache by its url.
        try (java.io.InputStream in = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(arg0)) {
            if (in == null) {
                return null;
            }
            return org.apache.commons.io.IOUtils.toString(in, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new kd.bos.exception.KDBizException(e.getMessage());
        }
    }
}
