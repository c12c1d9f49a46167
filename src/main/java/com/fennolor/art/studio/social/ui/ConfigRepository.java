package com.fennolor.art.studio.social.ui;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/** Reads the app's remote config (the database's config node). */
public class ConfigRepository {

    public static void fetch(ValueEventListener listener) {
        FirebaseDatabase.getInstance().getReference("config").addListenerForSingleValueEvent(listener);
    }
}
