/*
 * Forwards each Float progress value to PlantCareView.onProgressUpdate, together with the view,
 * index and JSON array fixed at construction.
 */
package com.bravavia.zanzan.ui;


import java.util.function.Consumer;

import org.json.JSONArray;

public final class JsonFloatConsumer2 implements Consumer {
        public final PlantCareView plantCareView;
        public final int index;
        public final JSONArray data;

        public JsonFloatConsumer2(PlantCareView plantCareView, int index, JSONArray data) {
            this.plantCareView = plantCareView;
            this.index = index;
            this.data = data;
        }

        @Override
        public final void accept(Object obj) {
            // Casts to Float, so any other argument type throws ClassCastException.
            PlantCareView.onProgressUpdate(this.plantCareView, this.index, this.data, (Float) obj);
        }

        public Consumer andThen(Consumer consumer) {
            return Consumer.super.andThen(consumer);
        }
    }
