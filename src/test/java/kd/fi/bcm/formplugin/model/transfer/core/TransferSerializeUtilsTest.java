/*
 * Checks the two file formats of the model transfer. A meta file has one "identifier:prop,prop"
 * line per entity and is read into a map keyed by EntityName, with the properties kept in file
 * order. A data file grows with each write, which appends UTF-8 lines.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TransferSerializeUtilsTest {

    private static File metaFile(String... lines) throws IOException {
        // Each call gets a fresh temporary file that is deleted when the JVM exits, so tests do
        // not share content.
        File f = File.createTempFile("model-meta", ".txt");
        f.deleteOnExit();
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return f;
    }

    // ---- buildEntityNameFromMetaFile: "identifier:prop,prop" per line

    @Test
    public void eachLineNamesAnEntityAndItsProperties() throws IOException {
        Map<EntityName, List<String>> meta = TransferSerializeUtils.buildEntityNameFromMetaFile(metaFile(
                "bcm_model:id,number,name",
                "bcm_deploy$entryentity:seq,member"));
        assertEquals(2, meta.size());
        assertEquals(Arrays.asList("id", "number", "name"), meta.get(new EntityName("bcm_model")));
        // The key is built by the constructor rather than parsed; this works because EntityName
        // equality follows the identifier.
        assertEquals(Arrays.asList("seq", "member"), meta.get(new EntityName("bcm_deploy", "entryentity")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedIdentifierIsRejected() throws IOException {
        // The identifier part is rejected here just as EntityName.parseFrom rejects two dollar
        // signs.
        TransferSerializeUtils.buildEntityNameFromMetaFile(metaFile("a$b$c:id"));
    }

    // ---- data files grow by appending, in UTF-8

    @Test
    public void laterWritesAppendToTheFile() throws IOException {
        File f = File.createTempFile("model-data", ".txt");
        f.deleteOnExit();
        TransferSerializeUtils.writeDataToFile(f, Arrays.asList("id|number"));
        TransferSerializeUtils.writeDataToFile(f, Arrays.asList("[\"1\",\"组织\"]"));
        // The second write lands after the first instead of replacing it, and the non-ASCII text
        // reads back unchanged under UTF-8.
        assertEquals(Arrays.asList("id|number", "[\"1\",\"组织\"]"), Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
    }
}
