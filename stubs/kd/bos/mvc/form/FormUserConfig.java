// Stand-in for the host platform: the per-user settings of one page, kept in memory by key.
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.userconfig.UserConfig;
import kd.bos.form.IFormUserConfig;

public class FormUserConfig implements IFormUserConfig {
    private static final Map<String, UserConfig> CONFIGS = new HashMap<>();

    @Override
    public UserConfig loadUserConfig(String key) {
        synchronized (CONFIGS) {
            return CONFIGS.computeIfAbsent(key, k -> new UserConfig());
        }
    }

    @Override
    public void saveUserConfig(String key, UserConfig config) {
        synchronized (CONFIGS) {
            CONFIGS.put(key, config);
        }
    }
}
