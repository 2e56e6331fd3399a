// Stand-in for Firebase JobDispatcher's driver: holds the context jobs are started on.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }
}
