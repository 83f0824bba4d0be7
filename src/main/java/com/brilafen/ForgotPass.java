/*
 * Asks for an email address, checks it, and requests a password reset through ApiService,
 * returning to Login when the server reports success. The click handler calls forgotcall only when
 * both checks pass. forgotcall shows the non-cancelable progress dialog and enqueues the request,
 * and each callback dismisses the dialog.
 */
package com.brilafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import extras.ApiService;
import extras.Config;

import models.ForgotModel;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class ForgotPass extends Activity {
	private EditText edtEmail;
	ProgressDialog progressDialog;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Config.setLang(this);
		getActionBar().setTitle("Forgot Password");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgotpass);
		progressDialog = new ProgressDialog(this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);

		edtEmail = (EditText) findViewById(R.id.edtEmail);

		findViewById(R.id.btnLogin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                      
                       Config.playBeep(ForgotPass.this);
						// The empty check trims the text but the pattern check does not. So an
						// address with surrounding spaces passes the first check and then fails
						// with "Invalid Email ID".
						if (edtEmail.getText().toString().trim().length() == 0) {
							edtEmail.setError("Email is required");
							edtEmail.requestFocus();
						} else if (!Patterns.EMAIL_ADDRESS.matcher(
								edtEmail.getText().toString()).matches()) {
							edtEmail.setError("Invalid Email ID");
							edtEmail.requestFocus();
						} else {
							forgotcall();
						}

					}
				});

	}

	void forgotcall() {
		progressDialog.show();
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ApiService.BASE_URL)
				.addConverterFactory(GsonConverterFactory.create()).build();
		ApiService apiService = retrofit.create(ApiService.class);
		Call<ForgotModel> call = apiService.getForgotPass(edtEmail.getText()
				.toString());
		call.enqueue(new Callback<ForgotModel>() {

			@Override
			public void onResponse(Response<ForgotModel> response, Retrofit retrofit) {
				progressDialog.dismiss();
				// The parsed body is logged as JSON before its status is read.
				Log.e("GSON", new Gson().toJson(response.body()));
				try {
					// A status of "1" shows the confirmation and opens Login, and any other status
					// shows the server's error_msg. If reading the body throws, the catch ends the
					// handler with the dialog already closed.
					if ((response.body().getStatus()).equals("1")) {
						Toast.makeText(ForgotPass.this,
								"Your Password is sent to your Email ID",
								Toast.LENGTH_LONG).show();
						startActivity(new Intent(ForgotPass.this, Login.class));
					} else
						Toast.makeText(ForgotPass.this,
								response.body().getError_msg(), Toast.LENGTH_LONG)
								.show();
				} catch (Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable arg0) {
				// A failed request lands here. The dialog is closed before the toast so the screen
				// can be used again.
				progressDialog.dismiss();
				Toast.makeText(ForgotPass.this,
						"Server is unreachable please try again",
						Toast.LENGTH_LONG).show();
			}
		});
	}
}
