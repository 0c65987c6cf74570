/*
 * Holds fixed endpoint strings. API_URL is built when the class loads from BASE_URL and
 * SERVER_NAME, and it ends with '?' so that callers can append query parameters such as
 * 'h=ConfigHandler'.
 */
package com.bravavia.zanzan.data;

public class ApiUrls {
    public static final String BASE_URL = "https://api.service.example/";
    public static final String SERVER_NAME = "gdnserver";

    public static final String CHAT_BASE_URL = "https://chat.service.example/chatapi/chat/";

    public static final String API_URL = BASE_URL + SERVER_NAME + "/api.s?";
    public static final String FILE_UPLOAD_URL =
            "https://files.service.example/filesystem/file.s";
}
