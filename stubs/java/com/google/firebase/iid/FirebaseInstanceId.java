// Stand-in for Firebase Instance ID (not to be had for the support library): this install's token,
// made once per process and kept.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult((InstanceIdResult) () -> token);
    }
}
