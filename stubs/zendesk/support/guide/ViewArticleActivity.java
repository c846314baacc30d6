/*
 * Stand-in for the Zendesk SDK's ViewArticleActivity (the help-centre service is not here): only
 * its builder of the article screen's Configuration.
 */
package zendesk.support.guide;

import zendesk.configurations.Configuration;

public class ViewArticleActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public Builder withContactUsButtonVisible(boolean contactUsButtonVisible) {
            return this;
        }

        public Configuration config() {
            return new Configuration();
        }
    }
}
