// Stand-in for the host platform: an attachment's record (name, path of the file).
package kd.bos.servicehelper;

public class AttachmentDto {
    private final Object id;
    private final String name;
    private final String resourcePath;

    public AttachmentDto(Object id, String name, String resourcePath) {
        this.id = id;
        this.name = name;
        this.resourcePath = resourcePath;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
