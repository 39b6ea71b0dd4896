/*
 * Message codes passed through Android handlers. Senders use a constant's ordinal as the message
 * code, and receivers map it back with get. Because the codes are ordinals, inserting, removing or
 * reordering a constant renumbers every constant after it, so both sides must use the same enum.
 * An out-of-range code, including a negative one, maps to Error instead of throwing.
 */
package tw.com.fensavia.streaminglib;

public enum MessageType {
    StartProgress,

    StartLocalDiscover, LocalDiscoverFail,

    StartRegister, RegisterConnecting, RegisterConnected,
    RegisterConnectedFail, RegisterFail, RegisterCancel, RegisterFinish,

    StartShutgunRegister, ShutgunRegisterFail, ShutgunFailGetServerIpFail,
    ShutgunFailNotConnectServer, ShutgunFailDeviceOffline,

    GotPeerAddress, SavePreferAddress,

    StartTCPConnection, TCPConnecting, TCPConnected, TCPConnectionFail,
    StartUDPConnection, UDPConnecting, UDPConnected, UDPConnectionFail,
    StartRelay, RelayConnecting, RelayConnected, RelayConnectionFail,

    StartSocketRx, StartServerSocketRx, StartDatagramRx,

    StartUPnP, UPnPFinish,

    Error, StreamingError,
    NoImage, LoginFail, LoginOk, Disconnection, TooManyClients,

    UpdateImage, ImageFinished, UpdateInfo, UpdateFps, UpdateBps,
    AddByteCound, ToggleFrameZoom, FrameOnClick, SetNotification, SetNotificationResult,
    RegisterNotificationSuccess, RegisterNotificationSuccessButDeviceTurnedOff,
    RegisterNotificationFailTooManyIDs, RegisterNotificationFailStorageErr,
    UnregisterNotificationSuccess, UnregisterNotificationFail,
    QueryNotificationSettingSuccess, QueryNotificationSettingSuccessButDeviceTurnedOff,
    QuertNotificationSettingDeviceDeleted, QuertNotificationSettingDeviceDeletedAndTirnedOff,

    PlaybackUpdateImage, PlaybackUpdateInfo, PlaybackUpdateFps,
    PlaybackUpdateBps, PlaybackAddByteCound, PlaybackChangeSize, PlaybackGetDate,
    PlaybackDateList, PlaybackGetTime, PlaybackTimeList,
    PlaybackSetFile, PlaybackSetFileOK, PlaybackSetFileFail, PlaybackSetFileFailNoFile, PlaybackSetFileFailFileRecording, PlaybackSetFileFailFileCrash,
    PlaybackCommand, PlaybackCommandOK, PlaybackCommandFail, PlaybackPlayFinished,

    StorageIsSDCard, StorageIsUSBDevice,
    ChannelIsRecording, ChannelIsNotRecording, SetRecordState,

    CapabilityPush, CapabilityRemotePlayback, CapabilityRemoteRecordControl, CapabilityEMailSet, CapabilityRemoteSetting,
    DeviceInMenuSetting,
    EMailQuery, EMailAdd, EMailRemove, EMailInRX, EMailNotInRX, EMailAddOk, EMailAddFailTooMany, EMailRemoveOK, EMailRemoveFailRemovedBefore,

    PairingChannel, PairingChannelReturn, PairingFinish, PairingChannelResultSuccess, PairingChannelResultFail,

    FormatStorageUSB, FormatStorageSDCard, FormatStorageSchedule,
    FormatStorageUSBSuccess, FormatStorageSDCardSuccess, FormatStorageUSBFail, FormatStorageSDCardFail,

    GetRemoteSetting, GetRemoteSettingSuccess, GetRemoteSettingFail, SetRemoteSetting,
    GetDeviceRecordType, GetDeviceRecordTypeReturn,
    EnterSettingMode, EnterSettingModeResult, ExitSettingMode,
    SetDeviceDateTime, SetDeviceDateTimeResult, GetDeviceDateTime, GetDeviceDateTimeResult,
    GetDeviceSystemInfo, GetDeviceSystemInfoReturn,

    DeviceRebootEvent,

    ChangeSize,

    SendCommand, SendStart, SendStop, SendDisconnect;

    /**
     * Cached once, because values() returns a new array on every call.
     */
    private static final MessageType[] values = values();

    /**
     * For example, get(0) gives StartProgress, while get(-1) or get(values.length) gives Error.
     */
    public static MessageType get(final int action) {
        MessageType ms;
        try {
            ms = values[action];
        } catch (final ArrayIndexOutOfBoundsException e) {
            ms = Error;
        }
        return ms;
    }
}
