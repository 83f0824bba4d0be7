/*
 * Collects registration details, checks them on the device and posts them to the server through
 * Retrofit. The click handler checks the fields in order and stops at the first problem, marking
 * and focusing that field. Only a fully valid form shows the progress dialog and calls
 * Registercall. Both callback paths dismiss the dialog first; a status of "1" then opens Login,
 * and any other result shows the server's message or a generic one.
 */
package com.brilafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import extras.ApiService;
import extras.Config;

import models.RegisterModel;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class Register extends Activity {

	private Button btnRegister;
	private EditText name;
	private EditText email;
	private EditText Password;
	private EditText confPassword;
	private EditText country;
	ProgressDialog progressDialog;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Config.setLang(this);
		super.onCreate(savedInstanceState);
		getActionBar().setTitle("Register");

		setContentView(R.layout.activity_register);
		findViews();
		progressDialog = new ProgressDialog(Register.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);

		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Config.playBeep(Register.this);
				// Validate the form before sending the registration request.
				if (name.getText().toString().trim().length() == 0) {
					name.setError("Name is required");
					name.requestFocus();
				} else if (email.getText().toString().trim().length() == 0) {
					email.setError("Email is required");
					email.requestFocus();
				} else if (!Patterns.EMAIL_ADDRESS.matcher(email
						.getText().toString()).matches()) {
					email.setError("Invalid Email ID");
					email.requestFocus();
				} else if (Password.getText().toString().trim().length() == 0) {
					Password.setError("Password is required");
					Password.requestFocus();
				} else if (confPassword.getText().toString().trim().length() == 0) {
					confPassword.setError("Confirm password is required");
					confPassword.requestFocus();
				} else if (!confPassword.getText().toString().trim()
						.equals(Password.getText().toString().trim())) {
					confPassword
							.setError("Password does not match the Confirm password");
					confPassword.requestFocus();
				} else if (country.getText().toString().trim().length() == 0) {
					country.setError("Country name is required");
					country.requestFocus();
				} else {
					// The dialog cannot be cancelled, so the form stays blocked until a callback
					// dismisses it.
					progressDialog.show();
					Registercall();
				}

			}
		});

	}

	private void findViews() {
		name = (EditText) findViewById(R.id.uname);
		email = (EditText) findViewById(R.id.email);
		Password = (EditText) findViewById(R.id.Password);
		confPassword = (EditText) findViewById(R.id.confPassword);
		country = (EditText) findViewById(R.id.country);
		btnRegister = (Button) findViewById(R.id.btnLogin);
	}

	/**
	 * Builds a new Retrofit client on every submit and sends name, email, password and country
	 * exactly as typed, without trimming.
	 */
	void Registercall() {
		
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(ApiService.BASE_URL)
				.addConverterFactory(GsonConverterFactory.create())
				.build();

		ApiService apiService = retrofit.create(ApiService.class);

		Call<RegisterModel> call = apiService.getregister(name
				.getText().toString(), email.getText().toString(), Password
				.getText().toString(), country.getText().toString());

		call.enqueue(new Callback<RegisterModel>() {
			@Override
			public void onResponse(Response<RegisterModel> response,
					Retrofit retrofit) {
				progressDialog.dismiss();
				// A null body or a null status throws here and falls into the catch, which shows a
				// generic retry toast.
				try {
					if ((response.body().getStatus()) .equals("1")) {
						Log.e("tag", response.message() + "         0");
						Toast.makeText(
								Register.this,
								"Registeration Successfull,Please Login to Continue.",
								Toast.LENGTH_LONG).show();
						// Login opens on top of this screen; this screen is not finished.
						startActivity(new Intent(Register.this, Login.class));
					} else {
						Toast.makeText(Register.this,
								response.body().getError_msg(),
								Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"please_try_again", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable t) {
				// Runs when no response arrives; the dialog is dismissed first so the form can be
				// used again.
				progressDialog.dismiss();

				Toast.makeText(getApplicationContext(),
						"server is unreachable please try again later.",
						Toast.LENGTH_LONG).show();
			}
		});

	}

}
