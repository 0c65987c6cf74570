/*
 * Reuses ZzShopActivity's behaviour unchanged under a separate activity class.
 */
package com.bravavia.zanzan.ui;

public class ZzStoreActivity extends ZzShopActivity {}
