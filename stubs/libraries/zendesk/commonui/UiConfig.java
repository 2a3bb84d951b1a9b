package zendesk.commonui;

import java.io.Serializable;

/**
 * Stand-in for Zendesk's UiConfig (zendesk.commonui; the Zendesk support SDK is not served): the
 * settings one support screen is opened with. Serializable, so it rides in the Intent of the
 * screen it configures.
 */
public interface UiConfig extends Serializable {
}
