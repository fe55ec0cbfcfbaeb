/*
 * Gson maps a chat-completion JSON reply onto nested read-only classes: a list of choices, each
 * holding one message with a role and text content.
 */
package com.belnedor.penta.pentanote.api.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatResponse {

    /**
     * Stays null when the JSON has no choices field, so callers should check it before indexing.
     */
    @SerializedName("choices")
    private List<Choice> choices;

    public List<Choice> getChoices() {
        return choices;
    }

    public static class Choice {
        @SerializedName("message")
        private Message message;

        public Message getMessage() {
            return message;
        }

        public static class Message {

            @SerializedName("role")
            private String role;
            @SerializedName("content")
            private String content;

            // Getters only
            public String getRole() {
                return role;
            }

            public String getContent() {
                return content;
            }
        }
    }

}
