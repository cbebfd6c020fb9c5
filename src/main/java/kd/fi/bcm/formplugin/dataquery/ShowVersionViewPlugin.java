/*
 * Shows build details of a deployed jar when the toolbar's query item is clicked. itemClick reads
 * the app id and jar name from the form, using cm and fi-bcm-formplugin as defaults, and calls
 * getJarInfo to find that jar on this node's class path and read its manifest. When the local
 * result is empty or shorter than 20 characters it asks the app's DebugMetadataService instead.
 * Because the manifest lines are joined with no separators, a newline is put back before each
 * known manifest key before the text goes into the version field.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.web.DispatchServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.beanutils.MethodUtils;

public class ShowVersionViewPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the toolbar toolbarap raises itemClick events for this form.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("query".equals(evt.getItemKey())) {
            String appId = getOrDefault("appid", "cm");
            String jarname = getOrDefault("jarname", "fi-bcm-formplugin");
            String jarInfo = getJarInfo(jarname);
            // A local result under 20 characters is handled like a missing one and replaced by the
            // remote call's result.
            if (StringUtils.isEmpty(jarInfo) || jarInfo.length() < 20) {
                jarInfo = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DebugMetadataService", "getJarInfo", new Object[]{jarname});
            }

            if (!StringUtils.isEmpty(jarInfo)) {
                // Known manifest keys; each marks the point where a manifest line began before the
                // lines were joined.
                List<String> commitId = Arrays.asList(new String[]{"Manifest-Version:", "BuildNum:", "ProjectName:", "CloudName:", "UserName:", "BuildTool:", "CommitId:", "Branch:", "Release:", "BuildImage:", "AppName:", "jarId:", "Builddate:", "BuildJDK:"});
                Iterator<String> fieldIterator = commitId.iterator();

                // Each key gets a newline before every occurrence, e.g. "Manifest-Version:
                // 1.0BuildNum: 7" becomes "\nManifest-Version: 1.0\nBuildNum: 7".
                while (fieldIterator.hasNext()) {
                    String s = fieldIterator.next();
                    jarInfo = this.formatVersion(jarInfo, s);
                }
            }

            // A null or empty result is shown as the literal text no message.
            this.getView().getModel().setValue("version", StringUtils.isEmpty(jarInfo) ? "no message" : jarInfo);
        }

    }

    private String getJarInfo(String jarname) {
        String findJarname = null;
        String ret = null;

        try {
            // The class path and path separator are read by reflection on System.getProperty, and
            // the class path is split into its entries.
            Object jars = MethodUtils.invokeStaticMethod(Class.forName("java.lang.".concat("System")), "getProperty", new Object[]{"java.class.path"}, new Class[]{String.class});
            Object separator = MethodUtils.invokeStaticMethod(Class.forName("java.lang.".concat("System")), "getProperty", new Object[]{"path.separator"}, new Class[]{String.class});
            String[] jarArray = jars.toString().split(separator.toString());
            int jarCount = jarArray.length;

            for (int i = 0; i < jarCount; ++i) {
                String jarFileName = jarArray[i];
                // The first entry whose text contains the jar name is used, and the loop stops
                // after it whether or not a manifest was found.
                if (jarFileName.contains(jarname)) {
                    findJarname = jarFileName;
                    if (jarname != null && findJarname != null) {
                        Class jarFileClass = Class.forName("java.util.jar.".concat("JarFile"));
                        Constructor constructor = jarFileClass.getConstructor(String.class);
                        Object o = constructor.newInstance(findJarname);

                        try {
                            Enumeration jarEntries = ((JarFile) o).entries();

                            while (jarEntries.hasMoreElements()) {
                                JarEntry entry = (JarEntry) jarEntries.nextElement();
                                // Only META-INF/MANIFEST.MF is read; its lines are concatenated,
                                // then the jar path is appended with each backslash replaced by
                                // **.
                                if (!entry.isDirectory() && "META-INF/MANIFEST.MF".equals(entry.getName())) {
                                    InputStream in = ((JarFile) o).getInputStream(entry);
                                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                                    String s = "";
                                    StringBuilder sb = new StringBuilder();

                                    while ((s = br.readLine()) != null) {
                                        sb.append(s);
                                    }

                                    sb.append("<br>").append("p:").append(findJarname.replaceAll("\\\\", "**")).append("<br>");
                                    ret = sb.toString();
                                    break;
                                }
                            }
                        } catch (Throwable t) {
                            // On failure the jar is closed first, and any error from closing is
                            // attached to the original as suppressed before it is rethrown.
                            if (o != null) {
                                try {
                                    ((JarFile) o).close();
                                } catch (Throwable closeEx) {
                                    t.addSuppressed(closeEx);
                                }
                            }

                            throw t;
                        }

                        // On the normal path the jar is closed after the manifest has been read.
                        if (o != null) {
                            ((JarFile) o).close();
                        }
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // Any Exception from lookup or reading is rethrown as KDBizException carrying only its
            // message.
            throw new KDBizException(ex.getMessage());
        }

        // Prefixes the current app name; null when no matching jar or no manifest was found.
        return ret == null ? null : Instance.getAppName() + ":" + ret;
    }

    private String formatVersion(String jarInfo, String field) {
        // Uses replace, so every occurrence of the key gets a newline, including one that appears
        // inside a value.
        return jarInfo.replace(field, "\n" + field);
    }

    public String getOrDefault(String name, String defaultValue) {
        // Any non-null field value wins, even an empty one; only null falls back to the default.
        Object o = this.getView().getModel().getValue(name);
        return Objects.nonNull(o) ? o.toString() : defaultValue;
    }
}
