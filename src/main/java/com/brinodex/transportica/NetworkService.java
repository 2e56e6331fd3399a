/*
 * Declares the Retrofit calls to the app server, all of them form-encoded POSTs. BASE_SERVER_URL
 * adds a host prefix in debug builds. getFile is marked @Streaming, so its body is read from the
 * connection rather than buffered whole in memory.
 */
package com.brinodex.transportica;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface NetworkService {
    String BASE_SERVER_URL =  "https://" + (BuildConfig.DEBUG_MODE ? "next." : "") + "app-server.example/";
    @FormUrlEncoded
    @POST("/getVersionDiff")
    Call<ResponseBody> getVersionDiff(@Field("version") String version, @Field("language") String language);
    @FormUrlEncoded
    @POST("/getFile")
    @Streaming
    Call<ResponseBody> getFile(@Field("filename") String filename);
    @FormUrlEncoded
    @POST("/registerPushToken")
    Call<ResponseBody> registerPushToken(@Field("clientId") String clientId, @Field("pushToken") String pushToken);
}
