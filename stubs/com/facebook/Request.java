/* Stand-in for the Facebook SDK 3.x: a Graph request, answered by LocalGraph; the callback runs on the main thread. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {
    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            public void onCompleted(Response response) {
                if (callback != null)
                    callback.onCompleted(response.getError() == null ? new GraphUser(response.getGraphObject()) : null,
                            response);
            }
        });
    }

    /**
     * This returns nothing, unlike the SDK's executeAsync, which returns its RequestAsyncTask. The
     * answer is also computed from LocalGraph on the main thread rather than fetched on a
     * background thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Response response = LocalGraph.answer(session, graphPath, parameters, httpMethod);
                if (callback != null)
                    callback.onCompleted(response);
            }
        });
    }
}
