package com.tormevex.stat;

import android.content.Context;

import com.tormevex.base.http.SwUrlGenerator;
import com.tormevex.stat.util.StatUserProvider;

import java.util.HashMap;
import java.util.Map;

/** The client parameters sent with each stats upload: device and app keys plus the user. */
public class Agent {
    private final Context context;

    public Agent(Context context) {
        this.context = context.getApplicationContext();
    }

    public Map<String, String> clientParams() {
        Map<String, String> params = new HashMap<>(new SwUrlGenerator(context).generateUrlMap());
        StatUserProvider.appendUserParams(params);
        return params;
    }
}
