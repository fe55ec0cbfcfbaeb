/*
 * Holds two base URLs and the chat-completion path used by ApiService's POST annotation.
 */
package com.belnedor.penta.pentanote.api;

public class ApiEndPoint {

    public static final String DUMMY_BASE_URL = "https://example.com/";
    public static final String BASE_URL = "https://api.openai.com";
    public static final String CHAT_COMPLETION = "/v1/chat/completions";
}
