package zendesk.support.request;

/**
 * Stand-in for Zendesk's RequestActivity (zendesk.support.request; the Zendesk support SDK is not
 * served). The app only builds its settings here, to hand them to the help centre, which opens
 * the request.
 */
public final class RequestActivity {

    /**
     * Unlike Zendesk's RequestActivity, this stub is no Activity and cannot be started.
     */
    private RequestActivity() {
    }

    public static RequestUiConfig.Builder builder() {
        return new RequestUiConfig.Builder();
    }
}
