/*
 * Stand-in for the Firebase Realtime Database client and its server, neither of which is served
 * here: what is written through a DatabaseReference is kept in this process under its path.
 */
package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The stand-in server's data: each written value under its path, such as "/2107113". */
    public final Map<String, Object> data = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }
}
