// Stand-in for the host platform: the string cache of one page.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(java.util.List<String> keys);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    Map<String, String> getAll();

    void saveChanges();
}
