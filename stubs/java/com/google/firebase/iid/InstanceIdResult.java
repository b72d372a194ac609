// Stand-in for Firebase Instance ID's InstanceIdResult: the token of a fetch.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
