// Stand-in for the host platform: the registry files on the class path, one shared file and one file a part.
package kd.bos.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The form registry, the entity metadata, the operation registry and the database schema are each kept as
 * one shared file (e.g. forms.properties) and one file a part of the application under a folder of the
 * same name (e.g. forms/dimension.properties), so that parts are registered side by side.
 */
public final class PartResources {
    public static final String[] PARTS = {"host-start", "model-config", "dimension", "perm-task", "template", "report",
            "report-engines", "adjust", "invest", "integration-scheme", "integration-rest", "rules-merge-convert", "checks"};

    private PartResources() {
    }

    /** The class-path names that exist: the shared file first, then folder/PART.ext for each part. */
    public static List<String> names(String folder, String shared, String ext) {
        List<String> names = new ArrayList<>();
        if (PartResources.class.getResource("/" + shared) != null) {
            names.add(shared);
        }
        for (String part : PARTS) {
            String name = folder + "/" + part + ext;
            if (PartResources.class.getResource("/" + name) != null) {
                names.add(name);
            }
        }
        return names;
    }

    /** All the files of a properties registry read into one, later files adding to earlier ones. */
    public static Properties load(String folder, String shared) {
        Properties props = new Properties();
        for (String name : names(folder, shared, ".properties")) {
            try (InputStream in = PartResources.class.getResourceAsStream("/" + name)) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + name, e);
            }
        }
        return props;
    }
}
