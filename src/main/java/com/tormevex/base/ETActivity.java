package com.tormevex.base;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the base layer's activities. */
public class ETActivity extends AppCompatActivity {
}
