/*
 * Puts a device into one of groupCount buckets, numbered from 1, by hashing its identifiers, and
 * falls back to group 1 on any failure.
 */
package com.tormevex.base.util;

import android.content.Context;

import com.tormevex.stat.util.ClientMetadata;

public class GroupIdCalculator {

    public static int groupCount = 4;

    public static int getGroupId(Context context) {
        try {
            ClientMetadata metadata = ClientMetadata.getInstance(context);
            String deviceManufacturer = metadata.getDeviceManufacturer();
            String deviceModel = metadata.getDeviceModel();
            String deviceProduct = metadata.getDeviceProduct();
            String auid = metadata.getAuid();

            String compareValue = auid+deviceManufacturer+deviceModel+deviceProduct;
            // The remainder lies in -3..3 when groupCount is 4, so abs plus one gives 1..4; a
            // remainder of -2 yields group 3.
            return Math.abs(compareValue.hashCode()%groupCount)+1;
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return 1;
    }
}
