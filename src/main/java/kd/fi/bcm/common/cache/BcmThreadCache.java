package kd.fi.bcm.common.cache;

import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * Values kept for the current request thread (through the host's thread cache), above all
 * dimension members looked up many times while one form event runs.
 */
public class BcmThreadCache {

    private BcmThreadCache() {
    }

    /** The value under the key parts; computed by the loader once per thread. */
    public static <T> T get(String type, String key1, Object key2, Supplier<T> loader) {
        return ThreadCache.get("BcmThreadCache|" + type + "|" + key1 + "|" + key2, loader::get);
    }

    /** The member of the dimension with the id ({@link IDNumberTreeNode#NotFoundTreeNode} when none). */
    public static IDNumberTreeNode findNodeById(String modelNumber, String dimNumber, Long id) {
        return get("nodeById", modelNumber + "|" + dimNumber, String.valueOf(id), () -> {
            String entity = MemberReader.getEntityNumberByDim(modelNumber, dimNumber);
            return entity == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findMemberById(modelNumber, entity, id);
        });
    }

    public static IDNumberTreeNode findNodeById(Object modelNumber, String dimNumber, Long id) {
        return findNodeById(modelNumber == null ? null : modelNumber.toString(), dimNumber, id);
    }

    /** The member of the dimension with the number ({@link IDNumberTreeNode#NotFoundTreeNode} when none). */
    public static IDNumberTreeNode findMemberByNum(String modelNumber, String dimNumber, String number) {
        return get("nodeByNum", modelNumber + "|" + dimNumber, number,
            () -> MemberReader.findMemberByNumber(modelNumber, dimNumber, number));
    }
}
