// Stand-in for the host platform: the per-user settings of a form (grid layouts and the like).
package kd.bos.form;

import kd.bos.entity.userconfig.UserConfig;

public interface IFormUserConfig {
    UserConfig loadUserConfig(String key);

    void saveUserConfig(String key, UserConfig config);
}
