/*
 * Stand-in for the Zendesk SDK's ZendeskCallback (the help-centre service is not here): the type of
 * the push registration callbacks, which the app leaves null.
 */
package com.zendesk.service;

public interface ZendeskCallback<T> {
}
