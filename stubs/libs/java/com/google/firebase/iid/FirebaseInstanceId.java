// Stand-in for Firebase Instance ID (Google's servers are not reachable here): a process-wide, locally
// generated instance id and per-scope tokens. deleteInstanceId drops them, so the next call makes new ones.
package com.google.firebase.iid;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String id;
    private final Map<String, String> tokens = new HashMap<>();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (id == null) id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        return id;
    }

    /** The token for this instance, authorizedEntity and scope, made on first request. */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        return tokens.computeIfAbsent(getId() + "|" + authorizedEntity + "|" + scope,
                k -> getId() + ":" + UUID.randomUUID().toString().replace("-", ""));
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        tokens.remove(getId() + "|" + authorizedEntity + "|" + scope);
    }

    public synchronized void deleteInstanceId() throws IOException {
        tokens.clear();
        id = null;
    }
}
