// Stand-in for the host framework's REST add-on response: a status and a body.
package org.jpos.qrest;

import io.netty.handler.codec.http.HttpResponseStatus;

public class Response {
    private final HttpResponseStatus status;
    private final Object body;

    public Response(HttpResponseStatus status, Object body) {
        this.status = status;
        this.body = body;
    }

    public HttpResponseStatus status() {
        return status;
    }

    @Override
    public String toString() {
        return status + " " + body;
    }
}
