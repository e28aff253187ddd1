package cse.common.token;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Jackson model of an authorization response holding one result per requested action. Unknown
 * fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PDPMultiAuth {

    /**
     * Constant names must match the JSON verdict values exactly, lower case included, because
     * Jackson maps enums by name.
     */
    public enum VerdictEnum {
        allow,

        deny,

        indeterminate;

    }

    @JsonProperty("results")
    private List<ResultsBean> results;

    /**
     * add data to result
     *
     * @param model pdpMultiAuth
     */
    public void addResults(PDPMultiAuth model) {
        // A null model is a no-op. Otherwise both this.results and model.results must be non-null,
        // or addAll throws.
        if (model == null) {
            return;
        }

        this.results.addAll(model.results);
    }

    /**
     * Get results.
     *
     * @return results
     */
    public List<ResultsBean> getResults() {
        return results;
    }

    /**
     * Set results.
     *
     * @param results results
     */
    public void setResults(List<ResultsBean> results) {
        this.results = results;
    }

    /**
     * One decision: the action asked about, the request it answers, and the verdict.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ResultsBean {
        @JsonProperty("action")
        private String action;

        @JsonProperty("responseTo")
        private String responseTo;

        @JsonProperty("verdict")
        private VerdictEnum verdict;

        /**
         * Get action.
         *
         * @return action
         */
        public String getAction() {
            return action;
        }

        /**
         * Set action.
         *
         * @param action action
         */
        public void setAction(String action) {
            this.action = action;
        }

        /**
         * Get responseTo.
         *
         * @return responseTo
         */
        public String getResponseTo() {
            return responseTo;
        }

        /**
         * Set responseTo.
         *
         * @param responseTo responseTo
         */
        public void setResponseTo(String responseTo) {
            this.responseTo = responseTo;
        }

        /**
         * Get verdict.
         *
         * @return verdict
         */
        public VerdictEnum getVerdict() {
            return verdict;
        }

        /**
         * Set verdict.
         *
         * @param verdict verdict
         */
        public void setVerdict(VerdictEnum verdict) {
            this.verdict = verdict;
        }
    }
}
