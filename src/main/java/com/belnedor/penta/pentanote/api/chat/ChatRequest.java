package com.belnedor.penta.pentanote.api.chat;

/**
 * The JSON body of ApiService.chatCompletion. Nothing in the app builds one yet, so it carries no
 * fields of its own.
 */
public class ChatRequest {
}
