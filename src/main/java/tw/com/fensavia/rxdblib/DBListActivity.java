/*
 * Lists the stored receiver settings from DBHelper and lets the user pick, edit, add or delete
 * one. Tapping a row saves its id under the "dbSelectedId" preference and closes the screen. A
 * long press offers modify, which opens DBUpgradeActivity, or delete, which asks for confirmation
 * first. Every child screen is started for a result, and any return reloads the list through
 * refreshList. Layouts, ids and strings are looked up by name in the running app's package through
 * DBGetResource.
 */
package tw.com.fensavia.rxdblib;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

public class DBListActivity extends ListActivity {

	SharedPreferences prefs;
	/**
	 * Static, so it outlives this activity instance; it mirrors the "dbSelectedId" preference,
	 * with -1 meaning no selection.
	 */
	private static long selectedDbListId;
	
	private DBHelper settingDB;
	
	private Button addNewButton;
	
	/**
	 * Read from the SET_CHANNELS extra and passed on unchanged to the add and update screens.
	 */
	private boolean db_set_channels = false;
	
	/**
	 * Checked only by the first refreshList, to open the add screen when the list starts empty.
	 */
	private boolean auto_display_add = false;
	
	/**
	 * Cleared by the first refreshList, so the automatic add screen opens at most once per
	 * activity instance.
	 */
	private boolean refresh_list_first = true;
	
	/**
	 * Passed to DBAddActivity as its SET_CHANNELS_DEFAULT extra.
	 */
	private int set_channels_default = 0;
	
	private final String TAG = "DBListActivity";
	
	 /**
	  * Item ids for the long-press menu; onContextItemSelected switches on them.
	  */
	 private static final int DB_LIST_CONTEXT_MENU_MODIFY = 201;
     private static final int DB_LIST_CONTEXT_MENU_DELETE = 202;
	
