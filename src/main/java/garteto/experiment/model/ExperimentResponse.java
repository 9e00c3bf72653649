/*
 * Wraps the experiment list response; isSuccess is true only for the exact status "OK", and the
 * list comes back empty rather than null when data is absent.
 */
package garteto.experiment.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ExperimentResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("data")
    private List<Experiment2> data;

    public List<Experiment2> getExperiments() {
        return data == null ? new ArrayList<Experiment2>() : data;
    }

    public boolean isSuccess() {
        return "OK".equals(status);
    }
}
