/*
 * Edit screen for one stored receiver row, whose id arrives in the "uid" extra. It loads the name,
 * RX ID, password and, when SET_CHANNELS is set, the channel checkboxes, then writes the edits
 * back through DBHelper.update. Channels are packed into one int, one bit per channel, at every
 * fourth bit position. The RX ID can be typed or filled by a scan through DBQRItem, and the result
 * comes back in onActivityResult.
 */
package tw.com.fensavia.rxdblib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class DBUpgradeActivity extends Activity {
	
	private static String TAG = "DB ADD";
	
	private EditText NameText;
	private EditText IdText;
	private EditText PasswordText;
	private Button scanQRButton;
	private Button upgradeButton;
	private Button cancelButton;
	
	/**
	 * One box per channel; they stay hidden unless SET_CHANNELS is set.
	 */
	private CheckBox[] checkCh = new CheckBox[DBConstants.CHANNEL_NUMBER];
	private boolean db_set_channels = false;
	
	private long uid;
	
	private DBHelper settingDB;
	
	private DBContactModel updateDBItem;
	
	private DBQRItem qrItem;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db_set_channels = getIntent().getBooleanExtra("SET_CHANNELS", false);
        // Built with this Activity so DBQRItem can start the scanner and the installer, and read
        // assets.
        qrItem = new DBQRItem(this);
        // initUI creates settingDB and finds the views, both of which refreshDBItemInfo needs.
        initUI();
        refreshDBItemInfo();
        
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on every resume, for example after returning from the installer, so a
		// newly installed scanner is found and a failed install is reported.
		qrItem.checkQRApp();
	}

	private void initUI() {
		setContentView(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "layout","rx_list_update_item"));
		settingDB = new DBHelper(getBaseContext());
		
		scanQRButton = (Button) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","update_scan_qr_button"));
		upgradeButton = (Button) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","update_item_update_button"));
		cancelButton = (Button) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","update_item_cancel_button"));
		
		NameText = (EditText)findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","update_name_txt"));
		IdText = (EditText)findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","update_rxid_txt"));
		PasswordText = (EditText)findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","update_password_txt"));
		
		for(Integer i = 0; i < DBConstants.CHANNEL_NUMBER; i++) {
			// The ids are "updateCheckCh1" upward, labelled "CH 1" upward.
			checkCh[i] = (CheckBox) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","updateCheckCh" + (i+1)));
			checkCh[i].setText("CH " + (i+1));
			
			if (db_set_channels == false) {
				checkCh[i].setVisibility(View.GONE);
			}
			// Unchecking the last checked box checks it again. Example: only CH 2 is checked and
			// the user clears it, so the count of other checked boxes is 0 and CH 2 is re-checked.
			// The listener fires again with isChecked true and does nothing.
			checkCh[i].setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					// Keep at least one channel checked
					if (isChecked == false) {
						int checkedCount = 0;
						for(Integer i = 0; i < DBConstants.CHANNEL_NUMBER; i++) {
							// The box being changed is skipped by comparing view ids.
							if(buttonView.getId() != checkCh[i].getId()){
								
								if (checkCh[i].isChecked() == true) {
									checkedCount += 1;
								}
							}
						}
						
						if (checkedCount == 0) {
							buttonView.setChecked(true);
						}
						
					}
				}
			});
		}
		// Typing is limited to the digits 0 to 7 and space.
		IdText.setKeyListener(DigitsKeyListener.getInstance("01234567 "));
		
		scanQRButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "Sacn QR button click ");
				
				// With a scanner installed it scans; otherwise it shows the notice and starts the
				// download.
				if (qrItem.checkQRApp()) {
					Log.d(TAG, "Sacn QR button click , do scan QR code");
					qrItem.doScan();
				} else {
					qrItem.showDownloadMsg();
					qrItem.startDownload();
				}
			}
		});
		
		upgradeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doUpgrade();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// Request code 0 comes from doScan, and a cancelled scan leaves the text as it
				// was. Spaces are removed, so "1234 5670" becomes "12345670".
				IdText.setText(qrItem.getScanResult(data).replaceAll(" ", ""));
			}
		}
	}
	
	private void refreshDBItemInfo() {
		// A missing extra gives 0.
		uid = getIntent().getLongExtra("uid", 0L);
		updateDBItem  = settingDB.get(uid);
		
		if (updateDBItem != null) {
			NameText.setText(updateDBItem.getName());
			IdText.setText(updateDBItem.getRxId());
			PasswordText.setText(updateDBItem.getRxPw());
			
			if (db_set_channels) {
				for(Integer i = 0; i < DBConstants.CHANNEL_NUMBER; i++) {
					// Channel i is on when bit i*4 is set. Example: 0x11 checks CH 1 (bit 0) and
					// CH 2 (bit 4) and clears the rest.
					if ( (updateDBItem.getChannels() & (0x01 << (i*4))) != 0) { //Enable
						checkCh[i].setChecked(true);
					}
					else { //Disable
						checkCh[i].setChecked(false);
					}
				}
			}
		}
	}
	
	private void doUpgrade() {
		// A uid with no row leaves updateDBItem null; the update then changes no row and fails.
		if (updateDBItem == null) updateDBItem = new DBContactModel();
		// The id from the intent makes the update target that row.
		updateDBItem.setId(uid);
		updateDBItem.setName(NameText.getText().toString().trim());
		updateDBItem.setRxId(IdText.getText().toString().trim());
		updateDBItem.setRxPw(PasswordText.getText().toString().trim());
		
		// When the boxes are hidden, the loaded channel value is kept as it is.
		if (db_set_channels) {
			Integer setChannels = 0;
			
			for(Integer i = 0; i < DBConstants.CHANNEL_NUMBER; i++) {
				if(checkCh[i].isChecked() == true) {
					// Example: CH 1 and CH 3 checked gives 0x001 | 0x100 = 0x101.
					setChannels |= (0x01 << (i*4));
				}
			}
			
			updateDBItem.setChannels(setChannels);
		}
		// A positive row count closes the screen, and DBListActivity reloads on return. A failure
		// keeps the form open for another try.
		int result = settingDB.update(updateDBItem);
		if (result > 0) {
			Toast.makeText(getBaseContext(), getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","msg_upgrade_success")), Toast.LENGTH_LONG).show();
			finish();
		} else {
			Toast.makeText(getBaseContext(),getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","msg_upgrade_fail")), Toast.LENGTH_LONG).show();
		}
	}
}
