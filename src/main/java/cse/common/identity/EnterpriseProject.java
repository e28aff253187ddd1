/*
 * Jackson bean for one enterprise project with an id, a name and an integer status; unknown
 * properties are ignored and an absent status reads as zero.
 */
package cse.common.identity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 企业项目
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnterpriseProject {
    private String id;

    private String name;

    private int status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
