/*
 * Signs a user in, or skips sign-in when a session is already stored. onCreate checks the IsLogin
 * flag in shared preferences and, when it is absent, shows a form whose button validates the email
 * and password locally before calling loginCall. loginCall sends the credentials and the stored
 * GCM registration id through a Retrofit ApiService. On status "1" it stores the user id and
 * IsLogin, opens Home and finishes; any other status shows the server's error message.
 */
package com.brilafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import extras.ApiService;
import extras.Config;

import models.LoginModel;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class Login extends Activity {

	private EditText edtEmail;
	private EditText edtPassword;
	ProgressDialog progressDialog;
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		preferences = getSharedPreferences(ApiService.Pref_Name, ApiService.Pref_Mode);
		// The IsLogin flag is written by a successful loginCall; return keeps the rest of onCreate
		// from inflating the form once Home has been started.
		if (preferences.getBoolean(ApiService.IsLogin, false)) {
			startActivity(new Intent(Login.this, Home.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_login);
		// Indeterminate and not cancelable, so the form cannot be submitted again while a request
		// is pending; both callbacks in loginCall dismiss it.
		progressDialog = new ProgressDialog(Login.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);

		edtEmail = (EditText) findViewById(R.id.edtEmail);
		edtPassword = (EditText) findViewById(R.id.edtPassword);

		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Config.playBeep(Login.this);
				// Checks stop at the first failure, which sets the error on that field and focuses
				// it; an email of only spaces fails here, and "a@" passes here but fails the
				// pattern below.
				if (edtEmail.getText().toString().trim().length() == 0) {
					edtEmail.setError("Email is required");
					edtEmail.requestFocus();
				} else if (!Patterns.EMAIL_ADDRESS.matcher(edtEmail.getText().toString()).matches()) {
					edtEmail.setError("Invalid Email ID");
					edtEmail.requestFocus();
				} else if (edtPassword.getText().toString().trim().length() == 0) {
					edtPassword.setError("Password is required");
					edtPassword.requestFocus();
				} else {
					progressDialog.show();
					loginCall();
				}
			}
		});
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Config.playBeep(Login.this);
				startActivity(new Intent(Login.this, Register.class));
			}
		});
		findViewById(R.id.forgot).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Config.playBeep(Login.this);
				startActivity(new Intent(Login.this, ForgotPass.class));
			}
		});
	}

	void loginCall() {
		// A new client is built on every login, with Gson mapping the reply onto LoginModel.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ApiService.BASE_URL)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		ApiService apiService = retrofit.create(ApiService.class);

		Call<LoginModel> call = apiService.getLogin(edtEmail.getText().toString(), edtPassword.getText().toString(),
				preferences.getString(ApiService.GCM_Registered_id, ""));

		// The reply arrives in one of the two callbacks, and each dismisses the dialog first.
		call.enqueue(new Callback<LoginModel>() {
			@Override
			public void onResponse(Response<LoginModel> response, Retrofit retrofit) {
				progressDialog.dismiss();
				try {
					// A null body, a null status or an empty data array throws, and the catch
					// below turns that into a generic toast.
					if (response.body().getStatus().equals("1")) {
						// commit writes synchronously, so the flag is stored before Home starts.
						preferences.edit()
								.putString(ApiService.User_ID, response.body().getData()[0].id)
								.putBoolean(ApiService.IsLogin, true)
								.commit();
						startActivity(new Intent(Login.this, Home.class));
						finish();
					} else {
						Toast.makeText(Login.this, response.body().getError_msg(), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), "please_try_again", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable t) {
				progressDialog.dismiss();
				Toast.makeText(getApplicationContext(), "server is unreachable please try again later.",
						Toast.LENGTH_LONG).show();
			}
		});
	}

}
