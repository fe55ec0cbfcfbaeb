/*
 * Declares a Retrofit interface. Two GET calls fetch raw response bodies from full URLs given per
 * call. One POST sends a ChatRequest and has Gson parse the reply into a ChatResponse.
 */
package com.belnedor.penta.pentanote.api;

import com.belnedor.penta.pentanote.api.chat.ChatRequest;
import com.belnedor.penta.pentanote.api.chat.ChatResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    @GET
    Call<ResponseBody> downloadFontFile(
            @Url String fontUrl
    );

    @GET
    Call<ResponseBody> downloadWallpaperFile(
            @Url String wallpaperUrl
    );

    /**
     * The path is resolved against the Retrofit base URL, and the apiKey string is sent verbatim
     * as the Authorization header.
     */
    @POST(ApiEndPoint.CHAT_COMPLETION)
    Call<ChatResponse> chatCompletion(
            @Header("Authorization") String apiKey,
            @Body ChatRequest body
    );
}
