// Stand-in for the MSA OAID SDK (served by no registry): the callback that receives the device's identifiers.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
