// Stand-in for the host platform: a connection to one cube of the multidimensional store.
package kd.bos.olap.dataSources;

public class OlapConnection {
    private final String cubeName;

    public OlapConnection(String cubeName) {
        this.cubeName = cubeName;
    }

    public String getCubeName() {
        return cubeName;
    }

    public OlapCube getCube() {
        return OlapCube.get(cubeName);
    }
}
