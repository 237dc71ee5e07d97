/*
 * Contact form screen that keeps its parent's flow but supplies its own layout, field checks and
 * submit step. validForm checks the name, then the e-mail, then the optional phone, and stops at
 * the first bad field. submitForm sends the lead through a SearchRunnable and shows the server's
 * answer in an alert dialog.
 */
package com.lorranix.android.search.contact;

import android.view.View;
import android.widget.EditText;

import com.lorranix.android.lib.R;
import com.lorranix.android.search.SearchRunnable;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Response;

import java.net.URLEncoder;

public class ContactFormT5 extends ContactFormT2 {

	
	public ContactFormT5(){
		super();
		// Set after super() so that this layout, and not any value set during the parent's
		// construction, is the one in effect.
		VIEW_ID = R.layout.contact_form_5;		
	}
	@Override
	protected boolean validForm(){
		boolean isValid=false;
		EditText email = (EditText)findViewById(R.id.email);
		EditText name = (EditText)findViewById(R.id.name);
		EditText phone = (EditText)findViewById(R.id.phone);
		email.setOnTouchListener(clear);
		name.setOnTouchListener(clear);
		phone.setOnTouchListener(clear);
		String phoneStr = ProjectUtil.textFromEntry(phone);
		String emailStr = ProjectUtil.textFromEntry(email);
		String nameStr = ProjectUtil.textFromEntry(name);
		// Each failing check focuses its field, shows the message on it and returns false at once,
		// so one call shows at most one error.
		if (nameStr == null || nameStr.length() < 1)
		{
			name.requestFocus();
			name.setError("Name cannot be empty.");
			
			return isValid;
		}
		else if(!ProjectUtil.isValidName(nameStr)){
			name.requestFocus();
			name.setError("Please enter your first and last name.");
			
			return isValid;
		}
		
		if (emailStr == null || emailStr.length() < 1)
		{
			email.requestFocus();
			email.setError("E-mail cannot be empty.");
			return isValid;
		}
		else if(!ProjectUtil.isValidEmail(emailStr)){
			email.requestFocus();
			email.setError("E-mail is not valid.");
			return isValid;
		}
		// Phone is optional; only validate when something was entered
		if(phoneStr != null && phoneStr.length() > 0){
			
			// The pattern asks for exactly ten digits, with no spaces or dashes.
			if(!ProjectUtil.isValidData(phoneStr,"\\d{10}")){
				phone.requestFocus();
				phone.setError("Please enter a valid 10 digit phone number.");
				return isValid;
			}
		}
		
			isValid=true;
		
		return isValid;
	}
	
	@Override
	public void onCancel(View v){
		finish();
	}
	
	@Override
	protected void submitForm(final String nameStr,final String phoneStr,final String emailStr,final String notes){
		SearchRunnable sr = new SearchRunnable(this,1,"Submitting form....") {
			Response response=null;
			@Override
			protected void doneLoading() {
				email.setBody(notes);
				// A null response and any message other than "Successful" (letter case ignored)
				// both count as failure. Only the success branch passes true to the dialog.
				if(response==null || !"Successful".equalsIgnoreCase(response.getMessage()))
					ProjectUtil.doAlertDialog("Error in sending, Please try again!", ContactFormT5.this, false);
				else					
					ProjectUtil.doAlertDialog("Message sent.", ContactFormT5.this, true);
			}
			
			@Override
			protected void doSearch() {
					// Each field is sent as "key=value" only when non-empty, otherwise as "". Only
					// e-mail (which may hold a '+') and notes are URL-encoded here. All four strings must be non-null, or length()
					// throws NullPointerException.
					response = searchprovider.trackLead(nameStr.length()>0?"name="+nameStr:"", 
							phoneStr.length()>0?"phone="+phoneStr:"",
							emailStr.length()>0?"email="+URLEncoder.encode(emailStr):"",
							notes.length()>0?"message="+URLEncoder.encode(notes):"",
							propId!=null && propId.length()>0?"propId="+propId:"",
									email.getTrackingParams(),
									"origin="+origin,
									"leadBrand="+brandCode
					);
				
			}						
			
		};
		// doneLoading reads the response field that doSearch stored in this runnable, so the two
		// overrides share that state.
		sr.go();
	}
	
	}
