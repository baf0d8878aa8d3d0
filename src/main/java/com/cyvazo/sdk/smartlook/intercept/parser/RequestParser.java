/*
 * Read-only accessors for one intercepted HTTP call; getHeaders takes the direction code, and the
 * other methods return the call's single values.
 */
package com.cyvazo.sdk.smartlook.intercept.parser;

import com.cyvazo.sdk.smartlook.intercept.model.InterceptedHeader;

import java.util.List;

/**
 * Reads one intercepted call: header list 0 is the request's, 1 the response's.
 */
public interface RequestParser {
    String getUrl();

    String getMethod();

    List<InterceptedHeader> getHeaders(int type);

    String getProtocol();

    String getInitiator();

    int getStatusCode();

    boolean isCached();
}
