// Stand-in for the host platform: a data set being grouped; aggregates are added, then finish() gives the result.
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    GroupbyDataSet avg(String field);

    GroupbyDataSet avg(String field, String alias);

    GroupbyDataSet agg(CustomAggFunction<?> function, String field, String alias);

    DataSet finish();
}
