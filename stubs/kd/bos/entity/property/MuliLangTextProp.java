// Stand-in for the host platform: a multi-language text field (of the type ILocaleString: it holds an OrmLocaleValue).
package kd.bos.entity.property;


public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        setPropertyType(kd.bos.dataentity.entity.ILocaleString.class);
    }
}
