/*
 * Stand-in for the Zendesk SDK's JwtIdentity (the help-centre service is not here): the user's
 * identity as given to Zendesk.setIdentity.
 */
package zendesk.core;

public class JwtIdentity {
    private final String jwtUserIdentifier;

    public JwtIdentity(String jwtUserIdentifier) {
        this.jwtUserIdentifier = jwtUserIdentifier;
    }
}
