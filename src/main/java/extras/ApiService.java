/*
 * Declares the Retrofit endpoints for login, registration, password reset and change, profile view
 * and update, and device-ID registration, plus shared constants for the base URL and preference
 * keys. Each method returns an unexecuted Call, which the caller runs with execute or enqueue on
 * an implementation built from this interface. POST methods send form-encoded fields, GET methods
 * send query parameters, and every relative path resolves against BASE_URL.
 */
package extras;

import models.ForgotModel;
import models.LoginModel;
import models.RegisterModel;
import models.UpdateProfileModel;
import models.UserProfileModel;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ApiService {

    /**
     * Read once when the interface is initialised, so the obd.api.url system property must be set
     * before first use to override the default host.
     */
    String BASE_URL = System.getProperty("obd.api.url", "https://api-host.example/phpdemoz/odb2/api/");
    /**
     * Preference file name, mode and key names for values stored on the device; nothing in this
     * interface reads them.
     */
    final static String Pref_Name = "OBDPref";
    final static int Pref_Mode = 0;
    final static String IsLogin = "isLogin";
    final static String User_ID = "userid";
    final static String GCM_Registered_id = "GCM_Registered_id";
    final static String GCMProjectId = "YOUR_GCM_PROJECT_ID";
    final static String CAR_BRAND = "CAR_BRAND";
    final static String FREEZ_DATA = "FREEZ_DATA";

    @FormUrlEncoded
    @POST("login.php?")
    Call<LoginModel> getLogin(@Field("email") String email, @Field("password") String password, @Field("device_id") String device_id);

    @FormUrlEncoded
    @POST("register.php?")
    Call<RegisterModel> getregister(@Field("name") String name, @Field("email") String email, @Field("password") String password, @Field("country") String country);

    @GET("forgot.php?")
    Call<ForgotModel> getForgotPass(@Query("email") String email);

    @GET("view_profile.php?")
    Call<UserProfileModel> getUserProfile(@Query("user_id") String user_id);

    @FormUrlEncoded
    @POST("change_password.php?")
    Call<UserProfileModel> updatePassword(@Field("user_id") String user_id, @Field("old_password") String old_password, @Field("password") String password);

    /**
     * Sends the device ID as query parameters on a GET, and the response is parsed as
     * UserProfileModel.
     */
    @GET("notification.php?")
    Call<UserProfileModel> updateUserDeviceID(@Query("user_id") String user_id, @Query("device_id") String device_id);

    /**
     * Profile changes go as query parameters on a GET rather than form fields, so every value
     * appears in the request URL.
     */
    @GET("update_profile.php?")
    Call<UpdateProfileModel> updateUserProfile(@Query("user_id") String user_id, @Query("name") String name, @Query("email") String email, @Query("country") String country);

}
