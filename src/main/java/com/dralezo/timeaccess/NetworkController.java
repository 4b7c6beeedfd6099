/*
 * Declares the app's HTTP API for Retrofit, which turns each method into a Call that callers run
 * with enqueue or execute; MainActivity gets an implementation from RetrofitClientInstance and
 * uses login. Apart from the login, email, OTP, password-reset and online-status calls, each
 * method takes an Authorization header and an email header whose values are sent as given. Bodies
 * are Gson JsonObjects and most replies are parsed back into JsonObject. The multipart uploads and
 * the report file return the raw ResponseBody instead, and the rotational report returns no body.
 */
package com.dralezo.timeaccess;

import com.google.gson.JsonObject;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface NetworkController {

    /**
     * MainActivity sends "email" and "password" here and reads "ok" plus data.email, data.token
     * and data.terminal_no from the reply.
     */
    @POST("/client/auth2")
    Call<JsonObject> login(
            @Body JsonObject body
    );

    /**
     * Carries no Authorization or email header, so it can be called before any token exists.
     */
    @POST("/client/getmyemail")
    Call<JsonObject> sendEmail(
            @Body JsonObject body
    );

    @POST("/client/getmyotp")
    Call<JsonObject> sendOTP(
            @Body JsonObject body
    );

    /**
     * Paths starting with "/" are resolved from the host root of the base URL, discarding any path
     * the base URL has.
     */
    @POST("/client/tz")
    Call<JsonObject> postTz(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("/client2")
    Call<JsonObject> getClient(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @GET("/client/registered_user2")
    Call<JsonObject> getRegisteredUser(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    /**
     * Unauthenticated like login; the body's keys are chosen by the caller.
     */
    @POST("/client/resetmypassword")
    Call<JsonObject> resetPass(
            @Body JsonObject body
    );

    /**
     * Same path as postRegisteredUser below; only the HTTP method tells the server which action to
     * take.
     */
    @PATCH("/client/registered_user")
    Call<JsonObject> patchRegisteredUser(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/client/registered_user")
    Call<JsonObject> postRegisteredUser(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @HTTP(method = "DELETE", path = "/client/delete_registered", hasBody = true)
    Call<JsonObject> deleteRegistered(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/client/daily_report")
    Call<JsonObject> dailyRep(@Header("Authorization") String authorization, @Header("email") String email, @Body JsonObject body);

    @POST("/client/ranged_report")
    Call<JsonObject> MonthlyRep(@Header("Authorization") String authorization, @Header("email") String email, @Body JsonObject body);

    /**
     * Call<Void> discards the response body, so callers can only inspect the status code and
     * headers.
     */
    @POST("/client/rotational_report")
    Call<Void> rotationalReport(@Header("Authorization") String authorization, @Header("email") String email, @Body JsonObject body);

    @GET("/client/stats")
    Call<JsonObject> getStats(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @POST("/client/change_email1")
    Call<JsonObject> sendEmailOTP(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/client/change_email2")
    Call<JsonObject> validateEmailOTP(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/client/daily_mail_sched")
    Call<JsonObject> postSchedule(@Header("Authorization") String authorization, @Header("email") String email, @Body JsonObject body);

    @GET("/client/daily_mail_sched")
    Call<JsonObject> getSchedule(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @GET("/client/total_users")
    Call<JsonObject> getTotalUsers(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @Multipart
    @POST("upload_users")
    Call<ResponseBody> upload_user_csv(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Part("enctype") RequestBody enctype,
            @Part MultipartBody.Part file
    );
    /**
     * Same multipart layout as upload_user_csv, but this path starts with "/", so it resolves from
     * the host root.
     */
    @Multipart
    @POST("/client/upload_log")
    Call<ResponseBody> upload_glog(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Part("enctype") RequestBody enctype,
            @Part MultipartBody.Part file
    );

    @POST("/client/set_default_password")
    Call<JsonObject> Setdefault(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("/user")
    Call<JsonObject> getUsers(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    /**
     * No leading slash here, unlike postPunch's neighbours, so the URL is relative to the base
     * URL's path; both forms match only when the base URL has no extra path.
     */
    @GET("client/manual_punch2")
    Call<JsonObject> getPunch(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @POST("client/manual_punch2")
    Call<JsonObject> postPunch(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("client/backdate_correction")
    Call<JsonObject> getBackDatePunch(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    /**
     * The GET above uses the relative "client/backdate_correction" and this POST the absolute
     * form, so they reach the same URL only when the base URL ends at the host.
     */
    @POST("/client/backdate_correction")
    Call<JsonObject> postBackDatePunch(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    /**
     * The massassign calls share one pattern: an authenticated POST whose JSON body names what to
     * assign and to whom.
     */
    @POST("/massassign/shift")
    Call<JsonObject> assignShift(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/client/auto_approve_mp")
    Call<JsonObject> postAutoApprove(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/add_user")
    Call<JsonObject> add_user(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("client/FAQ")
    Call<JsonObject> getFAQ(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @GET("/client/unreg_users")
    Call<JsonObject> getUnregisteredUser(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @HTTP(method = "DELETE", path = "/client/delete_unregistered", hasBody = true)
    Call<JsonObject> deleteUnregistered(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("/client/shifts")
    Call<JsonObject> getShifts(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @POST("/client/shifts")
    Call<JsonObject> postShifts(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @PATCH("/client/shifts")
    Call<JsonObject> patchShifts(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @HTTP(method = "DELETE", path = "/client/delete_shift", hasBody = true)
    Call<JsonObject> deleteShift(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("/client/department")
    Call<JsonObject> getDepartments(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @POST("/client/department")
    Call<JsonObject> postDepartment(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @HTTP(method = "DELETE", path = "/client/delete_department", hasBody = true)
    Call<JsonObject> deleteDept(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("/declaringholiday")
    Call<JsonObject> getHolidays(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @POST("/declaringholiday")
    Call<JsonObject> declareHoliday(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    /**
     * Deletion here is a POST to its own path, not a DELETE on "/declaringholiday".
     */
    @POST("/delete_holiday")
    Call<JsonObject> deleteHoliday(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("/client/locations")
    Call<JsonObject> getLocations(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @POST("/client/locations")
    Call<JsonObject> postLocation(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @HTTP(method = "DELETE", path = "/client/delete_location", hasBody = true)
    Call<JsonObject> deleteLoc(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/massassign/attendance")
    Call<JsonObject> assignBackDatePunch(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/massassign/loc")
    Call<JsonObject> assignLoc(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/massassign/cph")
    Call<JsonObject> assignCPH(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/massassign/dep")
    Call<JsonObject> assignDep(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("/client/toggle_door")
    Call<JsonObject> toggleDoor(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    /**
     * Only the email header is sent; no Authorization value is required.
     */
    @GET("/online_status")
    Call<JsonObject> getStatus(
            @Header("email") String email
    );

    @POST("/client/fcm_token")
    Call<JsonObject> setToken(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    /**
     * The device id is appended as the query parameter device_id; Retrofit leaves it out of the
     * URL when the value is null.
     */
    @GET("/client/delete_fcm")
    Call<JsonObject> deleteFCMToken(
        @Header("Authorization") String authorization,
        @Header("email") String email,
        @Query("device_id") String deviceId
    );

    @Streaming
    @POST("/client/get_report_file")
    Call<ResponseBody> getFile(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("client/task")
    Call<JsonObject> get_task(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @POST("/client/task")
    Call<JsonObject> post_task(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @GET("/client/get_report_history")
    Call<JsonObject> getReports(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @GET("client/expense")
    Call<JsonObject> getexpense(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    /**
     * Sent as POST despite the method name; the server sees the same method as any other POST to
     * this path.
     */
    @POST("/client/expense")
    Call<JsonObject> patchexpense(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    @POST("/client/credit_request")
    Call<JsonObject> patchcreditrequest(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body
    );

    /**
     * GET and POST share the path "client/credit_request", but the GET is relative and the POST
     * absolute.
     */
    @GET("client/credit_request")
    Call<JsonObject> requested_credit(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @GET("client/leave_request")
    Call<JsonObject> requested_leave(
            @Header("Authorization") String authorization,
            @Header("email") String email
    );

    @POST("/client/leave_request")
    Call<JsonObject> postleaverequest(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body)
               ;

    /**
     * Uses PUT on the same path that postleaverequest POSTs to; the HTTP method is what separates
     * the two actions.
     */
    @PUT("/client/leave_request")
    Call<JsonObject> patchleaverequest(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body)
               ;

    /**
     * Authenticated POST like the others; the JSON body is passed through unchanged from the
     * caller.
     */
    @POST("/client/issue_chat_notif")
    Call<JsonObject> sendChatNotification(
            @Header("Authorization") String authorization,
            @Header("email") String email,
            @Body JsonObject body)
                 ;
}
