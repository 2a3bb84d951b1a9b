package zendesk.support;

import java.io.Serializable;

/**
 * Stand-in for Zendesk's CustomField (zendesk.support; the Zendesk support SDK is not served): one
 * ticket field of a support request, a field id on the support desk and its value.
 */
public class CustomField implements Serializable {

    private final Long id;
    private final String value;

    public CustomField(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
