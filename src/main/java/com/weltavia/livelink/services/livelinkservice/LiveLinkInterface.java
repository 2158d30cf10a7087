/*
 * Declares the Retrofit endpoints of the live-link backend: content upload and download, RTC
 * session and token creation, session and participant updates, participant groups, chat activity
 * and archives. Each method returns an unexecuted Call<ResponseBody>, so the caller must execute
 * or enqueue it and parse the raw body itself. Every method except getMeetingLink passes projectId
 * and projectName as query parameters. Every POST except upload sends a Map body, which the
 * Retrofit instance's converter serializes.
 */
package com.weltavia.livelink.services.livelinkservice;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * Paths that begin with a slash replace the base URL's path, while paths without one are resolved
 * relative to it. Both forms are used here, so changing the base URL affects them differently.
 */
public interface LiveLinkInterface {
    /**
     * Sends two parts, the full_name text part and the file part, so the caller builds both parts,
     * including the file's content type.
     */
    @Multipart
    @POST("/EnterpriseDesktop/LiveLink/SaveContent")
    Call<ResponseBody> upload(
            @Part("full_name") RequestBody fullName,
            @Part MultipartBody.Part file,
            @Query("sessionid") String sessionId,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );



    /**
     * Uses the same endpoint as upload but sends a serialized JSON map instead of multipart parts.
     */
    @POST("/EnterpriseDesktop/LiveLink/SaveContent")
    Call<ResponseBody> getContentId(
            @Body Map<String, Object> data,
            @Query("sessionid") String sessionId,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );



    /**
     * The headers are declared explicitly only here; the other JSON posts rely on the converter's
     * default content type.
     */
    @Headers({"Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("/IQLiveLink/Session/Create")
    Call<ResponseBody> getRTCSessionId(
            @Body Map<String, Object> data,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );


    /**
     * Requests a user token for an RTC session; the map body carries the identifiers the server
     * expects.
     */
    @POST("/IQLiveLink/Token/Create")
    Call<ResponseBody> getSessionUserTokenId(
            @Body Map<String, Object> data,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );

    @POST("/IQLiveLink/Session/Details")
    Call<ResponseBody> getSessionUsersDetail(
            @Body Map<String, Object> data,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );


    /**
     * The query key is spelled sessionid in lower case, the same as upload and
     * saveCapturedBase64Image; the download calls use sessionId.
     */
    @POST("/EnterpriseDesktop/livelink/GetUsersforLiveLink")
    Call<ResponseBody> getSessionUsersProfileInfo(
            @Body Map<String, Object> data,
            @Query("sessionid") String sessionId,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );



    /**
     * Passes size as a query value alongside the stream and session ids.
     */
    @GET("/IQLiveLink/Content/Download")
    Call<ResponseBody> getFile(
            @Query("streamId") String streamId,
            @Query("sessionId") String sessionId,
            @Query("size") long size,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );


    /**
     * Fetches stored content by the contentId a save call returned; the raw body holds the file
     * bytes.
     */
    @GET("/EnterpriseDesktop/Livelink/DownloadContent")
    Call<ResponseBody> getScreenCaptureFile(
            @Query("contentId") String contentId,
            @Query("sessionId") String sessionId,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );


    /**
     * The image travels inside the map body as a Base64 string, not as a multipart part.
     */
    @POST("/EnterpriseDesktop/FileIt/Files.iapi/SaveBase64ImageToDefault")
    Call<ResponseBody> saveCapturedBase64Image(
            @Body Map<String, Object> data,
            @Query("sessionid") String sessionId,
            @Query("projectId") long projectId,
            @Query("projectName") String projectName
    );
    @POST("/IQLiveLink/Project/GetSession")
    Call<ResponseBody> getSessionIdForProject(@Body Map<String, Object> data,
                                              @Query("projectId") long projectId,
                                              @Query("projectName") String projectName
    );

    @POST("/IQLiveLink/API/v1/Session/UpdateParticipantStatus")
    Call<ResponseBody> updateParticipantStatus(@Body Map<String, Object> data,
                                               @Query("projectId") long projectId,
                                               @Query("projectName") String projectName
    );
    /**
     * The path has no leading slash, so it is resolved relative to the base URL.
     */
    @POST("IQLiveLink/API/v1/Session/Update")
    Call<ResponseBody> updateNewUserToSession(@Body Map<String, Object> data,
                                               @Query("projectId") long projectId,
                                               @Query("projectName") String projectName
                                                );

    /**
     * inviteUserToSession and fireChatMessage post to the same dispatcher path; only the map
     * contents distinguish an invite from a chat message.
     */
    @POST("messagedispatcher")
    Call<ResponseBody> inviteUserToSession(@Body Map<String, Object> data,
                                              @Query("projectId") long projectId,
                                              @Query("projectName") String projectName
    );


    /**
     * The only call without project parameters; scheduleId is an int, not a long.
     */
    @GET("EnterpriseDesktop/LiveLink/GetMeetingLink")
    Call<ResponseBody> getMeetingLink(
            @Query("scheduleId") int scheduleId,
            @Query("sessionId") String sessionId
    );

    @POST("IQLiveLink/ParticipantGroup/Create")
    Call<ResponseBody> createGroup(@Body Map<String, Object> data,
                                           @Query("projectId") long projectId,
                                           @Query("projectName") String projectName);

    @POST("IQLiveLink/ParticipantGroup/Update")
    Call<ResponseBody> updateGroup(@Body Map<String, Object> data,
                                   @Query("projectId") long projectId,
                                           @Query("projectName") String projectName);

    /**
     * Uses the same Activity/Create endpoint as createActivity, but without a session id query.
     */
    @POST("IQLiveLink/API/v1/Activity/Create")
    Call<ResponseBody> saveChatMessage(@Body Map<String, Object> data,
                                       @Query("projectId") long projectId,
                                       @Query("projectName") String projectName);

    /**
     * Reads chat history back through the Activity endpoints that saveChatMessage writes to.
     */
    @POST("IQLiveLink/API/v1/Activity/GetAll")
    Call<ResponseBody> getChatInfo(@Body Map<String, Object> data,
                                       @Query("projectId") long projectId,
                                       @Query("projectName") String projectName);

    @POST("messagedispatcher")
    Call<ResponseBody> fireChatMessage(@Body Map<String, Object> data,
                                       @Query("projectId") long projectId,
                                       @Query("projectName") String projectName);

    @POST("IQLiveLink/API/v1/Archive/Create")
    Call<ResponseBody> createArchive(@Body Map<String, Object> data,
                                       @Query("projectId") long projectId,
                                       @Query("projectName") String projectName);

    /**
     * Same endpoint as saveChatMessage, with an additional sessionId query parameter.
     */
    @POST("IQLiveLink/API/v1/Activity/Create")
    Call<ResponseBody> createActivity(@Body Map<String, Object> data,
                                      @Query("sessionId") String sessionId,
                                     @Query("projectId") long projectId,
                                     @Query("projectName") String projectName);

}
