/*
 * Models an enterprise-project response read from JSON under enterprise_projects and total_count.
 * Both the list setter and the status filter recompute total_count from the list size, so the
 * count stays matched to the list. Static builders produce a one-entry fallback response that
 * holds the default project, and getEpIds flattens the list to its ids.
 */
package cse.common.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EnterpriseProjectList {
    @JsonProperty("enterprise_projects")
    private List<EnterpriseProject> enterpriseProjects;

    @JsonProperty("total_count")
    private int count;

    public List<EnterpriseProject> getEnterpriseProjects() {
        return enterpriseProjects;
    }

    public static EnterpriseProject buildDefaultEnterpriseProject() {
        EnterpriseProject ep = new EnterpriseProject();
        ep.setStatus(1);
        ep.setName(Identity.DEFAULT_ENTERPRISE_PROJECT_NAME);
        ep.setId(Identity.DEFAULT_ENTERPRISE_PROJECT_ID);
        return ep;
    }

    public static EnterpriseProjectList buildDefaultResp() {
        EnterpriseProjectList resp = new EnterpriseProjectList();
        resp.setCount(1);
        // The singleton list cannot be modified; removeInactiveEnterpriseProjects still works on
        // it because it replaces the list instead of removing entries from it.
        resp.setEnterpriseProjects(Collections.singletonList(buildDefaultEnterpriseProject()));
        return resp;
    }

    /**
     * Keeps only projects whose status is exactly 1; a null or empty list is left as it is, and
     * its count is not touched.
     */
    public void removeInactiveEnterpriseProjects() {
        if (CollectionUtils.isEmpty(this.enterpriseProjects)) {
            return;
        }
        this.enterpriseProjects = this.enterpriseProjects.stream()
            .filter(enterpriseProject -> enterpriseProject.getStatus() == 1).collect(Collectors.toList());
        this.count = this.enterpriseProjects.size();
    }

    public EnterpriseProjectList setEnterpriseProjects(List<EnterpriseProject> enterpriseProjects) {
        this.enterpriseProjects = enterpriseProjects;
        // A null or empty list gives count 0; otherwise the count follows the size, so three
        // projects give 3.
        if (CollectionUtils.isEmpty(enterpriseProjects)) {
            this.count = 0;
        } else {
            this.count = enterpriseProjects.size();
        }
        return this;
    }

    public int getCount() {
        return count;
    }

    public EnterpriseProjectList setCount(int count) {
        this.count = count;
        return this;
    }

    public List<String> getEpIds(){
        // Returns a new empty list for a null or empty project list, so callers never receive
        // null.
        if(CollectionUtils.isEmpty(enterpriseProjects)){
            return new ArrayList<>();
        }
        return enterpriseProjects.stream().map(EnterpriseProject::getId)
            .collect(Collectors.toList());
    }
}
