/* Stand-in for the Facebook SDK 3.x: the answer to a Graph request, a JSON object or an error. */
package com.facebook;

import org.json.JSONObject;

public class Response {
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    Response(JSONObject graphObject) {
        this.graphObject = graphObject;
        this.error = null;
    }

    Response(FacebookRequestError error) {
        this.graphObject = null;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    JSONObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response:  responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + graphObject
                + ", error: " + error + ", isFromCache:false}";
    }
}
