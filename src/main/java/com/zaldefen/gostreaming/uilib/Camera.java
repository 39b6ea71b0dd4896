/*
 * Drives one video channel on screen. It owns a Decoder, or a PlaybackDecoder in playback mode,
 * fed from a pipe source channel, and pushes decoded bitmaps into the ImageView found by setView.
 * resume starts a one-second timer that posts UpdateInfo or PlaybackUpdateInfo with this channel
 * to MainActivity.handler, and pause stops it. updateImage counts frames and addByteCount counts
 * bytes. updateFps and updateKBps turn those running totals into per-call deltas by keeping the
 * previous totals. A copy of the last frame is kept so takePhoto can save it as a JPEG under the
 * path set by setSavePath.
 */
package com.zaldefen.gostreaming.uilib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.Pipe;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.fensavia.streaminglib.Decoder;
import tw.com.fensavia.streaminglib.MessageType;
import tw.com.fensavia.streaminglib.PlaybackDecoder;
import tw.com.fensavia.streaminglib.Size;

public class Camera {
	
	private Decoder decoder;
	private int channel;
	private Size size;
	private ImageView imageView;
	private int frameCount;
	private int previousFrameCount;
	private int byteCount;
	private int previousByteCount;
	private TextView textViewCh;
	private TextView textViewFps;
	private TextView textViewKBps;
	private TextView textViewRes;
	private TextView textViewQuality;
	private Timer timerFps;
	private Bitmap noSignalImage;
	private Bitmap takePhotoImage;
	private Activity _myActivity;
	private boolean isPlayback = false;
	private String savePicturePath = "";
	
	public Camera(Activity activity, int channel, int width, int height, Pipe.SourceChannel localChannel) {
		this.channel = channel;
		size = new Size(width, height);
		// The decoder name is the channel prefixed with D, e.g. channel 2 gives "D2"; playback
		// decoders use PD instead.
		decoder = new Decoder("D"+channel, MainActivity.handler, channel, width, height, localChannel);
		_myActivity = activity;
	}

	public Camera(Activity activity, int channel, int width, int height, Pipe.SourceChannel localChannel, boolean playback) {
		this.channel = channel;
		size = new Size(width, height);
		this.isPlayback = playback;
		if(this.isPlayback){
			decoder = new PlaybackDecoder("PD"+channel, MainActivity.handler, channel, width, height, localChannel);
		}
		else{
			decoder = new Decoder("D"+channel, MainActivity.handler, channel, width, height, localChannel);
		}
		_myActivity = activity;
	}
	
	/**
	 * Defaults to 640x480 in live mode.
	 */
	public Camera(Activity activity, int channel, Pipe.SourceChannel localChannel){
		this(activity, channel, 640, 480, localChannel);
	}

	public Camera(Activity activity, int channel, Pipe.SourceChannel localChannel, boolean playback){
		this(activity, channel, 640, 480, localChannel,playback);
	}
	
	/**
	 * For example, prePath "/x" and channel 0 give "/x/CH1". mkdir creates only that last folder,
	 * so prePath must already exist.
	 */
	public void setSavePath(String prePath){
		savePicturePath = prePath + "/" + "CH" + (channel+1);
		File path = new File(savePicturePath);
		if(!path.exists())
			path.mkdir();
	}
	
	public void setView(RelativeLayout layout) {
		imageView = (ImageView)layout.findViewById(R.id.imageView);
		textViewCh = (TextView)layout.findViewById(R.id.textViewCh);
		textViewFps = (TextView)layout.findViewById(R.id.textViewFps);
		textViewKBps = (TextView)layout.findViewById(R.id.textViewKBps);
		textViewRes = (TextView)layout.findViewById(R.id.textViewRes);
		textViewQuality = (TextView)layout.findViewById(R.id.textViewQuality);
		// Built here because its text colour is read from the activity's textViewMsg, which must
		// be present by this time.
		noSignalImage = generateNoSignalImage();
		if(isPlayback)
			updateInfo();
	}
	
	/**
	 * After this, updateImage, updateFps and updateKBps find null references and skip drawing.
	 */
	public void removeView(){
		noSignalImage = null;
		textViewQuality = null;
		textViewRes = null;
		textViewKBps = null;
		textViewFps = null;
		textViewCh = null;
		imageView = null;
	}
	
	public int getFrameCount(){
		return frameCount;
	}
	
	public ImageView getImageView(){
		return imageView;
	}
	
	public Size getSize(){
		return size;
	}
	
	public Decoder getDecoder(){
		return decoder;
	}
	
	public TextView getFpsText(){
		return textViewFps;
	}
	
