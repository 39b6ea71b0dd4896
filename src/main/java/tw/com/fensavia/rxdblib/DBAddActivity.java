/*
 * Shows a form for a new receiver entry with name, ID, password and optional channel check boxes,
 * and stores it through DBHelper. onCreate reads the channel-mode flag and the default mask from
 * the launching Intent before initUI builds the views, because initUI uses both to hide or
 * pre-check the boxes. The scan button hands off to DBQRItem, and onActivityResult copies the scan
 * result into the ID field. doSave gathers the fields into a DBContactModel, inserts it, and
 * closes the screen on success.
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

public class DBAddActivity extends Activity {
	private static String TAG = "DB ADD";
	private EditText NameText, IdText, PasswordText;
	private Button addButton,cancelButton, scanQRButton;
	private DBHelper settingDB;
	private DBQRItem qrItem;
	/**
	 * One box per channel; box i stands for the bit at position i*4 of the channel mask.
	 */
	private CheckBox[] checkCh = new CheckBox[DBConstants.CHANNEL_NUMBER];
	/**
	 * Filled from the launching Intent; when false the boxes are hidden and the saved entry keeps
	 * the model's default mask.
	 */
	private boolean db_set_channels = false;
	private int set_channels_default = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		db_set_channels = this.getIntent().getBooleanExtra(DBConstants.SET_CHANNELS, false);
		// The default mask uses one nibble per channel, e.g. 0x0101 pre-checks CH 1 (bit 0) and CH
		// 3 (bit 8); it is 0 when the extra is absent.
		set_channels_default = this.getIntent().getIntExtra(DBConstants.SET_CHANNELS_DEFAULT, 0);
		
		qrItem = new DBQRItem(this);
		initUI();
	}
	
    protected void onRestart()
    {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    protected void onResume()
    {
        super.onResume();
        Log.d(TAG, "onResume");
        // Checks the QR app again on every return to the screen; the result is ignored here, while
        // the scan click acts on it.
        qrItem.checkQRApp();
    }

	private void initUI(){
		setContentView(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "layout", "rx_list_add_item"));
		
		settingDB = new DBHelper(getBaseContext());
		
		scanQRButton = (Button) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id", "add_scan_qr_button"));
		addButton = (Button) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id", "add_item_add_button"));
		cancelButton = (Button) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id", "add_item_cancel_button"));
		NameText = (EditText) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id", "add_name_txt"));
		IdText = (EditText) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id", "add_rxid_txt"));
		PasswordText = (EditText) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id", "add_password_txt"));
		
		for (Integer i=0; i<DBConstants.CHANNEL_NUMBER; i++) {
			// Resource ids are looked up by name at runtime, so the layout must define addCheckCh1
			// through addCheckCh4.
			checkCh[i] = (CheckBox) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id", "addCheckCh"+(i+1)));
			checkCh[i].setText("CH "+(i+1));
			// Default checks are set before the listener below is attached, so a default mask with
			// no channel bits leaves every box unchecked.
			if(!db_set_channels)
				checkCh[i].setVisibility(View.GONE);
			else
				if((set_channels_default & ((0x01) << (i*4)))!=0)
					checkCh[i].setChecked(true);
				
			// keep at least one channel checked
			checkCh[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(!isChecked){
						Integer checkedNum = 0;
						for (Integer i=0; i<DBConstants.CHANNEL_NUMBER; i++) {
							// Boxes are told apart by view id, so the count covers only the other
							// boxes; if none of them is checked, the uncheck is undone.
							if(buttonView.getId() != checkCh[i].getId()){
								if(checkCh[i].isChecked()){
									checkedNum++;
								}
							}
						}
						if(checkedNum == 0){
							buttonView.setChecked(true);
						}
					}
				}
			});		
		}
		
		// Only the digits 0 to 7 and space can be typed into the ID field.
		IdText.setKeyListener(DigitsKeyListener.getInstance("01234567 "));
		
		scanQRButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d(TAG, "Sacn QR button click ");
				if(qrItem.checkQRApp() == true) {
                    Log.d(TAG, "Sacn QR button click , do scan QR code");
					qrItem.doScan();
				}
				else {
					qrItem.showDownloadMsg();
					qrItem.startDownload();
				}
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				doSave(); 
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK is handled, and spaces are stripped from the scanned
		// text; other results leave the field unchanged.
		if(requestCode == 0 && resultCode == RESULT_OK)
			IdText.setText(qrItem.getScanResult(data).replaceAll(" ", ""));
    }
	
	/**
	 * Builds the entry from trimmed fields and closes the screen only when the insert returns a
	 * row id, not -1.
	 */
	private void doSave(){
		String RXName, RXPassword, RXId;
		RXName = NameText.getText().toString().trim();
		RXPassword = PasswordText.getText().toString().trim();
		RXId = IdText.getText().toString().trim();
		
		DBContactModel newDBItem = new DBContactModel();
		newDBItem.setName(RXName);
		newDBItem.setRxId(RXId);
		newDBItem.setRxPw(RXPassword);
		// calculate the channels;
		
		if(db_set_channels){
			// Builds the mask from the boxes, e.g. CH 1 and CH 4 checked gives 0x1 | 0x1000 =
			// 0x1001. Without channel mode this block is skipped and the model keeps 0x1111.
			Integer setChannels = 0;
			for (Integer i=0; i<DBConstants.CHANNEL_NUMBER; i++) {
				if(checkCh[i].isChecked()){
					setChannels |= (0x01)<<(i*4);
				}
			}
			newDBItem.setChannels(setChannels);
		}
		
		// SQLiteDatabase.insert returns -1 on failure.
		if(settingDB.add(newDBItem)!=-1){
			Toast.makeText(getBaseContext(), getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string", "msg_add_success")), Toast.LENGTH_LONG).show();
			// On failure the screen stays open, so the user can edit the fields and try again.
			finish();
		} else {
			Toast.makeText(getBaseContext(), getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string", "msg_add_fail")), Toast.LENGTH_LONG).show();
		}
	}
}
