/*
 * Builds and sends a group invite from one group chosen in a spinner and up to five phone numbers.
 * The spinner lists only group-book entries of type 2, and the optional "idx" extra preselects a
 * position in that list. Numbers are typed into five numeric fields or picked from contacts; a
 * picked number is reduced to 10 digits and placed in the first empty field. OK sends the invite
 * only when at least one field holds exactly 10 characters and no other non-empty field has a
 * different length. Cancel returns RESULT_CANCELED.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lornevex.android.apps.lifering.groupdistress.R;

import java.util.LinkedList;
import java.util.List;

import app.protocol.message.GroupInviteMessage;
import app.messages.GroupBook;
import app.messages.GroupInfo;
import app.messages.Label;
import app.messages.LocationInit;
import app.messages.UpperKey;

public class GroupInviteActivity extends BaseActivity {
	
	Spinner groupSpinner;
	private EditText phone1;
	private EditText phone2;
	private EditText phone3;
	private EditText phone4;
	private EditText phone5;
	private Button okButton, cancelButton, contactsButton;
	/**
	 * Taken once when the activity object is constructed and used by the OK handler.
	 */
	LifeRingApplication app = LifeRingApplication.getInstance();

	final View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {	
			if (view.getId() == R.id.ok) {
				
                final GroupInviteMessage invite = new GroupInviteMessage();
                
                // If setting the group label, own identity or envelope header throws, the click
                // ends silently and the activity stays open.
                try {
                	invite.setGroupInfo( new Label( groupSpinner.getSelectedItem().toString() ) );
                	invite.setInviterInfo( app.getConfig().getOwnIdentity() );
                	invite.setHeader( app.getMessageProcessor().buildEnvelope(false) );
                } catch (Exception ex) {               	
                	// Failure.. do nothing
                	return;
                }	

                boolean validParticipant = false;
                boolean invalidParticipant = false;

                try {
                	// Each field is checked on its own. A field of exactly 10 characters is added
                	// as a participant, and any other non-empty length marks the invite invalid.
                	// An exception while adding is swallowed and leaves both flags unchanged.
                	if (phone1.getText().toString().length() == 10) {
                		invite.addParticipant( new UpperKey( phone1.getText().toString() ) );
                		validParticipant = true;
                	} else if (phone1.getText().toString().length() > 0)
                		invalidParticipant = true;
                } catch (Exception e) { }               	
                
                try {
                	if (phone2.getText().toString().length() == 10) {
                		invite.addParticipant( new UpperKey( phone2.getText().toString() ) ); 
                		validParticipant = true;
                	} else if (phone2.getText().toString().length() > 0)
                		invalidParticipant = true;
                } catch (Exception e) { }      
                
                try {
                	if (phone3.getText().toString().length() == 10) {
                		invite.addParticipant( new UpperKey( phone3.getText().toString() ) ); 
                		validParticipant = true;
                	} else if (phone3.getText().toString().length() > 0)
                		invalidParticipant = true;
                } catch (Exception e) { }      
                
                try {
                	if (phone4.getText().toString().length() == 10) {
                		invite.addParticipant( new UpperKey( phone4.getText().toString() ) ); 
                		validParticipant = true;
                	} else if (phone4.getText().toString().length() > 0)
                		invalidParticipant = true;
                } catch (Exception e) { }      
                
                try {
                	if (phone5.getText().toString().length() == 10) {
                		invite.addParticipant( new UpperKey( phone5.getText().toString() ) );
                		validParticipant = true;
                	} else if (phone5.getText().toString().length() > 0)
                		invalidParticipant = true;
                } catch (Exception e) { }   
                
				// For example, one 10-character field plus one 3-character field shows the toast
				// and sends nothing. When the check passes, the invite is sent and then
				// sendGroupAdmin is called.
				if (validParticipant && !invalidParticipant ) {
	                app.getMessageProcessor().sendGroupMessage(invite);
	                app.getMessageProcessor().sendGroupAdmin(0, 0, 0, null, null);
				} else {
					if (invalidParticipant) {
						Toast.makeText(GroupInviteActivity.this, "Ten digit phone number required", Toast.LENGTH_SHORT).show();
					}
					// With every field empty, neither flag is set, so it returns with no toast and
					// the activity stays open.
					return;
				}
			} else if( view.getId() == R.id.cancel ) {
				// Sets the cancel result, then falls through to finish() below.
				Intent iGroup = new Intent();
				GroupInviteActivity.this.setResult(RESULT_CANCELED,iGroup);
			} else {
				if( view.getId() == R.id.contacts ) {
					GroupInviteActivity.this.pickContact();
				}
				// The contacts button and any other view return here without finishing.
				return;
			}
			// Reached only after a successful send or a cancel.
			GroupInviteActivity.this.finish();
		}
	};

	/**
	 * Fields are tried in order 1 to 5. When all five already hold text, the number is dropped and
	 * a toast is shown.
	 */
	private void fillFirstEmptyPhone(String phone) {
		EditText target = null;
		if (phone1 != null && phone1.length() == 0) target = phone1;
		else if (phone2 != null && phone2.length() == 0) target = phone2;
		else if (phone3 != null && phone3.length() == 0) target = phone3;
		else if (phone4 != null && phone4.length() == 0) target = phone4;
		else if (phone5 != null && phone5.length() == 0) target = phone5;
		if (target == null) {
			Toast.makeText(this, "Only 5 participants allowed per group invitation", Toast.LENGTH_SHORT).show();
			return;
		}
		target.setText(phone);
	}

	/**
	 * Needs the five fields already found, so onCreate calls it after the findViewById lookups.
	 * Returning true for KEYCODE_ENTER consumes the key, so Enter does nothing in these fields.
	 */
	private void setupPhoneFields() {
		EditText[] fields = new EditText[] { phone1, phone2, phone3, phone4, phone5 };
		for (EditText field : fields) {
			field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
			// Swallow Enter key presses
			field.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
					if (keyCode == android.view.KeyEvent.KEYCODE_ENTER) {
						return true;
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * The adapter is given the list while it is still empty; the ArrayAdapter reads that same
	 * list, so names added below appear once it is set. idx indexes the filtered type-2 list and
	 * is applied only when above 0, so -1 or 0 leaves the first item selected. Any failure leaves
	 * the spinner unset or partly filled.
	 */
	public void loadGroups(int idx) {
		try {
			groupSpinner = (Spinner) findViewById( R.id.groups);
			
			List<String> items = new LinkedList<String>();
		    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
		    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    
			final GroupBook groupBook = LocationInit.getGroupBook(); 
			int numberInGroup = groupBook.getEntryCount();
			for (int x = 0; x < numberInGroup; x++) {								
				
				GroupInfo group = null;
				String name = null;
				try {
					group = groupBook.getEntry(x);
					name = group.getIdentity().getName();
					if (name == null || group == null) continue;
				} catch (Exception ex) {
					continue;					
				}
				
				try {
					// Only entries whose type is 2 are offered; a failure here shows a toast and
					// moves on to the next entry.
					if (group.getType() == 2L) 
						items.add(name);
				} catch (Exception exx) {
					try {
						Toast.makeText(this, "Error Spinner Add: "+exx.getMessage(), Toast.LENGTH_SHORT).show();
					} catch (Exception exxx) { }
				}
			}		
			
			groupSpinner.setAdapter(dataAdapter);	
			if (idx>0) groupSpinner.setSelection(idx);
		} catch (Exception e) {
		}
		
	}
	
	public void pickContact() {
	    // Create an intent with action as ACTION_PICK
 
	    Intent intent = new Intent(Intent.ACTION_PICK);
	    // Sets the type as phone/number
	    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
	    // Starts the picker with request code 1, which onActivityResult checks, and only when some
	    // app can handle the pick intent.
	    if (intent.resolveActivity(getPackageManager()) != null) {
	    	startActivityForResult(intent, 1);
	    }
	}

	// Listen for result
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (reqCode == 1 && resultCode == RESULT_OK) {	  	    
	        Cursor cursor = null;
	        try {
	    	    Uri contactData = data.getData();
	    	    String[] projections = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
	    	    cursor = getContentResolver().query(contactData, projections, null, null, null);
	    		
	    	    // Only the first returned row's NUMBER column is read.
	    	    if (cursor != null && cursor.moveToFirst()) {
	    	        int indexNumber = cursor.getColumnIndex(projections[0]);
	    	        String number = cursor.getString(indexNumber);
	    	        // A trimmed value of exactly 10 characters is used as is, and one of 11
	    	        // characters loses its first character.
	    	        if (number != null && number.trim().length() == 10) {
	    	        	number = number.trim();
		    	        fillFirstEmptyPhone(number);
		    	        return;
	    	        } else if (number != null && number.trim().length() == 11) {
	    	        	number = number.trim().substring(1); // Remove 1
		    	        fillFirstEmptyPhone(number);
		    	        return;
	    	        }	    	        
	    	        
	    	        // Otherwise only digit characters are kept; for example, "(012) 345-6789"
	    	        // becomes "0123456789". The regex matches any single character that is not a
	    	        // digit, so those are skipped.
	    	        try {
		    	        // Get only numbers
		    	        StringBuilder sb = new StringBuilder();
		    	        if (number != null) {
			    	        for (int pos = 0; pos < number.length(); pos++) {
			    	        	String curChar = ""+number.charAt(pos);
			    	        	if (curChar != null & !curChar.matches("^.*[^0-9].*$")) {
			    	        		sb.append(curChar);
			    	        	}       	            	
			    	        }
			    	        // The digits-only result follows the same rule: 10 digits are used
			    	        // directly, and with 11 the first is dropped.
			    	        if (sb.toString().trim().length() == 10) {
		    	        		fillFirstEmptyPhone(sb.toString().trim());
			    	    	    return;
			    	        } else if (sb.toString().trim().length() == 11) {
		    	        		fillFirstEmptyPhone(sb.toString().trim().substring(1));
			    	    	    return;
			    	        }
		    	        }
	    	        } catch (Exception ex) { }
	    	        // Reached when neither the raw nor the digits-only value has 10 or 11
	    	        // characters; the raw number is shown in the toast.
	    	        Toast.makeText(this, "10 digit phone number required.  Retrieved phone number: " + number, Toast.LENGTH_SHORT).show();
	    	    } else {
	    	    	Toast.makeText(this, "Contact did not return a valid phone number", Toast.LENGTH_SHORT).show();
	    	    }
	        } catch (Exception ex) {
    	    	Toast.makeText(this, "Contact did not return a valid phone number", Toast.LENGTH_SHORT).show();
    	    } finally {
    	    	// Runs on every path, including the early returns after a number is filled in.
    	    	if (cursor != null) cursor.close();
    	    }
		}
	}
	
	
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.group_invite);
        
        okButton = (Button)findViewById(R.id.ok);
        cancelButton = (Button)findViewById(R.id.cancel);
        contactsButton = (Button)findViewById(R.id.contacts);
        
        okButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        contactsButton.setOnClickListener(clickListener);
        
        // -1 applies when there are no extras; Bundle.getInt returns 0 for a missing "idx" key,
        // and loadGroups treats 0 the same as -1.
        int idx = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	try {
        		idx = extras.getInt("idx");
        	} catch (Exception e) { }
        }
               
        // Initialize spinner
        loadGroups(idx);
        
        // The phone fields are looked up after loadGroups and must be set before setupPhoneFields
        // and before any click reads them.
        phone1 = (EditText)findViewById(R.id.phn1);
        phone2 = (EditText)findViewById(R.id.phn2);
        phone3 = (EditText)findViewById(R.id.phn3);
        phone4 = (EditText)findViewById(R.id.phn4);
        phone5 = (EditText)findViewById(R.id.phn5);

        setupPhoneFields();
  
    }
}
