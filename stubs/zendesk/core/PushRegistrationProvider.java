/*
 * Stand-in for the Zendesk SDK's PushRegistrationProvider (the help-centre service is not here):
 * there is no service to register the device's push token with, so nothing is sent.
 */
package zendesk.core;

import com.zendesk.service.ZendeskCallback;

public class PushRegistrationProvider {

    public void registerWithDeviceIdentifier(String identifier, ZendeskCallback<String> callback) {
    }

    public void unregisterDevice(ZendeskCallback<Void> callback) {
    }
}
