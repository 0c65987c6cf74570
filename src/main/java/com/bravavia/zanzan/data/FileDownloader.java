/*
 * Downloads a URL into a sibling .part file, then renames that file over the destination. When a
 * .resume properties file holds the same URL and a non-empty validator, the transfer resumes from
 * the part file's size. A 206 reply must match the requested range, a 200 restarts from zero, and
 * a 416 triggers one fresh retry.
 */
package com.bravavia.zanzan.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import network.HttpConnections;

/** 下载文件到本地缓存，支持断点续传。 */
public final class FileDownloader {

  public static void downloadFile(String urlStr, File destFile) throws Exception {
    downloadWithResume(urlStr, destFile, true);
  }

  /**
   * allowRangeRetry is false on the retry, so a second 416 ends in the Download HTTP exception
   * instead of looping.
   */
  public static void downloadWithResume(String urlStr, File destFile, boolean allowRangeRetry)
      throws Exception {
    File partFile = new File(destFile + ".part");
    File metaFile = new File(destFile + ".resume");
    Properties resume = new Properties();
    if (metaFile.isFile()) {
      try (InputStream input = new FileInputStream(metaFile)) {
        resume.load(input);
      } catch (IOException | IllegalArgumentException error) {
        // A corrupt metadata file must turn the next attempt into a fresh download instead of
        // keeping an otherwise valid partial file behind permanently.
        resume.clear();
      }
    }
    String validator = resume.getProperty("validator", "");
    // Resumes only when the stored URL matches and a validator was stored. For example, a
    // 4,096-byte part file then gives offset 4096, while a missing part file has length 0 and the
    // download starts fresh.
    long offset =
        urlStr.equals(resume.getProperty("url")) && !validator.isEmpty()
            ? partFile.length()
            : 0L;
    HttpURLConnection connection = HttpConnections.openConnection(urlStr);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    // Byte offsets describe the remote representation; gzip would make them meaningless.
    connection.setRequestProperty("Accept-Encoding", "identity");
    if (offset > 0L) {
      connection.setRequestProperty("Range", "bytes=" + offset + "-");
      connection.setRequestProperty("If-Range", validator);
    }
    try {
      int code = connection.getResponseCode();
      if (code == 416 && allowRangeRetry) {
        // The server rejected the range: drop the partial data and retry once from the start.
        partFile.delete();
        metaFile.delete();
        connection.disconnect();
        downloadWithResume(urlStr, destFile, false);
        return;
      }
      long bytesWritten = 0L;
      long length = -1L;
      long expectedLength = -1L;
      try {
        // A missing or non-numeric Content-Length leaves length at -1, which later skips the
        // body-length check.
        length = Long.parseLong(connection.getHeaderField("Content-Length"));
      } catch (Exception ignored) {}
      if (code == HttpURLConnection.HTTP_PARTIAL) {
        // A missing header becomes the string null and fails the match. For example, offset 4096
        // with bytes 4096-9999/10000 gives a total of 10000 and a body length of 5904; a range
        // ending before the last byte is rejected.
        Matcher range =
            Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
                .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
        if (!range.matches() || Long.parseLong(range.group(1)) != offset) {
          throw new IOException("Invalid resume range");
        }
        expectedLength = Long.parseLong(range.group(3));
        long rangeEnd = Long.parseLong(range.group(2));
        if (rangeEnd != expectedLength - 1L || rangeEnd < offset) {
          throw new IOException("Incomplete resume range");
        }
        length = rangeEnd - offset + 1L;
      } else if (code == HttpURLConnection.HTTP_OK) {
        // A 200 carries the whole body, so writing restarts at byte zero and Content-Length is the
        // final size.
        offset = 0L;
        expectedLength = length;
      } else {
        throw new IOException("Download HTTP " + code);
      }
      String nextValidator = connection.getHeaderField("ETag");
      // Weak ETags are not used; Last-Modified replaces them and may itself be null.
      if (nextValidator == null || nextValidator.startsWith("W/")) {
        nextValidator = connection.getHeaderField("Last-Modified");
      }
      if (code == HttpURLConnection.HTTP_PARTIAL
          && offset > 0L
          && nextValidator != null
          && !validator.equals(nextValidator)) {
        // A changed validator means the retained bytes belong to another representation. Never
        // append across that boundary; reset the metadata so the next attempt starts fresh.
        if (metaFile.exists() && !metaFile.delete()) {
          throw new IOException("Cannot reset resume metadata");
        }
        throw new IOException("Changed resume validator");
      }
      // Appends only when resuming; a fresh download truncates any stale part file.
      try (InputStream input = connection.getInputStream();
          FileOutputStream output = new FileOutputStream(partFile, offset > 0L)) {
        // Metadata is stored before the first byte so an interrupted transfer can resume. If the
        // reply has no validator, a fresh download stores an empty one, which blocks resuming next
        // time.
        resume.setProperty("url", urlStr);
        resume.setProperty(
            "validator", nextValidator == null ? (offset > 0L ? validator : "") : nextValidator);
        try (OutputStream metadata = new FileOutputStream(metaFile)) {
          resume.store(metadata, null);
        }
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // If this check throws, the bytes already written and the metadata stay on disk for a
          // later resume.
          HttpConnections.ensureNotCancelled(urlStr);
          output.write(buffer, 0, count);
          bytesWritten += count;
        }
        // Forces the bytes to storage before the rename publishes them.
        output.getFD().sync();
      }
      // A failure here leaves the part and metadata in place. For example, 4,096 resumed bytes
      // plus 5,904 written must equal the 10,000 total.
      if (bytesWritten == 0L
          || length >= 0L && bytesWritten != length
          || expectedLength >= 0L && partFile.length() != expectedLength) {
        throw new IOException("Incomplete download");
      }
      // renameTo may not overwrite an existing file on every platform, so the old cache file is
      // deleted first.
      if (destFile.exists() && !destFile.delete()) throw new IOException("Cannot replace cache");
      if (!partFile.renameTo(destFile)) throw new IOException("Cannot publish cache");
      metaFile.delete();
    } finally {
      connection.disconnect();
    }
  }
}
