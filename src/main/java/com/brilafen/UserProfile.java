/*
 * Shows the signed-in user's profile fetched from the server and offers logout, password change
 * and profile editing. findViews must run before getProfile, because it loads the "OBDPref"
 * preferences and builds the progress dialog that getProfile uses. getProfile queues one Retrofit
 * call and fills the three labels from the first record of the reply. Edit passes the labels'
 * current text to Update_Profile as its required extras. Both logout paths clear all stored
 * preferences before opening Login.
 */
package com.brilafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import extras.ApiService;
import extras.Config;

import models.UserProfileModel;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class UserProfile extends Activity {

	private TextView txtFullName, txtEmailID, txtCountry;
	private Button changePass, editProfile;
	ImageView logout;
	SharedPreferences preferences;

	/**
	 * Shown before the profile call and dismissed in both callbacks.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Config.setLang(this);
		setContentView(R.layout.activity_profile);
		findViews();
		getProfile();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item logs the user out and clears the back stack
		if (id == R.id.action_settings) {
			// clear() drops every stored key, not only userid, and commit() writes synchronously,
			// so the data is gone before Login starts.
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
			startActivity(new Intent(UserProfile.this, Login.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			finish();
			// finishAffinity needs API 16 and also closes the activities below this one in the
			// task; older versions rely on finish() and the intent flags alone.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				finishAffinity();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void findViews() {
		preferences = getSharedPreferences("OBDPref", MODE_PRIVATE);
		progressDialog = new ProgressDialog(UserProfile.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		logout = (ImageView) findViewById(R.id.logout);
		// The logout icon clears the same preferences but starts Login with NEW_TASK and
		// CLEAR_TASK, so Login replaces the whole task.
		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Config.playBeep(UserProfile.this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.clear();
				editor.commit();
				startActivity(new Intent(UserProfile.this, Login.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				finish();
			}
		});
		txtFullName = (TextView) findViewById(R.id.txtFullName);

		txtEmailID = (TextView) findViewById(R.id.txtEmailID);
		txtCountry = (TextView) findViewById(R.id.txtCountry);
		editProfile = (Button) findViewById(R.id.nextlayout);

		changePass = (Button) findViewById(R.id.changePass);

		changePass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Config.playBeep(UserProfile.this);
				startActivity(new Intent(UserProfile.this, ChangePassword.class));
			}
		});

		// Sends whatever the labels show; before the fetch succeeds they still hold their initial
		// text, which Update_Profile would then prefill.
		editProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Config.playBeep(UserProfile.this);
				startActivity(new Intent(UserProfile.this, Update_Profile.class)
						.putExtra("uname", txtFullName.getText().toString())
						.putExtra("email", txtEmailID.getText().toString())
						.putExtra("country", txtCountry.getText().toString()));
			}
		});

	}

	void getProfile() {
		// The dialog is not cancellable, so input is blocked until a callback dismisses it.
		progressDialog.show();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ApiService.BASE_URL)
				.addConverterFactory(GsonConverterFactory.create()).build();

		ApiService apiService = retrofit.create(ApiService.class);
		Call<UserProfileModel> call;
		// A missing userid falls back to "0" and is still sent.
		call = apiService.getUserProfile(preferences.getString("userid", "0"));
		call.enqueue(new Callback<UserProfileModel>() {

			@Override
			public void onFailure(Throwable t) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "server is unreachable please try again later.",
						Toast.LENGTH_LONG).show();

			}

			@Override
			public void onResponse(Response<UserProfileModel> response, Retrofit arg1) {
				progressDialog.dismiss();
				try {
					// Only status "1" fills the labels, and only from the first data record; an
					// empty list or a null body throws and ends in the generic toast, while other
					// statuses show the server's error_msg.
					if (response.body().getStatus().equals("1")) {
						Log.e("tag", response.message() + "         0");
						txtFullName.setText(response.body().getData().get(0).getName());
						txtEmailID.setText(response.body().getData().get(0).getEmail());
						txtCountry.setText(response.body().getData().get(0).getCountry());
					} else {
						Toast.makeText(UserProfile.this, response.body().getError_msg(), Toast.LENGTH_LONG).show();

					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "please_try_again", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

}
