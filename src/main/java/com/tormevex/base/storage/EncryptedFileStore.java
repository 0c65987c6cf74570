/*
 * Encrypts whole byte arrays under one fixed associated-data value and stores them as files, so
 * files written here can be read back through read. read buffers the entire file in memory and
 * decrypts it. write encrypts first, syncs the ciphertext to a sibling .tmp file, then deletes any
 * old target and renames the temp file over it. Failures inside those I/O steps surface as
 * SecureStorageException.
 */
package com.tormevex.base.storage;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public final class EncryptedFileStore {
    /**
     * The same constant is passed on encrypt and decrypt; changing it makes every previously
     * written file fail to decrypt.
     */
    private static final byte[] FILE_AAD = "local-file-v1".getBytes(StandardCharsets.UTF_8);

    private final StorageCrypto crypto;

    public EncryptedFileStore(Context context) {
        Context app = context.getApplicationContext();
        this.crypto = new StorageCrypto(app.getPackageName());
    }

    public byte[] encryptBytes(byte[] plaintext) {
        return crypto.encrypt(plaintext, FILE_AAD);
    }

    public byte[] decryptBytes(byte[] ciphertext) {
        return crypto.decrypt(ciphertext, FILE_AAD);
    }

    /**
     * Returns null when the path is null, missing or a directory; otherwise the file is collected
     * in 8 KB reads before decryption.
     */
    public byte[] read(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return decryptBytes(output.toByteArray());
        } catch (SecureStorageException e) {
            throw e;
        } catch (Exception e) {
            throw new SecureStorageException("Unable to read encrypted file", e);
        }
    }

    public void write(File target, byte[] plaintext) {
        if (target == null) {
            throw new IllegalArgumentException("target == null");
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new SecureStorageException("Unable to create encrypted file directory");
        }
        // Write to a temporary file first, then swap it into place.
        File tempFile = new File(target.getPath() + ".tmp");
        // Encrypting before the temp file is opened means an encryption failure leaves nothing on
        // disk.
        byte[] ciphertext = encryptBytes(plaintext);
        try (FileOutputStream output = new FileOutputStream(tempFile)) {
            output.write(ciphertext);
            output.flush();
            // Syncing the descriptor forces the bytes to storage before the old target is deleted.
            output.getFD().sync();
        } catch (Exception e) {
            tempFile.delete();
            throw new SecureStorageException("Unable to write encrypted file", e);
        }
        // renameTo is not guaranteed to replace an existing file, so the old one is deleted first.
        if (target.exists() && !target.delete()) {
            tempFile.delete();
            throw new SecureStorageException("Unable to replace encrypted file");
        }
        if (!tempFile.renameTo(target)) {
            tempFile.delete();
            throw new SecureStorageException("Unable to finalize encrypted file");
        }
    }
}
