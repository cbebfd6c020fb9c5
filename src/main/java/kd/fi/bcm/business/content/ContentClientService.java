package kd.fi.bcm.business.content;

public class ContentClientService {

    public static String getSrc() {
        // TODO behaviour
        return null;
    }
}
