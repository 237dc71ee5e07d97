package com.lorranix.android.search.contact;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorranix.android.AppActivity;
import com.lorranix.android.data.BrandingInformation;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ProjectUtil;

import java.io.Serializable;

/**
 * Base of the contact forms: shows the subclass's layout (VIEW_ID) under the brand's header,
 * takes the listing, origin, brand and the e-mail being written from the intent, and on Send
 * checks the form (validForm) and sends it as a lead (submitForm).
 */
public abstract class ContactFormT2 extends AppActivity {

	/** The e-mail a contact form sends: recipient, subject, body and the tracking params of the lead. */
	public static class EmailInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		private final String to;
		private final String subject;
		private String body;
		private final String trackingParams;

		public EmailInfo(String to, String subject, String body, String trackingParams) {
			this.to = to;
			this.subject = subject;
			this.body = body;
			this.trackingParams = trackingParams;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		/** The "key=value" tracking params sent with the lead ("" when there are none). */
		public String getTrackingParams() {
			return trackingParams != null ? trackingParams : "";
		}
	}

	protected int VIEW_ID;
	protected String propId;
	protected String origin;
	protected String brandCode;
	protected EmailInfo email;
	protected SearchProvider searchprovider;

	/** Touching a field clears the error shown on it. */
	protected View.OnTouchListener clear = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			((EditText) v).setError(null);
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(VIEW_ID);
		propId = getIntent().getStringExtra("propId");
		origin = getIntent().getStringExtra("origin");
		brandCode = getIntent().getStringExtra("brandCode");
		email = (EmailInfo) getIntent().getSerializableExtra("email");
		if (email == null)
			email = new EmailInfo(null, null, "", null);
		searchprovider = SearchProvider.getInstance();
		EditText message = (EditText) findViewById(R.id.message);
		if (message != null)
			message.setText(email.getBody());

		BrandingInformation brand = SearchProvider.getHomeBrand();
		View header = findViewById(R.id.HeaderBar);
		if (brand != null && header != null) {
			header.setBackgroundColor(brand.getHeaderColor());
			Bitmap image = brand.getHeaderImage();
			if (image != null)
				((ImageView) header.findViewById(R.id.ImageView01)).setImageBitmap(image);
		}
	}

	/** The Send button: a form that passes its checks is sent. */
	public void onSubmit(View v) {
		if (validForm()) {
			EditText message = (EditText) findViewById(R.id.message);
			ProjectUtil.hideKeyboard(this, v);
			submitForm(ProjectUtil.textFromEntry((EditText) findViewById(R.id.name)),
					ProjectUtil.textFromEntry((EditText) findViewById(R.id.phone)),
					ProjectUtil.textFromEntry((EditText) findViewById(R.id.email)),
					message != null ? ProjectUtil.textFromEntry(message) : "");
		}
	}

	/** The Cancel button closes the form. */
	public void onCancel(View v) {
		finish();
	}

	/** Checks the fields, marking the first wrong one; true when the form can be sent. */
	protected abstract boolean validForm();

	/** Sends the form as a lead and tells the user how it went. */
	protected abstract void submitForm(String name, String phone, String email, String notes);
}
