/*
 * Stand-in for the Zendesk SDK's Support (the help-centre service is not here).
 */
package zendesk.support;

import android.content.Context;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    public void init(Zendesk zendesk) {
    }

    /**
     * No ticket screen of the help centre exists here to refresh, so this reports no new ticket
     * and the caller shows its own notification.
     */
    public boolean refreshRequest(String requestId, Context context) {
        return false;
    }
}
