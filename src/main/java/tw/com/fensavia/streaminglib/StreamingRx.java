/*
 * Runs a receive loop on its own thread that reads frames from a non-blocking socket and
 * dispatches each frame's body by its command code. Each frame is an 8-byte big-endian header
 * followed by a body. The header holds the total length including itself, a command code and an
 * extra-info word. Results go to the UI side as Messages posted to the Handler, while outgoing
 * commands are either posted as SendCommand messages or written straight to the socket. Image
 * segments are rebuilt per channel (0–3), partly decrypted when the link is encrypted, and written
 * into per-channel pipe sinks for live or playback decoders. The handshake runs status reply, key
 * exchange, key ACK, login, login ACK, then start; interrupt() stops the loop and run()'s finally
 * block closes both selectors and sends a disconnect.
 */
package tw.com.fensavia.streaminglib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class StreamingRx extends Thread {

		/**
		 * Volatile because interrupt() clears it from another thread; the readData and pipeData
		 * loops re-check it after every select, so a selector wakeup ends them.
		 */
		private volatile boolean running = true;
		/**
		 * Receives every event this thread reports; outgoing commands posted as SendCommand also
		 * travel through it.
		 */
		private Handler handler;
		private SocketChannel socketChannel;
		/**
		 * socketSelector waits for the socket to become readable; pipeSelector waits for the sink
		 * pipes to become writable. Both are opened in run() and closed in its finally block.
		 */
		private Selector socketSelector;
		private Selector pipeSelector;
		/**
		 * AES-256 key made by exchangeKey; sendLogin needs it set before the key ACK arrives.
		 */
		private SecretKey sessionKey;
		/**
		 * Null until run() creates it, so startHeartbeat and stopHeartbeat only work once run()
		 * has passed that step.
		 */
		private HeartbeatThread heartbeat;
		@SuppressLint("UseSparseArrays")
		private Map<Integer, Pipe.SinkChannel> sinkChannels, playbackSinkChannels = null;
		private String password;
		/**
		 * Both buffers are reused for every frame; the body can hold at most 65536 bytes.
		 */
		private ByteBuffer header, body;
		/**
		 * Decrypting cipher for image segments, set up only when the status reply asks for
		 * encryption.
		 */
		private Cipher cipher; 
		/**
		 * IV shared by the decrypting cipher and by sendLogin's encrypting cipher; it is filled
		 * once in the constructor.
		 */
		private byte[] iv;
		/**
		 * Reassembly buffer per channel for an image split over several segments; it is null
		 * between images.
		 */
		private ByteBuffer [] imageData = new ByteBuffer[4];
		/**
		 * Cleared only when the status reply reports too many clients, so that the finally block
		 * sends no disconnect command.
		 */
		private boolean sendDisconnect = true;
		/**
		 * Partial lists gathered across multi-part replies; dates are keyed by channel, times by a
		 * packed date index.
		 */
		private Map<Integer, ArrayList<String>> playbackDateListMap, playbackTimeListMap;
		/**
		 * Storage bitmap from the login ACK, echoed into the follow-up list requests.
		 */
		private short playbackStorage;
		/**
		 * Recording state is tracked only when the capabilities reply sets the remote-record bit.
		 */
		private boolean remoteRecordSupport = false;
		private boolean [] recording = new boolean[4];
		private RemoteSetting remoteSetting = new RemoteSetting();
		private Decoder [] decoderChannels = new Decoder[4];
		private PlaybackDecoder [] playbackDecoderChannels = new PlaybackDecoder[4]; 
		/**
		 * Last known frame size per channel; a frame header with a different size triggers a
		 * ChangeSize message.
		 */
		private short [] widthChannel = new short[4];
		private short [] heightChannel = new short[4];
		private short [] playbackWidthChannel = new short[4];
		private short [] playbackHeightChannel = new short[4];
		
		@SuppressLint("UseSparseArrays")
		public StreamingRx(String name, Handler handler, SocketChannel socketChannel, HashMap<Integer, Pipe.SinkChannel> sinkChannels, String password) {
			super(name);
			this.handler = handler;
			this.socketChannel = socketChannel;
			this.sinkChannels = sinkChannels;
			this.password = password;
			// Every wire field in this protocol is big-endian.
			header = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN);
			body = ByteBuffer.allocate(65536).order(ByteOrder.BIG_ENDIAN);
			iv = new byte[16];
			Arrays.fill(iv, (byte)0);
			playbackDateListMap = new HashMap<Integer, ArrayList<String>>();
			playbackTimeListMap = new HashMap<Integer, ArrayList<String>>();
			playbackStorage = 0;
		}
		
		/**
		 * Must be called before start(), because run() registers the sinks with pipeSelector only
		 * once, at startup.
		 */
		public void setPlaybackPipe(HashMap<Integer, Pipe.SinkChannel> playbackSinkChannels) {
			this.playbackSinkChannels = playbackSinkChannels;
		}
		
		/**
		 * The channel must be 0–3. Copying the decoder's size here means the first frame at that
		 * size does not trigger a ChangeSize.
		 */
		public void setDecoder(int channel, Decoder decoder) {
			decoderChannels[channel] = decoder;
			widthChannel[channel] = (short)decoder.getWidth();
			heightChannel[channel] = (short)decoder.getHeight();
		}
		
		/**
		 * The decoder must really be a PlaybackDecoder, or this cast throws ClassCastException.
		 */
		public void setPlaybackDecoder(int channel, Decoder decoder) {
			playbackDecoderChannels[channel] = (PlaybackDecoder)decoder;
			playbackWidthChannel[channel] = (short)decoder.getWidth();
			playbackHeightChannel[channel] = (short)decoder.getHeight();
		}
		
		public SocketChannel getSocketChannel() {
			return socketChannel;
		}
		
		public void setSocketChannel(SocketChannel s) {
			socketChannel = s;
		}
		
		public void startHeartbeat() {
			heartbeat.setHeartbeatEnable(true);
		}
		
		public void stopHeartbeat() {
			heartbeat.setHeartbeatEnable(false);
		}
		
		public RemoteSetting getRemoteSettingObj() {
			return remoteSetting;
		}
		
		@Override
		public void run() {
			try {
				// Each sink must be non-blocking before it is registered, or register throws
				// IllegalBlockingModeException.
				pipeSelector = Selector.open();
				for (Pipe.SinkChannel sink: sinkChannels.values()) {
					sink.configureBlocking(false);
					sink.register(pipeSelector, SelectionKey.OP_WRITE);
				}
				if (playbackSinkChannels != null) {
					for (Pipe.SinkChannel sink: playbackSinkChannels.values()) {
						sink.configureBlocking(false);
						sink.register(pipeSelector, SelectionKey.OP_WRITE);
					}
				}
				socketSelector = Selector.open();
				socketChannel.configureBlocking(false);
				socketChannel.register(socketSelector, SelectionKey.OP_READ);
				// The heartbeat shares this socket and starts with its timeout off; every complete
				// frame later calls resetTimeout.
				heartbeat = new HeartbeatThread(socketChannel, handler);
				heartbeat.setTimeoutEnable(false);
				heartbeat.start();
				while (running) {
					// readData blocks until the header is full or running turns false, so a partly
					// filled header only happens on shutdown, and the hasRemaining check then
					// skips parsing.
					if (readData(header.clear()) == -1) {
						Log.d(getName(), "Disconnected by remote");
						handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
						throw new SocketException("Disconnected by remote");
					}
					if (!header.hasRemaining()) {
						header.flip();
						// totalLength counts the 8-byte header too, so a frame with totalLength 20
						// gets a body limit of 12 bytes.
						int totalLength = header.getInt();
						short command = header.getShort();
						short extraInfo = header.getShort();
						body.clear();
						body.limit(totalLength - header.capacity());
						if (readData(body) == -1)
							break;
						if (!body.hasRemaining()) {
							heartbeat.resetTimeout();
							// The timeout is reset only after the whole body has arrived, so a
							// half-received frame does not count as activity.
							parseBody(body.flip(), command, extraInfo);
						}
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop and is reported as StreamingError, carrying the
				// exception's message.
				handler.obtainMessage(MessageType.StreamingError.ordinal(), e.getMessage()).sendToTarget();
				e.printStackTrace();
			} finally {
				try {
					if (pipeSelector != null)
						pipeSelector.close();
					if (socketSelector != null)
						socketSelector.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Builds the disconnect command: a header with command 9. Patching the length from
				// position writes 8, and flip limits the 24-byte buffer to those 8 bytes.
				if (sendDisconnect) {
					Log.d("StreamLib", "send disconnect");
					// Disconnect command: header only, length filled in afterwards
					ByteBuffer command = ByteBuffer.allocate(24).order(ByteOrder.BIG_ENDIAN);
					command.putInt(8).putShort((short)9).putShort((short)0);
					command.putInt(0, command.position());
					command.flip();
					try {
						while (command.hasRemaining())
							socketChannel.write(command);
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						socketChannel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(MessageType.Disconnection.ordinal());
				}
				sendDisconnect = true;
			}
		}
		
		/**
		 * Fills the buffer across as many reads as needed and returns the total. A wakeup from
		 * interrupt() lets select return with nothing ready, after which the loop re-checks
		 * running. End of stream raises SocketException instead of returning a count.
		 */
		private int readData(ByteBuffer buffer) throws IOException {
			Set<SelectionKey> keys = null;
			Iterator<SelectionKey> iterator = null;
			SelectionKey selectionKey = null;
			int readyChannels = 0;
			int bytesRead = 0;
			
			while (running && buffer.hasRemaining()) {
				readyChannels = socketSelector.select();
				if (readyChannels == 0)
					continue;
				keys = socketSelector.selectedKeys();
				iterator = keys.iterator();
				while (iterator.hasNext()) {
					selectionKey = iterator.next();
					if (selectionKey.isReadable()) {
						int bytes = socketChannel.read(buffer);
						if (bytes == -1)
							throw new SocketException("Disconnected by remote");
						bytesRead += bytes;
					}
					// Selected keys must be removed by hand; otherwise the selector keeps them in
					// its selected set and reports them again.
					iterator.remove();
				}
			}
			return bytesRead;
		}
		
		/**
		 * Generates a 256-bit AES session key and takes the SHA-256 digest of its raw bytes. The
		 * raw key is RSA-encrypted with the receiver's public key. Command 14 carries the key
		 * length (32), then the encrypted key, then the 32-byte digest. The length at offset 0 is
		 * written last, as 8 + 4 + encrypted length + 32.
		 */
		private SecretKey exchangeKey() throws InvalidKeySpecException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(256);
			SecretKey sessionKey = keyGen.generateKey();
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			messageDigest.update(sessionKey.getEncoded());
			byte [] digest = messageDigest.digest();
			PublicKey pubKey = RxPublicKey.getRxPublicKey();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] encryptedKey = cipher.doFinal(sessionKey.getEncoded());
			ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.BIG_ENDIAN);
			buffer.putInt(0).putShort((short)14).putShort((short)0);
			buffer.putInt(sessionKey.getEncoded().length);
			buffer.put(encryptedKey).put(digest);
			buffer.putInt(0, buffer.position());
			buffer.flip();
			// Handed to the Handler for sending rather than written here, and the key is returned
			// for parseBody to store.
			handler.obtainMessage(MessageType.SendCommand.ordinal(), buffer).sendToTarget();
			return sessionKey;
		}
		
		/**
		 * Codes with the 0x8000 bit set need (short) casts, because command is a signed short. For
		 * example, 0x8003 arrives as -32765 and only matches (short)0x8003.
		 */
		private void parseBody(ByteBuffer data, short command, short extraInfo) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, InvalidKeySpecException {
			switch (command) {
			case 1:
				short status = data.getShort();
				Log.d(getName(), "status:" + status);
				if (status == 0) {
					// A nonzero extraInfo requests encryption. The key exchange starts here and
					// the decrypting cipher is prepared, but start is deferred until the login
					// ACK.
					if (extraInfo != 0) {
						sessionKey = exchangeKey();
						cipher = Cipher.getInstance("AES/CBC/NoPadding");
						cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
					} else
						handler.obtainMessage(MessageType.SendStart.ordinal(), 0, -1).sendToTarget();
				} else if (status == 1) {
					// Status 1 means the device refuses more clients, so no disconnect is sent on
					// exit.
					sendDisconnect = false;
					handler.sendEmptyMessage(MessageType.TooManyClients.ordinal());
				}
				break;
			case 0x00FF: // sending capabilities
				parseCapabilities(data);
				break;
			// The image segment header is 28 bytes: size, time, channel, stream type, width,
			// height, segment id and count, flags, segment size and 6 reserved bytes.
			case 0x000A:
				int imageSize = data.getInt();
				int frameTime = data.getInt();
				short ch = data.getShort();
				short streamType = data.getShort();
				short imageWidth = data.getShort();
				short imageHeight = data.getShort();
				byte subsequenceId = data.get();
				byte subsequenceSum = data.get();
				short packetFlag = data.getShort();
				short segmentSize = data.getShort();
				byte[] reserve = new byte[6];
				data.get(reserve);
				// The ACK reports the segment size when the image is split, otherwise the whole
				// image size.
				int encryptSize = subsequenceSum > 1? segmentSize: imageSize;
				if (ch < 0 || ch >= imageData.length) {
					Log.d(getName(), "Invalid channel " + ch);
					break;
				}
				// The image must fit in its segments at 65536 bytes each; for example, with 3
				// segments imageSize may be at most 196608. The long cast keeps the product from
				// overflowing.
				if (imageSize < 0 || (long)imageSize > (long)Math.max(subsequenceSum, 1) * body.capacity()) {
					Log.d(getName(), "Invalid image size " + imageSize);
					break;
				}
				// Flag 0x40 marks a playback stream; without it the frame is live. Size tracking
				// for playback applies only when playback pipes exist.
				if ((packetFlag & 0x40) == 0) {
					if (widthChannel[ch] != imageWidth || heightChannel[ch] != imageHeight) {
						if (decoderChannels[ch] != null)
							decoderChannels[ch].pause();
						handler.obtainMessage(MessageType.ChangeSize.ordinal(), ch, 0, new Size(imageWidth, imageHeight)).sendToTarget();
						widthChannel[ch] = imageWidth;
						heightChannel[ch] = imageHeight;
					}
				} else {
					if (playbackSinkChannels != null && (playbackWidthChannel[ch] != imageWidth || playbackHeightChannel[ch] != imageHeight)) {
						if (playbackDecoderChannels[ch] != null)
							playbackDecoderChannels[ch].pause();
						handler.obtainMessage(MessageType.PlaybackChangeSize.ordinal(), ch, 0, new Size(imageWidth, imageHeight)).sendToTarget();
						playbackWidthChannel[ch] = imageWidth;
						playbackHeightChannel[ch] = imageHeight;
					}
				}
				
				// Flag 0x80 asks for an acknowledgement: a 12-byte command 0x800A carrying
				// encryptSize.
				if ((packetFlag & 0x80) > 0) {
					ByteBuffer ackCommand = ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN);
					ackCommand.putInt(12).putShort((short)0x800A).putShort((short)0).putInt(encryptSize);
					ackCommand.flip();
					handler.obtainMessage(MessageType.SendCommand.ordinal(), ch, 0, ackCommand).sendToTarget();
				}
				// Segment id 0 or 1 starts a new image, with 10 spare bytes beyond imageSize.
				// Later segments need this buffer, so they only work after a first segment on the
				// same channel.
				if (subsequenceId == 1 || subsequenceId == 0) {
					imageData[ch] = ByteBuffer.allocate(10 + imageSize);
					imageData[ch].clear();
				}
				// The first 512 bytes of the segment are decrypted and the rest copied as is. 512
				// is a multiple of the 16-byte AES block, as NoPadding requires. doFinal returns
				// the cipher to its initialised state, so every segment starts from the same IV.
				if (extraInfo != 0) {
					// only the first 512 bytes of an encrypted segment are ciphered
					byte[] segment = new byte[512];
					data.get(segment);
					byte [] decryptSegment = cipher.doFinal(segment);
					imageData[ch].put(decryptSegment);
					imageData[ch].put(data);
				} else {
					imageData[ch].put(data);
				}
				// The last segment limits the buffer to imageSize, which drops the spare bytes,
				// and rewinds it so the pipe write starts at byte 0. AddByteCound carries the
				// image size as arg2.
				if (subsequenceId == subsequenceSum) {
					imageData[ch].limit(imageSize);
					imageData[ch].rewind();
					handler.obtainMessage(MessageType.AddByteCound.ordinal(), ch, imageData[ch].limit()).sendToTarget();
					if ((packetFlag & 0x40) == 0)
						pipeData(sinkChannels.get((int)ch), imageData[ch]);
					else if (playbackSinkChannels != null)
						pipeData(playbackSinkChannels.get((int)ch), imageData[ch]);
					imageData[ch].clear();
					imageData[ch] = null;
					// Recording messages fire only when flag 0x20 changes state for the channel,
					// not on every frame.
					if (remoteRecordSupport) {
						if (recording[ch]) {
							if ((packetFlag & 0x20) == 0) {
								recording[ch] = false;
								handler.obtainMessage(MessageType.ChannelIsNotRecording.ordinal(), ch, 0).sendToTarget();
							}
						} else if ((packetFlag & 0x20) > 0){
							recording[ch] = true;
							handler.obtainMessage(MessageType.ChannelIsRecording.ordinal(), ch, 0).sendToTarget();
						}
					}
				}
				break;
			// A nonzero status means login failed. Otherwise LoginOk and SendStart are sent, and
			// an optional storage bitmap follows: bit 1 is USB and bit 2 is SD card.
			case (short)0x8003:
				Log.d(getName(), "Login ACK");
				if (data.getShort() > 0)
					handler.sendEmptyMessage(MessageType.LoginFail.ordinal());
				else {
					handler.sendEmptyMessage(MessageType.LoginOk.ordinal());
					handler.obtainMessage(MessageType.SendStart.ordinal(), 0, -1).sendToTarget();
					if (data.hasRemaining()) {
						short bitmap = data.getShort();
						if ((bitmap & 1) != 0)
							handler.sendEmptyMessage(MessageType.StorageIsUSBDevice.ordinal());
						if ((bitmap & 2) != 0)
							handler.sendEmptyMessage(MessageType.StorageIsSDCard.ordinal());
						playbackStorage = bitmap;
					}
				}
				break;
			// Bits 0–3 map to channels 0–3; each set bit sends NoImage with that channel as arg1.
			case 0x000C:
				short inactiveChannels = data.getShort();
				if ((inactiveChannels & 1) > 0) 
					handler.obtainMessage(MessageType.NoImage.ordinal(), 0, 0).sendToTarget();
				if ((inactiveChannels & 2) > 0)
					handler.obtainMessage(MessageType.NoImage.ordinal(), 1, 0).sendToTarget();
				if ((inactiveChannels & 4) > 0)
					handler.obtainMessage(MessageType.NoImage.ordinal(), 2, 0).sendToTarget();
				if ((inactiveChannels & 8) > 0)
					handler.obtainMessage(MessageType.NoImage.ordinal(), 3, 0).sendToTarget();
				break;
			// The key was accepted, so login goes out with an empty user name and the stored
			// password.
			case (short)0x800E:
				Log.d(getName(), "Key ACK");
				sendLogin("", password);
				break;
			case 0x0014:
				handler.sendEmptyMessage(MessageType.PlaybackPlayFinished.ordinal());
				break;
			case 0x0024:
				handler.sendEmptyMessage(MessageType.DeviceRebootEvent.ordinal());
				break;
			// Acknowledged but ignored, which keeps them out of the unknown-command log.
			case (short)0x8004:
				break;
			case (short)0x8023:
				break;
			// Body: message kind, result and phone count, decoded by parseNotificationResult.
			case (short)0x800F:
				byte msg = data.get();
				byte result = data.get();
				short phones = data.getShort();
				parseNotificationResult(msg, result, phones);
				break;
			case (short)0x8010:
				parsePlaybackDirectoryList(data);
				break;
			case (short)0x8011:
				parsePlaybackFileList(data);
				break;
			case (short)0x801F:
				short enterModeResult = data.getShort();
				handler.obtainMessage(MessageType.EnterSettingModeResult.ordinal(), 0, enterModeResult).sendToTarget();
				break;
			case (short)0x8012:
				parsePlaybackSetFile(data);
				break;
			case (short)0x8013:
				parsePlaybackCommand(data);
				break;
			case (short)0x8021:
				short recordType = data.getShort();
				handler.obtainMessage(MessageType.GetDeviceRecordTypeReturn.ordinal(), 0, recordType).sendToTarget();
				break;
			case (short)0x8017:
				parseSetEMail(data);
				break;
			case (short)0x8018:
				parseFormatResult(data);
				break;
			case 0x0019:
				parseFormatSchedule(data);
				break;
			case 0x0016:
				handler.sendEmptyMessage(MessageType.DeviceInMenuSetting.ordinal());
				break;
			case (short)0x801A:
				parsePairingReturn(data);
				break;
			case 0x001B:
				parsePairingResult(data);
				break;
			case (short)0x801D:
				parseGetRemoteSetting(data);
				break;
			// Body: a 2-byte year, then one byte each for month, day, hour, minute and second.
			case (short)0x8022:
				Bundle dateTime = new Bundle();
				dateTime.putShort("year", data.getShort());
				dateTime.putByte("month", data.get());
				dateTime.putByte("day", data.get());
				dateTime.putByte("hour", data.get());
				dateTime.putByte("minute", data.get());
				dateTime.putByte("second", data.get());
				Message msgDateTime = handler.obtainMessage(MessageType.GetDeviceDateTimeResult.ordinal());
				msgDateTime.setData(dateTime);
				msgDateTime.sendToTarget();
				break;
			// Body: device version, four camera versions and a 20-byte ID; each ID byte is widened
			// to a char.
			case (short)0x8025:
				int [] cameraVersion = new int[4];
				char [] did = new char[20];
				Bundle systemInfo = new Bundle();
				int deviceVersion = data.getInt();
				for (int i = 0; i < 4; i++) {
					cameraVersion[i] = data.getInt();
				}
				for (int i = 0; i < 20; i++) {
					did[i] = (char)data.get();
				}
				systemInfo.putInt("Device_Version", deviceVersion);
				systemInfo.putIntArray("Camera_Version", cameraVersion);
				systemInfo.putCharArray("Device_DID", did);
				Message msgSystemInfo = handler.obtainMessage(MessageType.GetDeviceSystemInfoReturn.ordinal());
				msgSystemInfo.setData(systemInfo);
				msgSystemInfo.sendToTarget();
				break;
			default:
				// A negative short is sign-extended here, so an unmatched 0x8030 logs as ffff8030.
				Log.d(getName(), "Unknown command 0x" + Integer.toHexString(command));
				break;
			}
		}
		
		/**
		 * Copies the user name and password into separate zero-filled 64-byte buffers, then
		 * encrypts each with AES-CBC without padding. 64 bytes is four AES blocks. Input longer
		 * than 64 bytes throws BufferOverflowException. Each doFinal resets the cipher, so both
		 * fields start from the same IV.
		 */
		private void sendLogin(String username, String password) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, sessionKey, new IvParameterSpec(iv));
			ByteBuffer userName = ByteBuffer.allocate(64);
			userName.put(username.getBytes());
			byte[] encryptedUserName = cipher.doFinal(userName.array());
			ByteBuffer ps = ByteBuffer.allocate(64);
			ps.put(password.getBytes());
			byte[] encryptedPassword = cipher.doFinal(ps.array());
			cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
			
			// Command 3 with extra bytes 0 and 0x80, then 64 + 64 encrypted bytes; the patched
			// length comes to 8 + 128 = 136.
			ByteBuffer login = ByteBuffer.allocate(256).order(ByteOrder.BIG_ENDIAN);
			login.putInt(0);
			login.putShort((short)3);
			login.put((byte)0);
			login.put((byte)0x80);
			login.put(encryptedUserName);
			login.put(encryptedPassword);
			login.putInt(0, login.position());
			login.flip();
			handler.obtainMessage(MessageType.SendCommand.ordinal(), login).sendToTarget();
		}

		/**
		 * Blocks until the whole buffer is in the sink or running turns false. It returns the
		 * bytes written, even a partial count after a swallowed exception. It sets the interest
		 * ops of every sink again on each call.
		 */
		private int pipeData(Pipe.SinkChannel channel, ByteBuffer data) {
			Set<SelectionKey> keys = null;
			Iterator<SelectionKey> iterator = null;
			SelectionKey selectionKey = null;
			int readyChannels = 0;
			int bytesWrite = 0;
			try {
				// Only the target sink is selected for writing, so a full target pipe waits in select
				// instead of spinning on the other sinks; a channel without a sink gets nothing.
				SelectionKey target = channel == null ? null : channel.keyFor(pipeSelector);
				if (target == null)
					return 0;
				for (SelectionKey key : pipeSelector.keys())
					key.interestOps(key == target ? SelectionKey.OP_WRITE : 0);
				while (running && data.hasRemaining()) {
					readyChannels = pipeSelector.select();
					if (readyChannels == 0)
						continue;
					keys = pipeSelector.selectedKeys();
					iterator = keys.iterator();
					while (iterator.hasNext()) {
						selectionKey = iterator.next();
						// The channel check guards against a stale key from another sink still in
						// the selected set.
						if (selectionKey.isWritable() && selectionKey.channel() == channel)
							bytesWrite += channel.write(data);
						iterator.remove();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bytesWrite;
		}
		
		/**
		 * Message kind 0 is unregister, 1 is register and 2 is query. Result codes not listed
		 * under a kind send nothing.
		 */
		private void parseNotificationResult(byte msg, byte result, short phones) {
			switch (msg) {
			case 0: 
				switch (result) {
				case 0:
					handler.sendEmptyMessage(MessageType.UnregisterNotificationSuccess.ordinal());
					break;
				case 1:
					handler.sendEmptyMessage(MessageType.UnregisterNotificationFail.ordinal());
					break;
				}
				break;
			case 1:
				switch (result) {
				case 0:
					handler.sendEmptyMessage(MessageType.RegisterNotificationSuccess.ordinal());
					break;
				case 1:
					Bundle ResultData = new Bundle();
					ResultData.putShort("Phones", phones);
					Message msgsetnotification = handler.obtainMessage(MessageType.RegisterNotificationFailTooManyIDs.ordinal());
					msgsetnotification.setData(ResultData);
					msgsetnotification.sendToTarget();
					break;
				case 2:
					handler.sendEmptyMessage(MessageType.RegisterNotificationFailStorageErr.ordinal());
					break;
				case 3:
					handler.sendEmptyMessage(MessageType.RegisterNotificationSuccessButDeviceTurnedOff.ordinal());
					break;
				}
				break;
			case 2:
				switch (result) {
				case 0:
					handler.sendEmptyMessage(MessageType.QueryNotificationSettingSuccess.ordinal());
					break;
				case 1:
					handler.sendEmptyMessage(MessageType.QuertNotificationSettingDeviceDeleted.ordinal());
					break;
				case 2:
					handler.sendEmptyMessage(MessageType.QueryNotificationSettingSuccessButDeviceTurnedOff.ordinal());
					break;
				case 3:
					handler.sendEmptyMessage(MessageType.QuertNotificationSettingDeviceDeletedAndTirnedOff.ordinal());
					break;
				}
				break;
			}
		}
		
		@SuppressLint("DefaultLocale")
		private void parsePlaybackDirectoryList(ByteBuffer data) {
			short ch = data.getShort();
			short reportListLength = data.getShort();
			short packetType = data.getShort();
			ArrayList<String> dirList;
			if (playbackDateListMap.containsKey((int)ch))
				dirList = playbackDateListMap.get((int)ch);
			else {
				Log.d(getName(), "create new dir list");
				dirList = new ArrayList<String>();
				playbackDateListMap.put((int)ch, dirList);
			}
			for (int i = 0; i < reportListLength; i++) {
				int year = data.getShort();
				short month = data.get();
				short day = data.get();
				String dirStr = String.format("%04d %02d %02d", year, month, day);
				dirList.add(dirStr);
			}
			if (packetType == 0) {
				Collections.sort(dirList);
				Bundle ResultData = new Bundle();
				ResultData.putInt("Channel", ch);
				ResultData.putStringArrayList("DateList", dirList);
				Message msgPlaybackDateList = handler.obtainMessage(MessageType.PlaybackDateList.ordinal());
				msgPlaybackDateList.setData(ResultData);
				msgPlaybackDateList.sendToTarget();
				playbackDateListMap.remove((int)ch);
			} else {
				// more entries pending: request the next part of the date list
				ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
				// Length 14 is the 8-byte header plus three shorts: storage, channel and a
				// continue flag of 1.
				buffer.putInt(14);
				buffer.putShort((short)0x0010);
				buffer.putShort((short)0);
				buffer.putShort(playbackStorage).putShort(ch).putShort((short)1);
				buffer.flip();
				try {
					socketChannel.write(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		@SuppressLint("DefaultLocale")
		private void parsePlaybackFileList(ByteBuffer data) {
			short ch = data.getShort();
			int year = data.getShort();
			short month = data.get();
			short day = data.get();
			short reportListLength = data.getShort();
			short packetType = data.getShort();
			int index = year * 10000 + month * 100 + day;
			ArrayList<String> fileList;
			if (playbackTimeListMap.containsKey(index)) {
				fileList = playbackTimeListMap.get(index);
			} else {
				fileList = new ArrayList<String>();
				playbackTimeListMap.put(index, fileList);
			}
			for (int i = 0; i < reportListLength; i++) {
				short hour = data.get();
				short minute = data.get();
				short second = data.get();
				byte type = data.get();
				String fileStr = String.format("%02d:%02d:%02d", hour, minute, second);
				fileList.add(fileStr);
			}
			if (packetType == 0) {
				Collections.sort(fileList);
				Bundle ResultData = new Bundle();
				ResultData.putInt("Channel", ch);
				ResultData.putInt("Year", year);
				ResultData.putShort("Month", month);
				ResultData.putShort("Day", day);
				ResultData.putStringArrayList("TimeList", fileList);
				Message msgPlaybackTimeList = handler.obtainMessage(MessageType.PlaybackTimeList.ordinal());
				msgPlaybackTimeList.setData(ResultData);
				msgPlaybackTimeList.sendToTarget();
				playbackTimeListMap.remove(index);
			} else {
				// more entries pending: request the next part of the time list
				ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);
				// Length 18 is the 8-byte header plus storage, channel, year, month, day and the
				// continue flag (2+2+2+1+1+2).
				buffer.putInt(18);
				buffer.putShort((short)0x0011);
				buffer.putShort((short)0);
				buffer.putShort(playbackStorage).putShort(ch).putShort((short)year).put((byte)month).put((byte)day).putShort((short)1);
				buffer.flip();
				try {
					socketChannel.write(buffer);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * On success, storage 1 is reported as USB and 2 as SD card, and other values add no
		 * Storage entry. On failure, codes 1–3 map to a specific reason and anything else falls
		 * back to NoFile; the reason travels as the message's obj.
		 */
		private void parsePlaybackSetFile(ByteBuffer data) {
			short storageType = data.getShort();
			short ch = data.getShort();
			int year = data.getShort();
			short month = data.get();
			short day = data.get();
			short hour = data.get();
			short minute = data.get();
			short second = data.get();
			short type = data.get();
			short result = data.getShort();
			if (result == 0) {
				Bundle ResultData = new Bundle();
				switch (storageType) {
				case 0x0001:
					ResultData.putString("Storage", "USB Device");
					break;
				case 0x0002:
					ResultData.putString("Storage", "SD Card");
					break;
				}
				ResultData.putInt("Channel", ch);
				ResultData.putInt("Year", year);
				ResultData.putShort("Month", month);
				ResultData.putShort("Day", day);
				ResultData.putShort("Hour", hour);
				ResultData.putShort("Minute", minute);
				ResultData.putShort("Second", second);
				Message msgSetFileOK = handler.obtainMessage(MessageType.PlaybackSetFileOK.ordinal());
				msgSetFileOK.setData(ResultData);
				msgSetFileOK.sendToTarget();
			} else {
				MessageType msgType;
				switch (result) {
				case 1:
					msgType = MessageType.PlaybackSetFileFailNoFile;
					break;
				case 2:
					msgType = MessageType.PlaybackSetFileFailFileRecording;
					break;
				case 3:
					msgType = MessageType.PlaybackSetFileFailFileCrash;
					break;
				default:
					msgType = MessageType.PlaybackSetFileFailNoFile;
					break;
				}
				handler.obtainMessage(MessageType.PlaybackSetFileFail.ordinal(), msgType).sendToTarget();
			}
		}
		
		/**
		 * The result short may be followed by two bytes, which are read only to move past them.
		 * Zero means OK and anything else means fail.
		 */
		private void parsePlaybackCommand(ByteBuffer data) {
			short result = data.getShort();
			if (data.hasRemaining()) {
				data.get();
				data.get();
			}
			if (result == 0)
				handler.sendEmptyMessage(MessageType.PlaybackCommandOK.ordinal());
			else
				handler.sendEmptyMessage(MessageType.PlaybackCommandFail.ordinal());
		}
		
		/**
		 * Sub-command 0 is query, 1 is add and 2 is remove. Result codes other than 0 and 1 send
		 * nothing.
		 */
		private void parseSetEMail(ByteBuffer data) {
			short command = data.getShort();
			short result = data.getShort();
			switch (command) {
			case 0:
				switch (result) {
				case 0:
					handler.sendEmptyMessage(MessageType.EMailInRX.ordinal());
					break;
				case 1:
					handler.sendEmptyMessage(MessageType.EMailNotInRX.ordinal());
					break;
				}
				break;
			case 1:
				switch (result) {
				case 0:
					handler.sendEmptyMessage(MessageType.EMailAddOk.ordinal());
					break;
				case 1:
					handler.sendEmptyMessage(MessageType.EMailAddFailTooMany.ordinal());
					break;
				}
				break;
			case 2:
				switch (result) {
				case 0:
					handler.sendEmptyMessage(MessageType.EMailRemoveOK.ordinal());
					break;
				case 1:
					handler.sendEmptyMessage(MessageType.EMailRemoveFailRemovedBefore.ordinal());
					break;
				}
				break;
			}
		}
		
		/**
		 * Storage 1 is USB and 2 is SD card, and any nonzero result counts as failure. Other
		 * storage values send nothing.
		 */
		private void parseFormatResult(ByteBuffer data) {
			short storage = data.getShort();
			short result = data.getShort();
			switch (storage) {
			case 0x0001:
				switch (result) {
				case 0:
					handler.sendEmptyMessage(MessageType.FormatStorageUSBSuccess.ordinal());
					break;
				default:
					handler.sendEmptyMessage(MessageType.FormatStorageUSBFail.ordinal());
					break;
				}
				break;
			case 0x0002:
				switch (result) {
				case 0:
					handler.sendEmptyMessage(MessageType.FormatStorageSDCardSuccess.ordinal());
					break;
				default:
					handler.sendEmptyMessage(MessageType.FormatStorageSDCardFail.ordinal());
					break;
				}
				break;
			}
		}
		
		private void parseFormatSchedule(ByteBuffer data) {
			@SuppressWarnings("unused")
			short storage = data.getShort();
			short schedule = data.getShort();
			// The schedule value travels as arg2; the storage field is read only to move past it.
			handler.obtainMessage(MessageType.FormatStorageSchedule.ordinal(), 0, schedule).sendToTarget();
		}
		
		private void parsePairingReturn(ByteBuffer data) {
			short channel = data.getShort();
			short countDown = data.getShort();
			// Channel as arg1 and countdown as arg2.
			handler.obtainMessage(MessageType.PairingChannelReturn.ordinal(), channel, countDown).sendToTarget();
		}
		
		private void parsePairingResult(ByteBuffer data) {
			short channel = data.getShort();
			short result = data.getShort();
			int txID = data.getInt();
			// On success the transmitter ID is passed as arg2; on failure arg2 is 0.
			if (result == 0)
				handler.obtainMessage(MessageType.PairingChannelResultSuccess.ordinal(), channel, txID).sendToTarget();
			else
				handler.obtainMessage(MessageType.PairingChannelResultFail.ordinal(), channel, 0).sendToTarget();
		}
		
		/**
		 * The body must hold the result plus 2048 setting bytes even when the result is a failure;
		 * otherwise get throws BufferUnderflowException and ends run(). Only result 0 stores the
		 * settings.
		 */
		private void parseGetRemoteSetting(ByteBuffer data) {
			short result = data.getShort();
			byte [] setting = new byte[2048];
			data.get(setting);
			switch (result) {
			case 0:
				remoteSetting.setBinarySetting(ByteBuffer.wrap(setting));
				handler.sendEmptyMessage(MessageType.GetRemoteSettingSuccess.ordinal());
				break;
			case 1:
				handler.sendEmptyMessage(MessageType.GetRemoteSettingFail.ordinal());
				break;
			}
		}
		
		/**
		 * Wraps the flag in a Bundle under "Capability" and posts it with the given message type.
		 */
		private void setCapability(int msgOrdinal, boolean capability) {
			Bundle capabilityData = new Bundle();
			capabilityData.putBoolean("Capability", capability);
			Message msgCapability = handler.obtainMessage(msgOrdinal);
			msgCapability.setData(capabilityData);
			msgCapability.sendToTarget();
		}
		
		/**
		 * Reads 8 bytes but uses only the top five bits of the first. 0x80 is push, 0x40 remote
		 * playback, 0x20 remote record (also kept in remoteRecordSupport), 0x10 e-mail and 0x08
		 * remote setting. The & promotes the signed byte to an int, so a byte of -128 gives 0x80,
		 * which is greater than 0.
		 */
		private void parseCapabilities(ByteBuffer data) {
			byte [] capabilities = new byte[8];
			data.get(capabilities);
			boolean capability;
			if ((capabilities[0] & 0x80) > 0)
				capability = true;
			else
				capability = false;
			setCapability(MessageType.CapabilityPush.ordinal(), capability);
			if ((capabilities[0] & 0x40) > 0)
				capability = true;
			else
				capability = false;
			setCapability(MessageType.CapabilityRemotePlayback.ordinal(), capability);
			if ((capabilities[0] & 0x20) > 0)
				capability = true;
			else
				capability = false;
			remoteRecordSupport = capability;
			setCapability(MessageType.CapabilityRemoteRecordControl.ordinal(), capability);
			if ((capabilities[0] & 0x10) > 0)
				capability = true;
			else
				capability = false;
			setCapability(MessageType.CapabilityEMailSet.ordinal(), capability);
			if ((capabilities[0] & 0x08) > 0)
				capability = true;
			else
				capability = false;
			setCapability(MessageType.CapabilityRemoteSetting.ordinal(), capability);
		}
		
		@Override
		public void interrupt() {
			try {
				running = false;
				if (socketSelector != null)
					socketSelector.wakeup();
				if (pipeSelector != null)
					pipeSelector.wakeup();
				join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.interrupt();
		}
		
}
