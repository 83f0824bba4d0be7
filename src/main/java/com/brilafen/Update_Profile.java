/*
 * Edits the signed-in user's name, email and country and sends them to the profile-update
 * endpoint. The launching intent must carry the "uname", "email" and "country" extras that prefill
 * the fields; UserProfile supplies them. A click checks the fields in order, then shows a blocking
 * progress dialog and queues a Retrofit call. Its callback closes the dialog and either opens Home
 * or shows the server's message.
 */
package com.brilafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import extras.ApiService;
import extras.Config;

import models.UpdateProfileModel;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class Update_Profile extends Activity {

	private EditText name, email, country;
	private Button btnUpdate;
	SharedPreferences preferences;
	ProgressDialog progressDialog;
	/**
	 * Values from the launching intent, used only to prefill the fields.
	 */
	String strcountry, stremail, strname;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);

		findViews();
		// Same preferences file that UserProfile reads; its "userid" entry names the user in the
		// request.
		preferences = getSharedPreferences("OBDPref", MODE_PRIVATE);
		// Not cancellable, so the screen stays blocked until a callback dismisses it.
		progressDialog = new ProgressDialog(Update_Profile.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);

		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Config.playBeep(Update_Profile.this);
				// Only the first failing field gets an error and focus on each click. Name, email
				// and country are checked after trimming, but the pattern test runs on the raw
				// email text, so leading or trailing spaces make it fail as invalid.
				if (name.getText().toString().trim().length() == 0) {
					name.setError("Name is required");
					name.requestFocus();
				} else if (email.getText().toString().trim().length() == 0) {
					email.setError("Email is required");
					email.requestFocus();
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
					email.setError("Invalid Email ID");
					email.requestFocus();
				} else if (country.getText().toString().trim().length() == 0) {
					country.setError("Country name is required");
					country.requestFocus();
				} else {
					progressDialog.show();
					updateProfileCall();
				}
			}
		});

	}

	private void findViews() {
		name = (EditText) findViewById(R.id.uname);
		email = (EditText) findViewById(R.id.email);
		country = (EditText) findViewById(R.id.country);
		btnUpdate = (Button) findViewById(R.id.btnLogin);
		// getExtras() is used without a check, so this screen must be started with these extras.
		strcountry = getIntent().getExtras().getString("country");
		stremail = getIntent().getExtras().getString("email");
		strname = getIntent().getExtras().getString("uname");
		name.setText(strname);
		email.setText(stremail);
		country.setText(strcountry);
	}

	void updateProfileCall() {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ApiService.BASE_URL)
				.addConverterFactory(GsonConverterFactory.create()).build();

		ApiService apiService = retrofit.create(ApiService.class);
		Call<UpdateProfileModel> call;
		// A missing userid falls back to "0"; the field text is sent untrimmed, as typed.
		call = apiService.updateUserProfile(preferences.getString("userid", "0"), name.getText().toString(),
				email.getText().toString(), country.getText().toString());
		call.enqueue(new Callback<UpdateProfileModel>() {

			@Override
			public void onFailure(Throwable t) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "server is unreachable please try again later.",
						Toast.LENGTH_LONG).show();

			}

			@Override
			public void onResponse(Response<UpdateProfileModel> response, Retrofit arg1) {
				progressDialog.dismiss();
				try {
					// Status "1" means success and any other status shows error_msg; a null body
					// or status throws inside the try and ends in the generic toast.
					if (response.body().getStatus().equals("1")) {
						Log.e("tag", response.message() + "         0");
						Toast.makeText(Update_Profile.this, "Profile Updated, Thank you.", Toast.LENGTH_LONG).show();
						// Home is started without finishing this screen.
						startActivity(new Intent(Update_Profile.this, Home.class));
					} else {
						Toast.makeText(Update_Profile.this, response.body().getError_msg(), Toast.LENGTH_LONG).show();

					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "please_try_again", Toast.LENGTH_LONG).show();
				}

			}
		});
	}

}
