/*
 * Checks the byte frames that StreamingTx builds and the Messages that StreamingRx makes from the
 * device's answers. Each test gets a loopback TCP pair: phone is the app's end and device is the
 * device's end, read through fromPhone with a 5 s timeout. Every frame is a 4-byte big-endian
 * total length that counts itself, a 2-byte command, two zero bytes, then the body. frame() reads
 * one frame from the device side as hex, and answer() writes one to the phone. image() builds a
 * 2048-byte settings image that RemoteSetting decodes and re-encodes.
 */
package tw.com.fensavia.streaminglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;
import tw.com.fensavia.streaminglib.RemoteSetting.CameraQuality;
import tw.com.fensavia.streaminglib.RemoteSetting.CameraResolution;
import tw.com.fensavia.streaminglib.RemoteSetting.IdleDisplay;
import tw.com.fensavia.streaminglib.RemoteSetting.Language;
import tw.com.fensavia.streaminglib.RemoteSetting.MotionRecordTime;
import tw.com.fensavia.streaminglib.RemoteSetting.MotionSensitivity;
import tw.com.fensavia.streaminglib.RemoteSetting.RecordSchedulerDate;
import tw.com.fensavia.streaminglib.RemoteSetting.RecordSchedulerEnable;
import tw.com.fensavia.streaminglib.RemoteSetting.StorageStatus;
import tw.com.fensavia.streaminglib.RemoteSetting.VideoLoss;

