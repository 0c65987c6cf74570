package com.bravavia.zanzan.ui;

import org.json.JSONObject;

/** Forwards each received JSON object, together with a fixed key, to BookLabView. */
public final class JsonDelegate implements java.util.function.Consumer {
        private final BookLabView handler;
        private final String key;

        /**
         * key is fixed for the life of the delegate and passed with every object.
         */
        public JsonDelegate(BookLabView handler, String key) {
            this.handler = handler;
            this.key = key;
        }

        @Override
        public void accept(Object data) {
            // The cast fails if the input is not a JSONObject.
            BookLabView.setDraft(handler, key, (JSONObject) data);
        }
    }
