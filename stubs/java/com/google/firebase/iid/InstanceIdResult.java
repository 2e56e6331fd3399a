// Stand-in for Firebase Instance ID's result: the token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
