/*
 * Collects the old password, a new password and its confirmation, checks them locally and sends a
 * password update through ApiService. onCreate prepares a non-cancelable progress dialog, and
 * findViews wires the button. The click handler shows the dialog only when every check passes,
 * then calls updatePasswordCall, and both callbacks of that call dismiss the dialog. The user id
 * sent comes from "userid" in the "OBDPref" preferences.
 */
package com.brilafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import extras.ApiService;
import extras.Config;

import models.UserProfileModel;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class ChangePassword extends Activity {

	private EditText OldPassword, NewPassword, ConfirmPassword;
	private Button btnChange;
	ProgressDialog progressDialog;
	SharedPreferences preferences;

	@Override
	protected void onResume() {
		super.onResume();

	}

	@SuppressWarnings("static-access")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		preferences = getSharedPreferences("OBDPref",
				MODE_PRIVATE);
		super.onCreate(savedInstanceState);
		Config.setLang(this);
		setContentView(R.layout.activity_change_password);
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		findViews();

	}

	private void findViews() {
		preferences = getSharedPreferences("OBDPref",
				MODE_PRIVATE);
		OldPassword = (EditText) findViewById(R.id.uname);
		NewPassword = (EditText) findViewById(R.id.email);
		ConfirmPassword = (EditText) findViewById(R.id.country);
		btnChange = (Button) findViewById(R.id.btnLogin);

		btnChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Config.playBeep(ChangePassword.this);
				// The checks run in this order and stop at the first failure, which gets the error
				// and the focus. The match test compares trimmed text, so "abc " and "abc" count
				// as equal.
				if (OldPassword.getText().toString().trim().length() == 0) {
					OldPassword.setError("Password is required");
					OldPassword.requestFocus();
				} else if (NewPassword.getText().toString().trim().length() == 0) {
					NewPassword.setError("New Password is required");
					NewPassword.requestFocus();
				} else if (ConfirmPassword.getText().toString().trim()
						.length() == 0) {
					ConfirmPassword.setError("Confirm Password is required");
					ConfirmPassword.requestFocus();
				}

				else if (!ConfirmPassword.getText().toString().trim()
						.equals(NewPassword.getText().toString().trim())) {
					ConfirmPassword
							.setError("Password does not match the Confirm password");
					ConfirmPassword.requestFocus();
				} else {
					progressDialog.show();
					updatePasswordCall();
				}

			}
		});

	}

	void updatePasswordCall() {
		
		// A new Retrofit instance is built for each request, with Gson turning the reply into a
		// UserProfileModel. enqueue runs the call in the background and delivers the callbacks on
		// the main thread.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ApiService.BASE_URL)
				.addConverterFactory(GsonConverterFactory.create()).build();
		ApiService apiService = retrofit.create(ApiService.class);
		// If no "userid" is stored, the literal "0" is sent as the id.
		Call<UserProfileModel> call = apiService.updatePassword(
				preferences.getString("userid", "0"), OldPassword.getText()
						.toString(), NewPassword.getText().toString());
		call.enqueue(new Callback<UserProfileModel>() {

			@Override
			public void onFailure(Throwable arg0) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(),
						"server is unreachable please try again later.",
						Toast.LENGTH_LONG).show();

			}

			@Override
			public void onResponse(Response<UserProfileModel> response,
					Retrofit retrofit) {
				progressDialog.dismiss();

				// A status of "1" means success and opens Home. Any other status shows the
				// server's error message. An exception while reading the body or starting Home
				// ends in the generic toast.
				try {
					if (response.body().getStatus().equals("1")) {
						Log.e("tag", response.message() + "         0");
						try {
							Toast.makeText(ChangePassword.this,
									"Password Updated Successfully, Thank you.",
									Toast.LENGTH_LONG).show();
							startActivity(new Intent(ChangePassword.this,
									Home.class));

						} catch (Exception e) {
							Toast.makeText(getApplicationContext(),
									"please_try_again", Toast.LENGTH_LONG)
									.show();
						}

					} else
						Toast.makeText(ChangePassword.this,
								response.body().getError_msg(), Toast.LENGTH_LONG)
								.show();
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"please_try_again", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
