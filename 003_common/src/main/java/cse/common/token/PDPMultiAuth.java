package cse.common.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * POJO of Multi Auth Data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PDPMultiAuth {

    @JsonProperty("results")
    private List<ResultsBean> results;

    /**
     * add data to result
     *
     * @param model pdpMultiAuth
     */
    public void addResults(PDPMultiAuth model) {
        if (model == null) {
            return;
        }

        this.results.addAll(model.results);
    }

    public List<ResultsBean> getResults() {
        return results;
    }

    public void setResults(List<ResultsBean> results) {
        this.results = results;
    }

    public enum VerdictEnum {
        allow,
        deny,
        indeterminate
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResultsBean {

        @JsonProperty("action")
        private String action;

        @JsonProperty("responseTo")
        private String responseTo;

        @JsonProperty("verdict")
        private VerdictEnum verdict;

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getResponseTo() {
            return responseTo;
        }

        public void setResponseTo(String responseTo) {
            this.responseTo = responseTo;
        }

        public VerdictEnum getVerdict() {
            return verdict;
        }

        public void setVerdict(VerdictEnum verdict) {
            this.verdict = verdict;
        }
    }
}
