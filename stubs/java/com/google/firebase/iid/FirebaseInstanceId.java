/*
 * Stand-in for Firebase's instance id (not served here): one push token per install, kept in the
 * app's preferences.
 */
package com.google.firebase.iid;

import android.content.SharedPreferences;

import au.com.ralnovel.pdfpush.MyApplication;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = MyApplication.getContext().getSharedPreferences("firebase_iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
