/*
 * Stand-in for the Facebook SDK 3.x web dialogs (the app-requests dialog only). It shows the
 * title, the message and the recipients ("to", comma-separated ids, or else the user's friends
 * from LocalGraph); Send completes with the request id and the ids under "to[i]", Cancel (or
 * back) completes with FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LocalGraph;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebDialog extends AlertDialog {
    private OnCompleteListener listener;
    private boolean completed;

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    WebDialog(Context context, Session session, Bundle parameters, OnCompleteListener onCompleteListener) {
        super(context);
        listener = onCompleteListener;
        final List<String> to = new ArrayList<String>();
        if (parameters.getString("to") != null)
            to.addAll(Arrays.asList(parameters.getString("to").split(",")));
        else
            to.addAll(LocalGraph.friends.keySet());
        List<String> names = new ArrayList<String>();
        for (String id : to)
            names.add(LocalGraph.friends.containsKey(id) ? LocalGraph.friends.get(id) : id);
        setTitle(parameters.getString("title", "Send a request"));
        setMessage(parameters.getString("message") + "\n\nTo: " + TextUtils.join(", ", names));
        setButton(BUTTON_POSITIVE, "Send", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                // The request id is the clock time in milliseconds, not an id issued by Facebook's
                // server, so two sends within one millisecond get the same id.
                values.putString("request", String.valueOf(System.currentTimeMillis()));
                for (int i = 0; i < to.size(); i++)
                    values.putString("to[" + i + "]", to.get(i));
                complete(values, null);
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled request"));
            }
        });
        // The open-session check runs only when build() constructs the dialog. The SDK's builder
        // already throws this exception in its constructor.
        if (session == null || !session.isOpened())
            throw new FacebookException("Attempted to use a Session that was not open.");
    }

    private void complete(Bundle values, FacebookException error) {
        if (completed || listener == null)
            return;
        completed = true;
        listener.onComplete(values, error);
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle parameters;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.context = context;
            this.session = session;
            this.parameters = parameters == null ? new Bundle() : parameters;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, parameters, listener);
        }
    }
}
