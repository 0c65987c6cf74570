package com.bravavia.zanzan.ui;

import org.json.JSONObject;

/** Saves a fixed own draft (key) into each received book lab progress; a non-blank draft empties the message slots. */
public final class JsonDelegate implements java.util.function.Consumer {
        private final BookLabView handler;
        private final String key;

        /**
         * key is the draft text, fixed for the life of the delegate.
         */
        public JsonDelegate(BookLabView handler, String key) {
            this.handler = handler;
            this.key = key;
        }

        @Override
        public void accept(Object data) {
            // The cast fails if the input is not a JSONObject.
            JSONObject value = (JSONObject) data;
            BookLabView.putValue(value, "draft", key);
            if (key.trim().isEmpty()) return;
            for (int i = 0; i < handler.currentRound().optJSONArray("roles").length(); i++) {
                if (handler.currentRound().optJSONArray("roles").optString(i).equals("message")) {
                    try {
                        value.optJSONArray("values").put(i, -1);
                    } catch (Exception ignored) { }
                }
            }
        }
    }
