// Stand-in for the host platform: builds the field list of a data set.
package kd.bos.algo;

public final class RowMetaFactory {
    private RowMetaFactory() {
    }

    public static RowMeta createRowMeta(String[] names, DataType[] types) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], types == null || i >= types.length ? DataType.AnyType : types[i]);
        }
        return new RowMeta(fields);
    }
}
