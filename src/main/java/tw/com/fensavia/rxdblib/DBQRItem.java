/*
 * Makes sure a barcode scanner app is installed, runs a scan and reads its result. checkQRApp asks
 * the package manager whether any activity handles the action named by the "qrcode_package_name"
 * string. If none does, startDownload fetches a scanner APK on a background thread, from the web
 * or from the app's "apk" assets, into a temp file, and opens the system installer on it. The
 * _zxingInstallFail, _zxingDLOK and _zxingOK flags carry outcomes to later calls, so checkQRApp
 * must run before doScan. Methods that start activities or read assets need the Activity
 * constructor.
 */
package tw.com.fensavia.rxdblib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBQRItem {
	
	private Context _nowContext;
	private Activity _activity;
	
	/**
	 * The download URL is this base plus file name, ".", and extension.
	 */
	private String ZXingDownloadPath = "https://zxing.googlecode.com/files/";
	private String ZXingPrefixFileName = "BarcodeScanner";
	private String ZXingFileName = "BarcodeScanner4.5";
	private String ZXingFileExName = "apk";
	/**
	 * A field rather than a local, so the fallback path can close a partly written stream.
	 */
	private FileOutputStream fos;
	private String CurrentTempPath = "";
	private String CurrentTempDirectory = "";
	/**
	 * Assets subfolder searched for the bundled scanner APK.
	 */
	private String apkPath = "apk";
	
	private boolean _zxingOK = false;
	/**
	 * Set once a file is ready to install; a later checkQRApp that still finds no scanner then
	 * reports a failure.
	 */
	private boolean _zxingDLOK = false;
	private boolean _zxingInstallFail = false;
	/**
	 * When true, startDownload opens the store page instead of downloading.
	 */
	private boolean _go2GooglePlay = false;
	
	private String TAG = "Check QR APP";
	
	public DBQRItem(Activity activity) {
		_activity = activity;
		_nowContext = _activity.getBaseContext();
	}
	
	/**
	 * _activity stays null here, so only checkQRApp, showDownloadMsg, getScanResult and isOnline
	 * can be used, along with the early-return path of doScan.
	 */
	public DBQRItem(Context context) {
		_nowContext = context;
	}
	
	private void startDownload(String url) throws Exception{
		
		// A non-network URL is only logged; nothing is written and no flag changes.
		if(!URLUtil.isNetworkUrl(url)) {
			Log.d(TAG, "url is not network url");
		} else {
			boolean installFail;
			URL myURL = new URL(url);
			
			// createTempFile makes a new, uniquely named empty file on every call.
			File myTempFile = File.createTempFile(ZXingFileName, "." + ZXingFileExName);
			CurrentTempPath = myTempFile.getAbsolutePath();
			CurrentTempDirectory = myTempFile.getParent();
			
			// When offline, the method gives up early unless any asset name in the "apk" folder
			// contains "BarcodeScanner". Otherwise it goes on, the connection fails, and the catch
			// below copies the bundled file.
			if (!isOnline()) {
				installFail = true;
				Log.d(TAG, "network is not online");
				ArrayList<String> apkList = new ArrayList<String>();
				Collections.addAll(apkList, _activity.getAssets().list(apkPath));
				Log.d(TAG, "apkList:" + apkList);
				for(String apkFile : apkList){
					if(apkFile.contains(ZXingPrefixFileName)){
						installFail = false;
					}
				}
				
				if (installFail) {
					_zxingInstallFail = true;
					return;
				}
			}
			
			InputStream is = null;
			try {
				URLConnection conn = myURL.openConnection();
				conn.connect();
				is = conn.getInputStream();

				if (is == null) {
					throw new RuntimeException("stream is null");
				}
				fos = new FileOutputStream(myTempFile);
				byte[] buf = new byte[128];
				int numread;
				// Copies 128 bytes at a time until read signals the end of the stream.
				while ((numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
				}
				fos.close();
				try {
					is.close();
				} catch (Exception ex) {
					Log.e(TAG, "error: " + ex.getMessage(), ex);
				}
			} catch (Exception e) {
				Log.e(TAG, "DL error: " + e.getMessage(), e);
				if (fos != null)
					fos.close();
				is = _activity.getAssets().open(apkPath + "/"+ ZXingFileName + "." + ZXingFileExName);
				int read = 0;
				byte[] buffer = new byte[1024];
				fos = new FileOutputStream(myTempFile);
				
				while ((read = is.read(buffer)) != -1) {
					fos.write(buffer, 0, read);
				}
				fos.close();
				
				try {
					is.close();
				} catch (Exception ex) {
					Log.e(TAG, "error: " + ex.getMessage(), ex);
				}
			}
			
			// Others get read access to the file and read and search access to its folder, so the
			// package installer, running as another app, can open it.
			String[] args1 = {"chmod", "705", CurrentTempDirectory};  //folder
			DBExeCmd.exec(args1);
			String[] args2 = {"chmod", "604", CurrentTempPath};  //file
			DBExeCmd.exec(args2);
			_zxingDLOK = true;
			startInstall(myTempFile);
		}
	}

	private void startInstall(File tempFile) {
		Log.d(TAG, "QR Item startInstall");
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		// ACTION_VIEW with the APK MIME type hands the file URI to the system package installer.
		intent.setDataAndType(Uri.fromFile(tempFile), "application/vnd.android.package-archive");
		_activity.startActivity(intent);
	}
	
	/**
	 * Downloads off the UI thread. The done Runnable is posted back so any failure toast is shown
	 * on the UI thread.
	 */
	public void startDownload() {
		
		if (!_go2GooglePlay) {
			// Runs on the UI thread once the download thread ends, so the caller is not blocked.
			final Runnable done = new Runnable() {
				@Override
				public void run() {
					// The flag is cleared so each failure is reported once.
					if (_zxingInstallFail) {
						_zxingInstallFail = false;
						Toast showToast = Toast.makeText(
								_nowContext,
								_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","msg_zxing_install_fail")), 
								Toast.LENGTH_LONG);
						showToast.setGravity(Gravity.CENTER, 0, 0);
						showToast.show();
					}
				}
			};
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						startDownload(ZXingDownloadPath + ZXingFileName + "." + ZXingFileExName);
					} catch (Exception e) {
						// Neither the download nor the bundled copy could be written.
						_zxingInstallFail = true;
						Log.e(TAG, e.getMessage(), e);
					}
					// Posted after both success and failure, because showing a Toast needs the UI
					// thread.
					_activity.runOnUiThread(done);
				}
			};
	
			Thread dlThread = new Thread(r);
			dlThread.start();
		} else {
			try {
				Uri marketUri = Uri
						.parse("market://details?id=com.google.zxing.client.android");
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						marketUri);
				_activity.startActivity(marketIntent);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	
	}
	
	public void showDownloadMsg() {
		Toast showToast = Toast.makeText(
							_nowContext,
							_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","msg_need_to_install_zxing")), 
							Toast.LENGTH_LONG);
		showToast.setGravity(Gravity.CENTER, 0, 0);
		showToast.show();
	}
	
	/**
	 * After a recorded download or install failure, a check that still finds no scanner shows the
	 * failure toast once and clears both flags.
	 */
	public boolean checkQRApp() {
		
		boolean result = false;
		Log.d(TAG, "QR Item check App");		
		
		Intent intent = new Intent(_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","qrcode_package_name"))); 
		List<ResolveInfo> list = _nowContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY); 
		
		if(list.size() == 0){
			_zxingOK = false;
			Log.d(TAG, "Zxing is not installed");
			
			if (_zxingInstallFail || _zxingDLOK) {
				_zxingInstallFail = false;
				_zxingDLOK = false;
				Toast showToast = Toast.makeText(
						_nowContext,
						_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","msg_zxing_install_fail")), 
						Toast.LENGTH_LONG);
				showToast.setGravity(Gravity.CENTER, 0, 0);
				showToast.show();
			}
		} else {
			_zxingOK = true;
			result = true;
			Log.d(TAG, "Zxing is installed, _zxingOK == true");
		}
		
		return result;
	}
	
	public void doScan() {

		if (_zxingOK == false) {
			Log.d(TAG, "doScan, but ZXing is not ready!!");
			// The same toast is queued three times, so the message stays on screen about three
			// times as long.
			for (int i = 0; i < 3; i++) {
				Toast showToast = Toast.makeText(
						_nowContext,
						_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","msg_zxing_install_fail")), 
						Toast.LENGTH_LONG);

				showToast.setGravity(Gravity.CENTER, 0, 0);
				showToast.show();
			}
			return;
		}
		// The intent action and extra name and value all come from string resources.
		Intent intent = new Intent(_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","qrcode_package_name"))); 
		intent.putExtra(_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","qrcode_intent_name")),
				_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","qrcode_intent_value"))); 
		
		// Request code 0 is what DBUpgradeActivity.onActivityResult looks for.
		_activity.startActivityForResult(intent, 0);
	}
	
	public String getScanResult(Intent data) {
		String contents = data.getStringExtra(_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","qrcode_intent_result_name")));
        // The format name is read but discarded; only the contents are returned.
        data.getStringExtra(_nowContext.getString(DBGetResource.getResourceIdByName(_nowContext.getPackageName(), "string","qrcode_intent_result_format_name"))); // Format name e.g. "QR_CODE"
        
        return contents;
	}
	
	public boolean isOnline() {
	    // A network that is still connecting counts as online; no active network means offline.
	    ConnectivityManager cm = (ConnectivityManager) _nowContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting())
	    {
	        return true;
	    }
	    return false;
	}
}
