// Stand-in for Firebase Cloud Messaging (Google's push service is not reachable here): only the token
// scope constant the app passes to FirebaseInstanceId.deleteToken.
package com.google.firebase.messaging;

public class FirebaseMessaging {

    public static final String INSTANCE_ID_SCOPE = "FCM";

    private FirebaseMessaging() {
    }
}
