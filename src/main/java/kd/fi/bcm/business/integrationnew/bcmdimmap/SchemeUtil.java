package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.List;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

/** The source products (numbers) of the data integration family of schemes. */
public class SchemeUtil {

    /** The data integration products (DI and its variants). */
    public static Object getDIProduct() {
        List<String> numbers = new ArrayList<>(8);
        for (IntegrateProductEnum p : IntegrateProductEnum.values()) {
            if (p.getNumber().startsWith("DI")) {
                numbers.add(p.getNumber());
            }
        }
        return numbers;
    }

    /** The extension products of data integration (the DI products whose number ends in EX or EXT). */
    public static Object getDIExtProduct() {
        List<String> numbers = new ArrayList<>(4);
        for (IntegrateProductEnum p : IntegrateProductEnum.values()) {
            String n = p.getNumber();
            if (n.startsWith("DI") && (n.endsWith("EX") || n.endsWith("EXT"))) {
                numbers.add(n);
            }
        }
        return numbers;
    }

}
