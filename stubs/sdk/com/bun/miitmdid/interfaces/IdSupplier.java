// Stand-in for the MSA OAID SDK (served by no registry): the identifiers handed to IIdentifierListener.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();

    String getAAID();
}
