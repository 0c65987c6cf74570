package com.tormevex.base;

import com.google.gson.Gson;

/** Shared helpers of the data managers; for now the one Gson they parse with. */
public class ETMan {
    private static ETMan manager;
    private final Gson gson = new Gson();

    public static synchronized ETMan getMananger() {
        if (manager == null) {
            manager = new ETMan();
        }
        return manager;
    }

    public Gson getGson() {
        return gson;
    }
}
