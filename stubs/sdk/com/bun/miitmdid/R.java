// Stand-in for the MSA OAID SDK's R (served by no registry): as in a merged build, its ids are the app's.
package com.bun.miitmdid;

public final class R {
    public static final class id extends com.bravavia.zanzan.R.id {}
}
