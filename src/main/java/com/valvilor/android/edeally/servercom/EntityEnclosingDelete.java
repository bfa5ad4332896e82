package com.valvilor.android.edeally.servercom;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * An Http DELETE method that allows a body in the request.
 */
public class EntityEnclosingDelete extends HttpEntityEnclosingRequestBase {
    public EntityEnclosingDelete(String uri) {
        setURI(URI.create(uri));
    }
    /**
     * Naming the method DELETE lets the entity-enclosing base class carry a body on a DELETE
     * request.
     */
    public String getMethod() {
        return "DELETE";
    }
}
