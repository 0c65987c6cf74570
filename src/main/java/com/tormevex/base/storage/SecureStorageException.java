/*
 * Unchecked exception the storage classes throw when hashing, encoding, file I/O or key
 * persistence fails.
 */
package com.tormevex.base.storage;

public final class SecureStorageException extends RuntimeException {
    public SecureStorageException(String message) {
        super(message);
    }

    public SecureStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
