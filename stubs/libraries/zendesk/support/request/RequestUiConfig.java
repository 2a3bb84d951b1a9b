/*
 * The Builder starts from empty tag and field lists and its setters copy what they are given, so
 * config() never yields null lists, while the subject stays null unless set.
 */
package zendesk.support.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;

/**
 * Stand-in for Zendesk's request settings (zendesk.support.request; the Zendesk support SDK is
 * not served): the subject, tags and ticket fields that a support request opened from the help
 * centre carries.
 */
public class RequestUiConfig implements UiConfig {

    private final String requestSubject;
    private final List<String> tags;
    private final List<CustomField> customFields;

    private RequestUiConfig(String requestSubject, List<String> tags, List<CustomField> customFields) {
        this.requestSubject = requestSubject;
        this.tags = tags;
        this.customFields = customFields;
    }

    public String getRequestSubject() {
        return requestSubject;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public static class Builder {
        private String requestSubject;
        private ArrayList<String> tags = new ArrayList<>();
        private ArrayList<CustomField> customFields = new ArrayList<>();

        public Builder withCustomFields(List<CustomField> fields) {
            customFields = new ArrayList<>(fields);
            return this;
        }

        public Builder withRequestSubject(String subject) {
            requestSubject = subject;
            return this;
        }

        public Builder withTags(String... requestTags) {
            tags = new ArrayList<>(Arrays.asList(requestTags));
            return this;
        }

        public UiConfig config() {
            return new RequestUiConfig(requestSubject, tags, customFields);
        }
    }
}
