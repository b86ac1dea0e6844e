// Stand-in for MessageForwardingService of the Firebase Unity SDK's messaging package, which no
// registry serves. enqueueWork queues the intent to this service, which handles each in turn by
// logging it; there is no Firebase behind it to hand the message on to.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MessageForwardingService extends IntentService {

    private static final String TAG = "MessageForwardingService";

    public MessageForwardingService() {
        super(TAG);
    }

    public static void enqueueWork(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, MessageForwardingService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Message " + intent.getAction() + " data=" + intent.getData() + " extras=" + intent.getExtras());
    }
}
