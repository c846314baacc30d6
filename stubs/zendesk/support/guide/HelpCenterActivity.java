/*
 * Stand-in for the Zendesk SDK's HelpCenterActivity (the help-centre service is not here): there
 * are no help-centre articles to show, so show opens nothing.
 */
package zendesk.support.guide;

import android.content.Context;

import zendesk.configurations.Configuration;

public class HelpCenterActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public void show(Context context, Configuration configuration) {
        }
    }
}
