package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import zendesk.commonui.UiConfig;
import zendesk.support.CustomField;
import zendesk.support.request.RequestUiConfig;

/**
 * Stand-in for Zendesk's help centre screen (zendesk.support.guide; the Zendesk support SDK, a
 * support-desk service, is not served). show() opens this plain screen, which lists the support
 * request it was given (subject, tags, ticket fields) instead of the support desk's articles.
 */
public class HelpCenterActivity extends Activity {

    public static final String EXTRA_CONFIGS = "zendesk.support.guide.CONFIGS";

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Configs of any type other than RequestUiConfig are skipped in this stub, whereas Zendesk's
     * help centre screen applies the help-centre settings that such configs carry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder text = new StringBuilder("Help centre\n");
        ArrayList<?> configs = (ArrayList<?>) getIntent().getSerializableExtra(EXTRA_CONFIGS);
        if (configs != null) {
            for (Object config : configs) {
                if (config instanceof RequestUiConfig) {
                    RequestUiConfig request = (RequestUiConfig) config;
                    text.append("\nRequest: ").append(request.getRequestSubject());
                    text.append("\nTags: ").append(request.getTags());
                    for (CustomField field : request.getCustomFields()) {
                        text.append('\n').append(field.getId()).append(": ").append(field.getValue());
                    }
                }
            }
        }

        TextView textView = new TextView(this);
        textView.setText(text);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }

    /**
     * Unlike Zendesk's builder, this one offers only show(), with none of the help-centre options
     * such as limiting the articles to given categories.
     */
    public static class Builder {

        public void show(Context context, UiConfig... configs) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            intent.putExtra(EXTRA_CONFIGS, new ArrayList<>(Arrays.asList(configs)));
            context.startActivity(intent);
        }
    }
}
