/*
 * Stand-in for the Zendesk SDK's Zendesk (the help-centre service is not here): keeps whether it
 * was initialised and the identity it was given, and hands out its ProviderStore once initialised.
 */
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private ProviderStore providerStore;
    private JwtIdentity identity;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        providerStore = new ProviderStore();
    }

    public boolean isInitialized() {
        return providerStore != null;
    }

    public void setIdentity(JwtIdentity identity) {
        this.identity = identity;
    }

    public JwtIdentity getIdentity() {
        return identity;
    }

    /**
     * Null until init has been called.
     */
    public ProviderStore provider() {
        return providerStore;
    }
}
