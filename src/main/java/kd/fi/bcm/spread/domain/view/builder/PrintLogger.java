package kd.fi.bcm.spread.domain.view.builder;

// AUTO-SKELETON
import java.io.Serializable;

public class PrintLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    public static void outputLogFile(kd.fi.bcm.spread.domain.view.Sheet p0) {
        
    }
}
