/*
 * Builds big-endian command packets for a device reached over a SocketChannel, and sends the
 * current packet when run. Each packet built here starts with an 8-byte header: an int length that
 * counts the whole packet including the header, a short command ID and a zero short flag, then the
 * command's own fields. Each builder method stores its flipped buffer in data and returns this, so
 * a caller picks one builder and then runs the object, for example on a thread. A later builder
 * call replaces whatever packet is pending.
 */
package tw.com.fensavia.streaminglib;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class StreamingTx implements Runnable {
	// Initialization
	private String	TAG			= "TX";
	/**
	 * Packet to send, flipped so the bytes from position to limit are what run writes; null until
	 * a builder or one of the two longer constructors sets it.
	 */
	private ByteBuffer		data;
	private SocketChannel	socketChannel;
	
	/**
	 * Leaves data null, so a builder must be called before run, or run throws a
	 * NullPointerException that its catch prints.
	 */
	public StreamingTx ( SocketChannel socketChannel ) {
		this.socketChannel = socketChannel;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Camera active( 0x0008 )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx ( SocketChannel socketChannel, int devid1 ) {
		// Camera-active packet: the 8-byte header plus a 2-byte device id, 10 bytes in all.
		this.data =
			ByteBuffer.allocate( 24 ).order( ByteOrder.BIG_ENDIAN );
		// Payload length
		this.data.putInt( 0x000a );
		// Command ID
		this.data.putShort( (short)0x08 );
		// flag
		this.data.putShort( (short)( 0x0000 ) );
		// The cast keeps only the low 16 bits of devid1.
		this.data.putShort( (short)( devid1 ) );
		
		// The absolute putInt at index 0 stores position() as the length without moving the
		// position; 4+2+2+2 gives 10. flip then sets limit 10 and position 0, so run sends exactly
		// those bytes.
		this.data.putInt( 0, this.data.position() );
		((Buffer)this.data).flip();
		this.socketChannel = socketChannel;
	}
	
	/**
	 * Sends the caller's buffer as it is, from its current position to its limit, so the caller
	 * must already have written the header and flipped it.
	 */
	public StreamingTx ( SocketChannel socketChannel, ByteBuffer commandData ) {
		this.socketChannel = socketChannel;
		this.data = commandData;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Disconnect( 0x0009 )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx setDisconnectCommand () {
		// Disconnect is a header-only packet; the length is rewritten to position() = 8 before the
		// flip.
		ByteBuffer buffer =
			ByteBuffer.allocate( 24 ).order( ByteOrder.BIG_ENDIAN );
		// Payload length
		buffer.putInt( 0x0008 );
		// Command ID
		buffer.putShort( (short)0x0009 );
		// flag
		buffer.putShort( (short)( 0x0000 ) );
		
		buffer.putInt( 0, buffer.position() );
		((Buffer)buffer).flip();
		this.data = buffer;
		return this;
	}
	
	/**
	 * Uses action byte 1; like its unregister and query siblings, it leaves data null when name is
	 * longer than 12 bytes.
	 */
	public StreamingTx registerNotification (
			String name,
			String versionCode,
			String token
	) {
		this.data =
			setNotificationCmd(
					(byte)1,
					name, versionCode, token );
		return this;
	}
	
	/**
	 * Same packet as registerNotification with action byte 0.
	 */
	public StreamingTx unregisterNotification (
			String name,
			String versionCode,
			String token
	) {
		this.data =
			setNotificationCmd(
					(byte)0,
					name, versionCode, token );
		return this;
	}
	
	/**
	 * Same packet as registerNotification with action byte 2.
	 */
	public StreamingTx queryNotification (
			String name,
			String versionCode,
			String token
	) {
		this.data =
			setNotificationCmd(
					(byte)2,
					name, versionCode, token );
		return this;
	}
	
	/**
	 * Returns null when name is longer than MAX_SIZE bytes. run would then hit a
	 * NullPointerException, which its catch block prints.
	 */
	private ByteBuffer setNotificationCmd ( byte cmd, String name,
			String versionCode,
			String token
	) {
		final int MAX_SIZE = 12; // Buffer size of the name field
		ByteBuffer setNotifiCmd =
			ByteBuffer.allocate( 1024 ).order( ByteOrder.BIG_ENDIAN );
		// allocate zero-fills, so a name shorter than 12 bytes goes out padded with zeros when
		// array() is copied.
		ByteBuffer compactName = ByteBuffer.allocate( MAX_SIZE );
		// Integer math makes this 12*2/3 = 8 bytes for the versionCode field.
		ByteBuffer compactCode = ByteBuffer.allocate( MAX_SIZE * 2 / 3 );
		
		if (name.getBytes().length <= MAX_SIZE)
		{
			// Each fixed field is sized in bytes, and the check above counts the name's bytes. A
			// versionCode longer than 8 bytes throws BufferOverflowException here.
			compactName.put( name.getBytes() );
			compactCode.put( versionCode.getBytes() );
			
			// Calculate total packet size
			int total = 24 + 1/* cmd */
							+ 8
							+ token.length();
			// total is 33 plus token.length(), rounded up to even. For example, a 10-char token
			// gives 43, which becomes 44. The bytes actually written come to 32 plus the token's
			// bytes, so for a single-byte token the loop below adds one or two zero bytes.
			if ((total & 0x01) == 0x01) {
				total += 1;
			}
			Log.d( TAG, "name:" + name + " setting:" + cmd + "len:" + total
					+ " " + token.length() );
			// Payload length
			setNotifiCmd.putInt( total );
			// Command ID
			setNotifiCmd.putShort( (short)0x000f );
			// flag
			setNotifiCmd.putShort( (short)( 0x0000 ) );
			
			// 0:unregister, 1:register, 2:query
			switch (cmd) {
				// A cmd other than 0, 1 or 2 would write no action byte and shift every later
				// field; the three public callers pass only these values.
				case 0:
					setNotifiCmd.put( (byte)0x00 );
					
					break;
				
				case 1:
					setNotifiCmd.put( (byte)0x01 );
					
					break;
				
				case 2:
					setNotifiCmd.put( (byte)0x02 );
					
					break;
			}
			
			// A fixed byte 1 follows the action byte, then the full 12-byte name field.
			setNotifiCmd.put( (byte)1 );
			setNotifiCmd.put( compactName.array() );
			// The length field holds token.length(), a char count, ahead of the token's encoded
			// bytes.
			setNotifiCmd.putShort( (short)token.length() );
			setNotifiCmd.put( token.getBytes() );
			// The versionCode field is always the full 8 bytes, zero-padded.
			setNotifiCmd.put( compactCode.array() );
			// Zero bytes fill up to total, so the length field matches what is sent. With the
			// 1024-byte buffer, a single-byte token longer than 991 chars throws
			// BufferOverflowException in this loop.
			while (setNotifiCmd.position() < total) {
				setNotifiCmd.put( (byte)0 );
			}
			((Buffer)setNotifiCmd).flip();
		}
		else
		{
			return null;
		}
		
		return setNotifiCmd;
	}
	
	// SDcard
	public StreamingTx getSDcardPlaybackDate ( int ch ) {
		this.data =
			getPlaybackDate( 2, ch );
		return this;
	}
	
	// USB device
	public StreamingTx getUSBdevicePlaybackDate ( int ch ) {
		this.data =
			getPlaybackDate( 1, ch );
		return this;
	}
	
	/**
	 * 0x0e = 14 = 8-byte header + type, channel and a zero short, 2 bytes each. The 64-byte buffer
	 * is oversized; flip trims the limit to 14.
	 */
	private ByteBuffer getPlaybackDate ( int type, int ch ) {
		ByteBuffer cmd =
			ByteBuffer.allocate( 64 ).order( ByteOrder.BIG_ENDIAN );
		
		cmd.putInt( 0x0000000e );
		cmd.putShort( (short)0x0010 );
		cmd.putShort( (short)0x0000 );
		
		cmd.putShort( (short)type );
		cmd.putShort( (short)ch );
		cmd.putShort( (short)0 );
		((Buffer)cmd).flip();
		
		return cmd;
	}
	
	// SDcard
	public StreamingTx getSDcardPlaybackTime (
			int ch, int year, short month, short day ) {
		this.data =
			getPlaybackTime(
					2,
					ch, year, month, day );
		return this;
	}
	
	// USB device
	public StreamingTx getUSBdevicePlaybackTime (
			int ch, int year, short month, short day ) {
		this.data =
			getPlaybackTime(
					1,
					ch, year, month, day );
		return this;
	}
	
	/**
	 * 0x12 = 18 = header 8 + type 2 + channel 2 + year 2 + month 1 + day 1 + zero short 2. The
	 * byte casts keep only the low 8 bits of month and day.
	 */
	private ByteBuffer getPlaybackTime ( int type, int ch, int year,
			short month, short day ) {
		ByteBuffer cmd =
			ByteBuffer.allocate( 64 ).order( ByteOrder.BIG_ENDIAN );
		
		cmd.putInt( 0x00000012 );
		cmd.putShort( (short)0x0011 );
		cmd.putShort( (short)0x0000 );
		
		cmd.putShort( (short)type );
		cmd.putShort( (short)ch );
		cmd.putShort( (short)year );
		cmd.put( (byte)month ); // StartMon
		cmd.put( (byte)day ); // StartDay
		cmd.putShort( (short)0 );
		((Buffer)cmd).flip();
		
		return cmd;
	}
	
	// SDcard
	public StreamingTx setPlaybackInSdcard ( int ch, int year, short month,
			short day,
			short hour, short minute, short second ) {
		this.data =
			setPlaybackFile(
					2,
					ch, year, month, day, hour, minute, second );
		return this;
	}
	
	// USB device
	public StreamingTx setPlaybackInUSBdevice (
			int ch, int year, short month,
			short day, short hour, short minute, short second ) {
		this.data =
			setPlaybackFile(
					1,
					ch, year, month, day, hour, minute, second );
		return this;
	}
	
	/**
	 * 0x14 = 20 = header 8 + type, channel and year at 2 bytes each + month, day, hour, minute and
	 * second at 1 byte each + one trailing zero byte.
	 */
	private ByteBuffer setPlaybackFile ( int type, int ch, int year,
			short month, short day,
			short hour, short minute, short second ) {
		ByteBuffer cmd =
				ByteBuffer.allocate( 64 ).order( ByteOrder.BIG_ENDIAN );
				
				cmd.putInt( 0x00000014 );
				cmd.putShort( (short)0x0012 );
				cmd.putShort( (short)0x0000 );
				
				cmd.putShort( (short)type );
				cmd.putShort( (short)ch );
				cmd.putShort( (short)year );
				cmd.put( (byte)month ); // StartMon
				cmd.put( (byte)day ); // StartDay
				cmd.put( (byte)hour ); // StartHour
				cmd.put( (byte)minute ); // StartMin
				cmd.put( (byte)second ); // StartSec
				cmd.put( (byte)0 );
				((Buffer)cmd).flip();
				
				return cmd;
	}
	
	/**
	 * Stops playback
	 */
	public StreamingTx playbackStopCommand () {
		// Play control 0 with speed 0; pause below uses play control 3.
		this.data = playbackCommand( (byte)0x0, (byte)0x0 );
		return this;
	}
	
	/**
	 * Pauses playback
	 */
	public StreamingTx playbackPauseCommand () {
		this.data = playbackCommand( (byte)0x3, (byte)0x0 );
		return this;
	}
	
	/**
	 * option: 1, 2, 4 times fastforward
	 */
	public StreamingTx playbackPlayAndFastforwardCommand ( byte option ) {
		// Maps option 1, 2, 4 to speed codes 0, 1, 2; any other option falls to default and keeps
		// 0, the same as 1x. Play control 1 means forward play.
		byte speed = 0;
		switch (option) {
			case 1:
				speed = 0;
				break;
			case 2:
				speed = 1;
				break;
			case 4:
				speed = 2;
				break;
			default:
				break;
		}
		this.data =
				playbackCommand( (byte)1, speed );
		return this;
	}
	
	/**
	 * option: 1, 2, 4 times reverse
	 */
	public StreamingTx playbackReverseCommand ( byte option ) {
		// Same speed mapping as forward play, sent with play control 2.
		byte speed = 0;
		switch (option) {
			case 1:
				speed = 0;
				break;
			case 2:
				speed = 1;
				break;
			case 4:
				speed = 2;
				break;
			default:
				break;
				
		}
		
		this.data =
				playbackCommand( (byte)2, speed );
		return this;
	}
	
	/**
	 * 10 bytes = 8-byte header + play control byte + speed byte.
	 */
	private ByteBuffer playbackCommand ( byte playCtl, byte speedCtl ) {
		ByteBuffer cmd =
				ByteBuffer.allocate( 32 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length - 10 bytes
				cmd.putInt( 0x0000000a );
				// Command ID
				cmd.putShort( (short)0x0013 );
				// flag
				cmd.putShort( (short)0x0000 );
				
				cmd.put( playCtl );
				cmd.put( speedCtl );
				
				((Buffer)cmd).flip();
				
				return cmd;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: RecordON/OFF( 0x0015 ),
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx recordEnable ( short ap_mac ) {
		
		this.data = recordState( ap_mac, true );
		return this;
	}
	
	public StreamingTx recordDisable ( short ap_mac ) {
		
		this.data = recordState( ap_mac, false );
		return this;
	}
	
	/**
	 * 12 bytes = header + channel short + state short, 1 for on and 0 for off.
	 */
	private ByteBuffer recordState ( short ap_mac, boolean status ) {
		ByteBuffer cmd =
				ByteBuffer.allocate( 32 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length - 12 bytes
				cmd.putInt( 0x0000000c );
				// Command ID
				cmd.putShort( (short)0x0015 );
				// flag
				cmd.putShort( (short)0x0000 );
				
				// Channel
				cmd.putShort( ap_mac );
				// Record state
				if (status)
				{
					cmd.putShort( (short)0x0001 );
				}
				else
				{
					cmd.putShort( (short)0x0000 );
				}
				
				((Buffer)cmd).flip();
				
				return cmd;
	}
	
	// /////////////////////////////////////////////
	// COMMAND: query, add, remove E-mail address
	// /////////////////////////////////////////////
	public StreamingTx queryEMail ( String email ) {
		// Action short 0 is query, 1 is add (addEMail) and 2 is remove (removeEMail); all three
		// share setEmail.
		this.data = setEmail(
				(short)0, email );
		return this;
	}
	
	public StreamingTx addEMail ( String email ) {
		this.data = setEmail(
				(short)1, email );
		return this;
	}
	
	public StreamingTx removeEMail ( String email ) {
		this.data = setEmail(
				(short)2, email );
		return this;
	}
	
	private ByteBuffer setEmail ( short action, String email ) {
		ByteBuffer cmd =
				ByteBuffer.allocate( 512 ).order( ByteOrder.BIG_ENDIAN );
				
				// Calculate total length
				int len = 10 + email.getBytes().length + 1;
				// Logs the char count beside the encoded byte count; only the byte count enters
				// the packet.
				Log.d( TAG, "email " + email.length() + ", "
						+ email.getBytes().length );
				// Padding odd
				if ((len & 0x01) == 1) {
					len++;
				}
				
				// Payload
				cmd.putInt( len );
				// Command ID
				cmd.putShort( (short)0x0017 );
				// flag
				cmd.putShort( (short)0x0000 );
				
				cmd.putShort( action );
				cmd.put( email.getBytes() );
				// padding odd bytes
				while (cmd.position() < len) {
					cmd.put( (byte)0 );
				}
				Log.d( TAG, "setEmail " + cmd.position() + ", " + len );
				
				((Buffer)cmd).flip();
				
				return cmd;
	}
	
	// /////////////////////////////////////////////
	// COMMAND: Format type
	// /////////////////////////////////////////////
	
	// STORAGE_TYPE: USB device
	public StreamingTx formatUSB () {
		// Storage type 1 is USB and 2 is SD card, as in formatStorage.
		this.data =
				formatStorage( (short)1 );
				
				return this;
	}
	
	// STORAGE_TYPE: SD card
	public StreamingTx formatSDCard () {
		this.data =
				formatStorage( (short)2 );
				
				return this;
	}
	
	/**
	 * 10 bytes = 8-byte header + storage type short.
	 */
	private ByteBuffer formatStorage ( short storageType ) {
		// type: SDcard: 2, USB: 1
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x0a );
				// Command ID
				cmd.putShort( (short)0x0018 );
				// flag
				cmd.putShort( (short)0x0000 );
				
				// Type
				cmd.putShort( storageType );
				// -----------------------------------------------------
				((Buffer)cmd).flip();
				
				return cmd;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Set remote setting( 0x001e )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx setRemoteSetting ( RemoteSetting setting ) {
		// 2072 bytes leaves 2064 for the body; a larger body throws BufferOverflowException at the
		// put.
		ByteBuffer cmd =
				ByteBuffer.allocate( 2072 ).order( ByteOrder.BIG_ENDIAN );
				
				ByteBuffer body = setting.modifySettingbinary();
				// The length uses body.limit(), which equals the bytes copied only when the body's
				// position is 0. put(body) copies from position to limit and leaves the body's
				// position at its limit.
				int len = body.limit() + 8;
				
				// Payload length
				cmd.putInt( len );
				// Command ID
				cmd.putShort( (short)0x001e );
				// flag
				cmd.putShort( (short)0x0000 );
				cmd.put( body );
				// -----------------------------------------------------
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: pairingChannel( 0x001a )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx pairingChannel ( short setting ) {
		// 10 bytes = header + setting short.
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x0a );
				// Command ID
				cmd.putShort( (short)0x001a );
				// flag
				cmd.putShort( (short)0x0000 );
				cmd.putShort( setting );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Pairing complete( 0x001c )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx pairingFinish () {
		// Header-only packet of 8 bytes; enterSettingMode, exitSettingMode, getRemoteSetting,
		// getDeviceRecordType, getDeviceDateTime and getDeviceSystemInfo build the same shape with
		// their own command IDs.
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x08 );
				// Command ID
				cmd.putShort( (short)0x001c );
				// flag
				cmd.putShort( (short)0x0000 );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Enter Sett( 0x001f )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx enterSettingMode () {
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x08 );
				// Command ID
				cmd.putShort( (short)0x001f );
				// flag
				cmd.putShort( (short)0x0000 );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Exit Sett( 0x0020 )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx exitSettingMode () {
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x08 );
				// Command ID
				cmd.putShort( (short)0x0020 );
				// flag
				cmd.putShort( (short)0x0000 );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Get Remote Sett( 0x001d )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx getRemoteSetting () {
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x08 );
				// Command ID
				cmd.putShort( (short)0x001d );
				// flag
				cmd.putShort( (short)0x0000 );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Get DeviceRecordType( 0x0021 )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx getDeviceRecordType () {
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x08 );
				// Command ID
				cmd.putShort( (short)0x0021 );
				// flag
				cmd.putShort( (short)0x0000 );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Get Device DateTime( 0x0022 )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx getDeviceDateTime () {
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x08 );
				// Command ID
				cmd.putShort( (short)0x0022 );
				// flag
				cmd.putShort( (short)0x0000 );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Set Device DateTime( 0x0023 )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx setDeviceDateTime ( short year, byte month, byte day,
			byte hour, byte minute ) {
		// 16 = header 8 + year 2 + month, day, hour and minute at 1 byte each + 2 zero bytes,
		// which fills the 16-byte buffer exactly, so any added field would overflow.
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x10 );
				// Command ID
				cmd.putShort( (short)0x0023 );
				// flag
				cmd.putShort( (short)0x0000 );
				
				cmd.putShort( year );
				cmd.put( month );
				cmd.put( day );
				cmd.put( hour );
				cmd.put( minute );
				// include padding
				cmd.put( (byte)0 );
				cmd.put( (byte)0 );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// CMD: Get Device SystemInfo( 0x0025 )
	// ////////////////////////////////////////////////////////////////////////
	public StreamingTx getDeviceSystemInfo () {
		ByteBuffer cmd =
				ByteBuffer.allocate( 16 ).order( ByteOrder.BIG_ENDIAN );
				
				// Payload length
				cmd.putInt( 0x08 );
				// Command ID
				cmd.putShort( (short)0x0025 );
				// flag
				cmd.putShort( (short)0x0000 );
				((Buffer)cmd).flip();
				this.data = cmd;
				
				return this;
	}
	
	@Override
	public void run () {
		try
		{
			// write may take fewer bytes than remain, so the loop repeats until the buffer is
			// drained. Afterwards nothing remains, and running again sends nothing until a builder
			// replaces data.
			while (this.data.hasRemaining()) {
				this.socketChannel.write( this.data );
			}
		}
		catch (Exception e)
		{
			// Any failure, such as an IOException from the channel or a NullPointerException from
			// a null data, is only printed; run returns normally and the caller is not told.
			e.printStackTrace();
		}
	}
}
