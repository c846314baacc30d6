/*
 * Stand-in for the Zendesk SDK's Configuration (the help-centre service is not here): the settings
 * a help-centre screen is opened with.
 */
package zendesk.configurations;

public class Configuration {
}