	public void start() {
		try {
			decoder.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call makes a new Timer, so pair every resume with one pause. The first message goes out
	 * one second after scheduling and then every second.
	 */
	public void resume() {
		
		timerFps = new Timer();
		timerFps.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isPlayback) {
					MainActivity.handler.obtainMessage(
							MessageType.PlaybackUpdateInfo.ordinal(), channel, 0)
							.sendToTarget();
				} else {
					MainActivity.handler.obtainMessage(
							MessageType.UpdateInfo.ordinal(), channel, 0).sendToTarget();
				}

			}
		}, 1000, 1000);
		
	}
	
	/**
	 * Must follow resume, since timerFps exists only between resume and pause.
	 */
	public void pause() {
		timerFps.cancel();
		timerFps.purge();
		timerFps = null;
	}

	/**
	 * The decoder is set to null, so this Camera cannot be started or resized afterwards.
	 */
	public void stop() {
		try {
			decoder.quit();
			decoder = null;
			
			if(imageView != null)
				imageView.setImageBitmap(null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Zero or negative sizes are ignored. The old decoder's name and source channel are read after
	 * quit but before the field is reassigned, so the replacement keeps reading the same pipe
	 * under the same name.
	 */
	public void changeResolution(int width, int height) {
		if (width > 0 && height > 0) {
			
			if(imageView != null)
				imageView.setImageBitmap(null);
			
			decoder.quit();
			if (isPlayback) {
				decoder = new PlaybackDecoder(decoder.getName(),
						MainActivity.handler, channel, width, height,
						decoder.getSourceChannel());
			} else {
				decoder = new Decoder(decoder.getName(),
						MainActivity.handler, channel, width, height,
						decoder.getSourceChannel());
			}
			decoder.start();
			size = new Size(width, height);
		}
	}
	
	public void addByteCount(int count) {
		byteCount += count;
	}
	
	public void updateInfo() {
		textViewCh.setText("CH "+(channel+1));
		updateFps();
		updateKBps();
		textViewRes.setText(size.toString());
		textViewQuality.setText("");
	}
	
	public void updateKBps() {
		// Bytes since the last call: totals of 2000 then 5000 give 3000, shown as 2KB/s by integer
		// division, and anything under 1024 is shown in B/s. The baseline moves even when no label
		// is bound.
		int bytePerSecond = byteCount - previousByteCount;
		if (textViewKBps != null) {
			if(bytePerSecond < 1024)
				textViewKBps.setText(bytePerSecond + "B/s");
			else
				textViewKBps.setText((bytePerSecond/1024) + "KB/s");
		}
		previousByteCount = byteCount;
	}
	
	/**
	 * Uses the same delta scheme as updateKBps, over frames counted by updateImage.
	 */
	public void updateFps(){
		int fps = frameCount - previousFrameCount;
		if(textViewFps != null)
			textViewFps.setText(fps + "/s");
		previousFrameCount = frameCount;
	}
	
	/**
	 * Shows zero and resets the baseline, so the next updateFps counts only frames from now on.
	 */
	public void clearFps(){
		if(textViewFps != null)
			textViewFps.setText("0" + "/s");
		previousFrameCount = frameCount;
	}

	public void recycleImage(Bitmap bitmap){
		decoder.presentation().recycledBitmap(bitmap);
	}
	
	/**
	 * The frame is handed back to the decoder's presentation right after it is set on the view.
	 * frameCount grows even without a view, but not when an exception is caught before the
	 * increment.
	 */
	public void updateImage(Bitmap bitmap){
		try{
			if(imageView != null && !bitmap.isRecycled()){
			 	imageView.setImageBitmap(bitmap);
			 	imageView.invalidate();
			 	decoder.presentation().recycledBitmap(bitmap);
			}
			// The new copy is made before the previous snapshot is recycled, so the field is
			// swapped without a gap.
			Bitmap tempBitmap = takePhotoImage;
			takePhotoImage = Bitmap.createBitmap(bitmap);
			if(tempBitmap != null)
				tempBitmap.recycle();
			frameCount++;
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null on success or when no frame has arrived since the last showNoSignal. Returns
	 * the exception message on a file or write error.
	 */
	@SuppressLint("SimpleDateFormat")
	public String takePhoto(){
		if(frameCount > 0){
			
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd_HHmmss"); 
			Date curDate = new Date(System.currentTimeMillis());//获取当前时间  
			String dateStr = formatter.format(curDate);     
			
			// Files are named to the second as yyyyMMdd_HHmmss.jpg, so two shots in the same
			// second write the same file and the later one replaces the first.
			File pictureFile = new File(savePicturePath + File.separator + dateStr + ".jpg");
		    try (BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(pictureFile))) {
		        takePhotoImage.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
		        outStream.flush();
		        outStream.close();
		        
		        // Broadcasts a media scan so the picture shows up in gallery apps.
		        scanMedia(pictureFile.getPath());
		        
		    } catch (FileNotFoundException e) {
		    	e.printStackTrace();
		    	return e.getMessage();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	return e.getMessage();
		    }
		}
		return null;
	}
	
	/**
	 * Draws the localized no-signal text as 30-pixel text, centred at (176,144) on a 352x288
	 * bitmap.
	 */
	private Bitmap generateNoSignalImage(){
		Bitmap bitmap = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
        Canvas canvasTemp = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTextSize(30);
        paint.setTextAlign(Paint.Align.CENTER);
        
        paint.setColor(((TextView)_myActivity.findViewById(R.id.textViewMsg)).getPaint().getColor());
        
        
        canvasTemp.drawText(_myActivity.getBaseContext().getString(R.string.no_signal), 352/2, 288/2, paint);	
		return bitmap;
	}
	
	/**
	 * Resetting frameCount makes takePhoto return null until a new frame arrives.
	 */
	public void showNoSignal(){
		frameCount = 0;
		previousFrameCount = 0;
		if(imageView != null){
			imageView.setImageBitmap(noSignalImage);
			imageView.invalidate();
		}
	}
	
	private void scanMedia(String path){
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		_myActivity.sendBroadcast(scanFileIntent);
	}
	
}
