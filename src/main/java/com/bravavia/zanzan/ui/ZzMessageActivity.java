/*
 * An activity with no members of its own; its behaviour comes from ZzNotifyActivity.
 */
package com.bravavia.zanzan.ui;

public class ZzMessageActivity extends ZzNotifyActivity {
}
