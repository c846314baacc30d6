/*
 * Stand-in for the Zendesk SDK's ProviderStore (the help-centre service is not here): hands out
 * the push registration provider.
 */
package zendesk.core;

public class ProviderStore {
    private final PushRegistrationProvider pushRegistrationProvider = new PushRegistrationProvider();

    public PushRegistrationProvider pushRegistrationProvider() {
        return pushRegistrationProvider;
    }
}