    // -------------------------------------------------------------------------------------
    // Activity Implementation
    // -------------------------------------------------------------------------------------
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "layout","rx_list"));
        
        settingDB = new DBHelper(getBaseContext());
        db_set_channels = getIntent().getBooleanExtra("SET_CHANNELS", false);
        Log.d(TAG, "db_set_channels:" + db_set_channels);
        auto_display_add = getIntent().getBooleanExtra("AUTO_DISPLAY_ADD", false);
        set_channels_default = getIntent().getIntExtra("SET_CHANNELS_DEFAULT", 0);
        // initUI must follow setContentView, because findViewById searches the content view set
        // there.
        initUI();
        refreshList();
        
        // prefs is assigned after refreshList. refreshList does not read it, but onListItemClick
        // and deleteDBItem do, and they run only after onCreate returns.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        selectedDbListId = prefs.getLong("dbSelectedId", -1);
        // Without this registration a long press would never reach onCreateContextMenu.
        registerForContextMenu(getListView());
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code and result are ignored, so even a cancelled add or update reloads the
		// list.
		refreshList();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// The id comes from the cursor adapter, so it is the row's database id, not its list
		// position.
		long uid = l.getItemIdAtPosition(position);
		
		// commit writes the preference synchronously, before finish closes the screen.
		prefs.edit().putLong("dbSelectedId", uid).commit();
		Log.d(TAG, "DB list selected id:" + uid);
		selectedDbListId = uid;
		finish();
	}
	
    //LongClick Menu for RX editor
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	ListView listview = (ListView) v;
    	int selectPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		// The row is fetched only so its name can serve as the menu header.
		DBContactModel dbItem = settingDB.get(listview.getItemIdAtPosition(selectPosition));
		
        menu.setHeaderTitle(dbItem.getName());	
        // Orders 1 and 2 put modify above delete.
        menu.add(0, DB_LIST_CONTEXT_MENU_MODIFY, 1, 
        		getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","menu_update")));
        menu.add(0, DB_LIST_CONTEXT_MENU_DELETE, 2, 
        		getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","menu_delete")));
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int selectedPosition = info.position;
        // The menu item carries only a list position, so the row id is looked up again here.
        long uid = getListView().getItemIdAtPosition(selectedPosition);
        switch (item.getItemId()) {
        case DB_LIST_CONTEXT_MENU_MODIFY:
        	Intent updateIntent = new Intent(getBaseContext(), DBUpgradeActivity.class);
        	updateIntent.putExtra("uid", uid);
        	updateIntent.putExtra("SET_CHANNELS", db_set_channels);
			// Request code 1 is not checked anywhere; onActivityResult refreshes regardless.
			startActivityForResult(updateIntent, 1);
        	break;
        case DB_LIST_CONTEXT_MENU_DELETE:
        	showDeleteDialog(uid);
        	break;
        default:
            break;
        }
        // Returns true for every item, including unknown ids, so the event never passes on.
        return true;
    }
    
    private void deleteDBItem(long uid) {
		// A positive count of deleted rows counts as success.
		int result = settingDB.delete(uid);
		if (result > 0) {
			Toast.makeText(
					getBaseContext(),
					getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","msg_delete_success")),
					Toast.LENGTH_LONG).show();
			
			// If the deleted row was the saved selection, both the field and the preference reset
			// to -1, so neither names a missing row.
			if (uid == selectedDbListId)
			{
				selectedDbListId = -1;
				prefs.edit().putLong("dbSelectedId", selectedDbListId).commit();
			}
		} else {
			Toast.makeText(
					getBaseContext(),
					getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","msg_delete_fail")),
					Toast.LENGTH_LONG).show();
		}
		// Runs on success and failure alike, so the list always matches the table.
		refreshList();
	}
    
    private void showDeleteDialog(long id) {
		// Copied into a final local so the anonymous OK listener can capture it.
		final long uid = id;
		String checkMsg = getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","msg_delete_confirm"));
    	Dialog dialog = genDialog(
    				getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","dialog_confirm_title")),
    				checkMsg,
    				android.R.drawable.ic_dialog_alert,
    				new DialogInterface.OnClickListener() {

    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						deleteDBItem(uid);
    					}
    				}, 
    				new DialogInterface.OnClickListener() {
    					
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						// Cancel changes no data but still reloads the list.
    						refreshList();
    					}
    				});
        dialog.show();
     }

	/**
	 * A button is added only for a non-null listener. The dialog is not cancelable, so back or an
	 * outside touch cannot dismiss it; the user must press a button.
	 */
	private Dialog genDialog(String title, String msg, int title_icon,
			DialogInterface.OnClickListener positiveEvent,
			DialogInterface.OnClickListener negativeEvent) {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setIcon(title_icon)
					.setTitle(title)
					.setMessage(msg);
					if (positiveEvent != null) {
						dialog.setPositiveButton(
								getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","button_ok")),
								positiveEvent);
					}
					if (negativeEvent != null) {
						dialog.setNegativeButton(
								getString(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "string","button_cancel")),
								negativeEvent);
					}
					dialog.setCancelable(false);
		return dialog.create();
	}
	
    
	private void initUI() {
		addNewButton = (Button) findViewById(DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","add_button"));

		// Opens the same add screen, with the same extras, as the automatic path in refreshList.
		addNewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent addIntent = new Intent(getBaseContext(), DBAddActivity.class);
				addIntent.putExtra("SET_CHANNELS", db_set_channels);
				addIntent.putExtra("SET_CHANNELS_DEFAULT", set_channels_default);
				startActivityForResult(addIntent, 1);
			}
		});
	}

	/**
	 * TargetApi silences the lint warning for the six-argument constructor, which runs only on
	 * Honeycomb and later.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void refreshList() {
		
		Log.d(TAG, "refreshList");
		// A null cursor is only logged; the adapter is still built around it.
		Cursor c = settingDB.getAll();  //All rows
		
		Log.d(TAG, "refreshList");
		if ( c == null ) {
			Log.d(TAG, "c == null");
		}
		
		SimpleCursorAdapter adapter;
		
		// Below Honeycomb only the five-argument constructor exists. Later versions pass flags 0,
		// which turns off automatic requery, so updates come only from refreshList rebuilding the
		// adapter.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			adapter = new SimpleCursorAdapter(
					this,
					DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "layout","rx_list_item"),
					c,
					new String[] { "setting_name", "RX_ID" },
					new int[] { DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","list_item_name"), DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","list_item_rxid")}
					);
		} else {
			adapter = new SimpleCursorAdapter(
					this,
					DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "layout","rx_list_item"),
					c,
					new String[] { "setting_name", "RX_ID" },
					new int[] { DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","list_item_name"), DBGetResource.getResourceIdByName(getBaseContext().getPackageName(), "id","list_item_rxid")},
					0
			);
		}
		
		if ( refresh_list_first ) {
			refresh_list_first = false;
			// Example: the first open finds an empty table with AUTO_DISPLAY_ADD set, so the add
			// screen opens. When it returns, refresh_list_first is already false, so it does not
			// reopen even if the table is still empty.
			if ( (adapter.getCount() == 0) && auto_display_add ) {
				Intent addIntent = new Intent(getBaseContext(), DBAddActivity.class);
				addIntent.putExtra("SET_CHANNELS", db_set_channels);
				addIntent.putExtra("SET_CHANNELS_DEFAULT", set_channels_default);
				startActivityForResult(addIntent, 1);
			}
		}
		
		// The previous adapter's cursor is closed before the new adapter replaces it.
		if (getListAdapter() != null)
			((SimpleCursorAdapter) getListAdapter()).getCursor().close();
		setListAdapter(adapter);
	}
}