/** The device commands the app never sends, the settings image, and the device's answers to them. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest {
	private SocketChannel phone, device;
	private DataInputStream fromPhone;

	@Before
	public void connect() throws Exception {
		// The listening socket is closed once the connection is accepted; the accepted channel
		// stays open.
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
			phone = SocketChannel.open(server.getLocalAddress());
			device = server.accept();
		}
		// The timeout makes a missing frame fail the read instead of hanging the test.
		device.socket().setSoTimeout(5000);
		fromPhone = new DataInputStream(device.socket().getInputStream());
	}

	@After
	public void close() throws Exception {
		phone.close();
		device.close();
	}

	/**
	 * Two lowercase hex digits per byte: the bytes 0x00 and 0x1c give "001c".
	 */
	static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02x", b));
		return text.toString();
	}

	/** Sends the frame and reads it on the device side as long as its length field says. */
	private String frame(StreamingTx tx) throws Exception {
		tx.run();
		// The length counts its own four bytes, so for "00000008" plus "001c0000" it allocates 8
		// bytes, writes the length back in front and reads the remaining 4.
		byte[] bytes = new byte[fromPhone.readInt()];
		ByteBuffer.wrap(bytes).putInt(bytes.length);
		fromPhone.readFully(bytes, 4, bytes.length - 4);
		return hex(bytes);
	}

	/** A settings image with known values (offsets as RemoteSetting reads them). */
	static byte[] image() {
		ByteBuffer image = ByteBuffer.allocate(2048);
		// ByteBuffer is big-endian, so the ids are stored with their most significant byte first;
		// getChannelId(1) reads the second 4-byte id at offset 16.
		image.putInt(12, 0x11223344).putInt(16, 0x55667788);
		image.put(484, (byte) 0x05); // channels 1 and 3 active
		image.put(1311, (byte) 1).put(1312, (byte) 2); // channel 2: CIF, low
		image.put(1180, (byte) 2).put(1181, (byte) 1); // channel 1 motion: PIR only
		// The area bits are read from the most significant bit down, three per row: 0xa1, 0x80 is
		// 1010 0001 1000 0000, and its first nine bits are 101, 000, 011.
		image.put(1185, (byte) 0xa1).put(1186, (byte) 0x80); // channel 1 area: 101 / 000 / 011
		image.put(1232, (byte) 60); // channel 4 stop condition
		image.put(1154, (byte) 1).put(1164, (byte) 1); // USB, with cycle
		image.put(1159, (byte) 1).put(2046, (byte) 10); // video loss 10 s
		image.put(1153, (byte) 6).put(1168, (byte) 1).put(1170, (byte) 1).put(1161, (byte) 2).put(1815, (byte) 2);
		// Schedule items are 6 bytes each, and each block after the all-channels block takes 60
		// bytes, so item index 3 of the first channel's block starts at 1826 + 60 + 18.
		image.position(1826).put(new byte[] { 1, 10, 8, 0, 18, 30 }); // all channels, item 1
		image.position(1826 + 60 + 18).put(new byte[] { 2, 0, 22, 15, 6, 45 }); // channel 2, item 4
		image.put(2015, (byte) 1).position(2018).put(new byte[] { (byte) 192, (byte) 168, 1, 20, (byte) 255, (byte) 255, (byte) 255, 0 });
		// The 4-byte security code is followed by eight 0xff bytes.
		image.position(2034).put("1234".getBytes()).put(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 });
		return image.array();
	}

	@Test
	public void buildersWriteTheFramesTheirCommentsDescribe() throws Exception {
		StreamingTx tx = new StreamingTx(phone);
		assertEquals("00000010" + "00170000" + "0000" + "6140622e63" + "00", frame(tx.queryEMail("a@b.c")));
		assertEquals("00000014" + "00170000" + "0001" + "61624063642e6566" + "0000", frame(tx.addEMail("ab@cd.ef")));
		assertEquals("00000010" + "00170000" + "0002" + "6140622e63" + "00", frame(tx.removeEMail("a@b.c")));
		assertEquals("0000000a" + "00180000" + "0001", frame(tx.formatUSB()));
		assertEquals("0000000a" + "00180000" + "0002", frame(tx.formatSDCard()));
		assertEquals("0000000a" + "001a0000" + "0003", frame(tx.pairingChannel((short) 3)));
		assertEquals("00000008" + "001c0000", frame(tx.pairingFinish()));
		assertEquals("00000008" + "001f0000", frame(tx.enterSettingMode()));
		assertEquals("00000008" + "00200000", frame(tx.exitSettingMode()));
		assertEquals("00000008" + "001d0000", frame(tx.getRemoteSetting()));
		assertEquals("00000008" + "00210000", frame(tx.getDeviceRecordType()));
		assertEquals("00000008" + "00220000", frame(tx.getDeviceDateTime()));
		// 2024 is 0x07e8, followed by one byte each for 5, 1, 12 and 30 and then two zero bytes,
		// for 16 in all.
		assertEquals("00000010" + "00230000" + "07e8" + "05010c1e" + "0000",
				frame(tx.setDeviceDateTime((short) 2024, (byte) 5, (byte) 1, (byte) 12, (byte) 30)));
		assertEquals("00000008" + "00250000", frame(tx.getDeviceSystemInfo()));
		// A phone name within 12 characters but over 12 bytes is refused as a longer one is.
		tx.registerNotification("\u65e5\u672c\u8a9e\u30ab\u30e1\u30e9", "1.0", "token").run();
		// run writes directly to the socket, so anything it sent would already be readable here.
		assertEquals("nothing more sent", 0, fromPhone.available());
	}

	@Test
	public void remoteSettingDecodesAnImageAndSendsOnlyTheChangedFields() throws Exception {
		RemoteSetting setting = new RemoteSetting();
		// The getters take zero-based channel indexes: index 1 is channel 2, whose resolution and
		// quality bytes are at 1311 and 1312.
		setting.setBinarySetting(ByteBuffer.wrap(image()));
		assertEquals(0x55667788, setting.getChannelId(1));
		assertTrue(setting.getChannelActive(2));
		assertFalse(setting.getChannelActive(1));
		assertEquals(CameraResolution.CIF, setting.getChannelResolution(1));
		assertEquals(CameraQuality.LOW, setting.getChannelQuality(1));
		assertEquals(CameraQuality.HIGH, setting.getChannelQuality(2));
		assertEquals(MotionSensitivity.PIR_ON, setting.getChannelMotionSensitivity(0));
		assertEquals(MotionSensitivity.OFF, setting.getChannelMotionSensitivity(1));
		assertArrayEquals(new boolean[][] { { true, false, true }, { false, false, false }, { false, true, true } },
				setting.getChannelMotionArea(0));
		assertEquals(MotionRecordTime.Time_60_sec, setting.getMotionRecordTime());
		assertEquals(StorageStatus.Enable_With_Cycle, setting.getUSBStorageStatus());
		assertEquals(StorageStatus.Disable, setting.getSDCardStorageStatus());
		assertEquals(VideoLoss.Time_10_sec, setting.getVideoLoss());
		assertEquals(Language.Japanese, setting.getLanguage());
		assertTrue(setting.getRSSI() && setting.getDisplayDateTime() && !setting.getRecordDateTime());
		assertEquals(IdleDisplay.Time_10_Sec_Intervals, setting.getIdleDisplay());
		RecordSchedulerItem all = setting.getRecordSchedulerM3AllChannels().get(0);
		assertEquals(RecordSchedulerEnable.Continuous_Recording, all.recordEnableMode());
		assertEquals(RecordSchedulerDate.Everyday, all.recordDateIndex());
		RecordSchedulerItem second = setting.getRecordSchedulerM3ByChannel(1).get(3);
		assertEquals(RecordSchedulerEnable.Motion_Detection_Recording, second.recordEnableMode());
		assertEquals(22 * 60 + 15, second.recordStartHour() * 60 + second.recordStartMinute());
		assertEquals("192.168.1.20/255.255.255.0", setting.getIpAddress() + "/" + setting.getNetMask());
		assertEquals("1234", setting.getSecurityCode());
		// A freshly decoded image counts as unmodified.
		assertFalse(setting.isModified());

		setting.setLanguage(Language.French);
		setting.setChannelQuality(2, CameraQuality.MIDDLE);
		setting.setVideoLoss(VideoLoss.OFF);
		setting.setChannelMotionSensitivity(1, MotionSensitivity.PIR_ON_OR_MOTION_LOW);
		// Setting the area to its own value still counts as a change, and the area is sent again.
		setting.setChannelMotionArea(0, setting.getChannelMotionArea(0));
		// Each record is a 2-byte field id, a 2-byte value length and the value: the records total
		// 5 + 5 + 5 + 12 + 5 + 5 = 37 bytes, and with the 8-byte header that makes 45, the 0x2d
		// below.
		String records = "0481000101" // language
				+ "0524000101" // channel 3 quality
				+ "0487000100" // video loss off, no period
				+ "04a10008" + "a180000000000000" // channel 1 area as it was
				+ "04ad000101" + "04ac000101"; // channel 2 motion on, low
		assertEquals("0000002d" + "001e0000" + records, frame(new StreamingTx(phone).setRemoteSetting(setting)));
		// Building the frame clears the modified flag.
		assertFalse(setting.isModified());
	}

	@Test
	public void answersBecomeMessages() throws Exception {
		List<Message> got = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				got.add(Message.obtain(message));
			}
		};
		// No video sinks are given; only command answers are checked here.
		StreamingRx rx = new StreamingRx("rx", handler, phone, new HashMap<>(), "secret");
		rx.start();
		// Each entry is a hex command and a hex body; spaces are removed before sending. For
		// example, "0019 00020032" yields arg2 50 and "001b 00020000 00001234" yields 2 and 4660.
		String[] answers = { "8017 00000000", "8017 00010001", "8017 00020000", "8018 00010000", "8018 00020001",
				"0019 00020032", "0016", "801a 0002001e", "001b 00020000 00001234", "801f 0001", "8021 0002",
				"8022 07e8 05 01 0c 1e 2d", "8025 00010203 00000001 00000002 00000003 00000004 4142430000000000000000000000000000000000" };
		for (String answer : answers) {
			String[] parts = answer.split(" ", 2);
			answer(Integer.parseInt(parts[0], 16), parts.length > 1 ? parts[1].replace(" ", "") : "");
		}
		// The settings answer carries two zero bytes before the image; the image is also decoded
		// into rx's RemoteSetting, checked below through its language.
		answer(0x801d, "0000" + hex(image()));
		// One Message per answer plus one for the settings, 14 in all, in sending order.
		assertTrue(Host.idleUntil(() -> got.size() == answers.length + 1, 5000));

		List<MessageType> types = new ArrayList<>();
		for (Message message : got)
			types.add(MessageType.get(message.what));
		assertEquals(List.of(MessageType.EMailInRX, MessageType.EMailAddFailTooMany, MessageType.EMailRemoveOK,
				MessageType.FormatStorageUSBSuccess, MessageType.FormatStorageSDCardFail, MessageType.FormatStorageSchedule,
				MessageType.DeviceInMenuSetting, MessageType.PairingChannelReturn, MessageType.PairingChannelResultSuccess,
				MessageType.EnterSettingModeResult, MessageType.GetDeviceRecordTypeReturn, MessageType.GetDeviceDateTimeResult,
				MessageType.GetDeviceSystemInfoReturn, MessageType.GetRemoteSettingSuccess), types);
		assertEquals(50, got.get(5).arg2);
		assertEquals("2 30", got.get(7).arg1 + " " + got.get(7).arg2);
		assertEquals("2 4660", got.get(8).arg1 + " " + got.get(8).arg2);
		assertEquals(1, got.get(9).arg2);
		assertEquals(2, got.get(10).arg2);
		Bundle date = got.get(11).getData();
		// "07e8 05 01 0c 1e 2d" decodes to 2024-5-1 12:30:45.
		assertEquals("2024-5-1 12:30:45", date.getShort("year") + "-" + date.getByte("month") + "-" + date.getByte("day") + " "
				+ date.getByte("hour") + ":" + date.getByte("minute") + ":" + date.getByte("second"));
		Bundle info = got.get(12).getData();
		assertEquals(0x00010203, info.getInt("Device_Version"));
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, info.getIntArray("Camera_Version"));
		assertEquals("ABC", new String(info.getCharArray("Device_DID")).trim());
		assertEquals(Language.Japanese, rx.getRemoteSettingObj().getLanguage());
		rx.interrupt();
	}

	@Test
	public void aFrameForAChannelWithoutPipeIsDroppedAndTheNextStillArrives() throws Exception {
		Pipe pipe = Pipe.open();
		HashMap<Integer, Pipe.SinkChannel> sinks = new HashMap<>();
		// Only channel 1 has a pipe.
		sinks.put(1, pipe.sink());
		StreamingRx rx = new StreamingRx("rx", new Handler(Looper.getMainLooper()), phone, sinks, "secret");
		rx.start();
		// Sends one 5-byte video frame for channel 0 and one for channel 1, differing in the
		// channel field and in the last payload byte.
		for (int channel = 0; channel < 2; channel++)
			answer(0x000A, String.format("%08x%08x%04x%04x%04x%04x%02x%02x%04x%04x%012x", 5, 0, channel, 0, 160, 120, 1, 1, 0, 5, 0)
					+ "000000010" + channel);
		ByteBuffer frame = ByteBuffer.allocate(5);
		// Non-blocking reads let the poll keep checking until all 5 bytes have arrived.
		pipe.source().configureBlocking(false);
		assertTrue(Host.idleUntil(() -> {
			try {
				pipe.source().read(frame);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return !frame.hasRemaining();
		}, 5000));
		// Only channel 1's payload reaches the pipe; channel 0's frame is dropped without stopping
		// the reader.
		assertEquals("0000000101", hex(frame.array()));
		rx.interrupt();
	}

	private void answer(int command, String body) throws Exception {
		// Two hex digits are one byte, so the frame size is the 8-byte header plus half the body's
		// length.
		ByteBuffer frame = ByteBuffer.allocate(8 + body.length() / 2);
		frame.putInt(frame.capacity()).putShort((short) command).putShort((short) 0);
		for (int i = 0; i < body.length(); i += 2)
			frame.put((byte) Integer.parseInt(body.substring(i, i + 2), 16));
		frame.flip();
		// write may send only part of the buffer, so it loops until every byte is written.
		while (frame.hasRemaining())
			device.write(frame);
	}
}
