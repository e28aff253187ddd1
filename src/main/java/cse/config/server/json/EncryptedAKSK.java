/*
 * Plain JSON holder for an encrypted ak and sk pair, bound by Jackson to the keys "ak" and "sk"
 * while any other keys are ignored; each setter returns this so calls can be chained.
 */
package cse.config.server.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EncryptedAKSK {
    @JsonProperty("ak")
    private String encryptedAK;

    @JsonProperty("sk")
    private String encryptedSK;

    public String getEncryptedAK() {
        return encryptedAK;
    }

    public EncryptedAKSK setEncryptedAK(String encryptedAK) {
        this.encryptedAK = encryptedAK;
        return this;
    }

    public String getEncryptedSK() {
        return encryptedSK;
    }

    public EncryptedAKSK setEncryptedSK(String encryptedSK) {
        this.encryptedSK = encryptedSK;
        return this;
    }
}
