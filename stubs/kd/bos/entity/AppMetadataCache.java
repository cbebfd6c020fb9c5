// Stand-in for the host platform: applications and their menus, from entity/apps.properties
// ("<app>.id", "<app>.name", "<app>.home", "<app>.menu.<menuid>=<form id>,<name>").
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class AppMetadataCache {
    private static Properties apps;

    private AppMetadataCache() {
    }

    private static synchronized Properties apps() {
        if (apps == null) {
            apps = new Properties();
            try (InputStream in = AppMetadataCache.class.getResourceAsStream("/entity/apps.properties")) {
                if (in != null) {
                    apps.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read entity/apps.properties", e);
            }
        }
        return apps;
    }

    /** The app number for an app number or id. */
    private static String appNumber(String appNumberOrId) {
        if (appNumberOrId == null) {
            return null;
        }
        for (String key : apps().stringPropertyNames()) {
            if (key.endsWith(".id") && appNumberOrId.equals(apps().getProperty(key))) {
                return key.substring(0, key.length() - 3);
            }
        }
        return appNumberOrId;
    }

    /** The app, or null if no app of that number or id is known. */
    public static AppInfo getAppInfo(String appNumberOrId) {
        String num = appNumber(appNumberOrId);
        if (num == null || apps().getProperty(num + ".id") == null) {
            return null;
        }
        Properties p = apps();
        return new AppInfo(p.getProperty(num + ".id"), num, p.getProperty(num + ".name", num), p.getProperty(num + ".home"));
    }

    /** The numbers of the known applications. */
    public static List<String> getAppNumbers() {
        List<String> numbers = new ArrayList<>();
        for (String key : apps().stringPropertyNames()) {
            if (key.endsWith(".id")) {
                numbers.add(key.substring(0, key.length() - 3));
            }
        }
        java.util.Collections.sort(numbers);
        return numbers;
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appNumberOrId) {
        List<AppMenuInfo> menus = new ArrayList<>();
        String num = appNumber(appNumberOrId);
        String prefix = num + ".menu.";
        for (String key : apps().stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                String[] v = apps().getProperty(key).split(",", 2);
                menus.add(new AppMenuInfo(key.substring(prefix.length()), v.length > 1 ? v[1] : v[0], v[0]));
            }
        }
        return menus;
    }

    public static AppMenuInfo getAppMenuInfo(String appNumberOrId, String menuId) {
        for (AppMenuInfo m : getAppMenusInfoByAppId(appNumberOrId)) {
            if (m.getId().equals(menuId)) {
                return m;
            }
        }
        return null;
    }
}
