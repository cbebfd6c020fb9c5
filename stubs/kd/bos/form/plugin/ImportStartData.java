// Stand-in for the host platform: what the import start page knows (the import types it offers).
package kd.bos.form.plugin;

public class ImportStartData {
    private ImportStartData() {
    }

    /** How imported bills meet the stored ones: only new, override existing, or both. */
    public enum ImportStartTypeEnum {
        NEW("new"), OVERRIDE("override"), OVERRIDENEW("overridenew");

        private final String type;

        ImportStartTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public static ImportStartTypeEnum forType(String type) {
            for (ImportStartTypeEnum value : values()) {
                if (value.type.equals(type)) {
                    return value;
                }
            }
            return null;
        }
    }
}
