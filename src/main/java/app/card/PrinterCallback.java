package app.card;

/**
 * Events of a CardReader session: link state, fingerprint and card steps, and the numbered
 * status codes (onCodeN) the reader sends.
 */
public interface PrinterCallback {
    void onApduResponse(byte[] data);
    void onCardError();
    void onCardReadFailed();
    void onCardWriteFailed();
    void onCardWriteSuccess();
    void onChecksumError();
    void onCommand4Result(byte result);
    void onCommand78Data(byte[] data);
    void onCommand8Data(byte[] data);
    void onConnected();
    void onDataReceived(byte[] data);
    void onDisconnected();
    void onFingerAcquired(String message);
    void onFingerStatus0();
    void onFingerStatus1();
    void onFingerStatus2();
    void onFingerStatus3();
    void onFingerStatus4();
    void onFingerStatus5();
    void onFingerStatus7();
    void onLatentFingerprint(String message);
    void onMagneticCardData(String data);
    void onRawData(byte[] data);
    void onResponseData(byte[] data);
    void onSignalLevel(int level);
    void onCode1(int code);
    void onCode2();
    void onCode23();
    void onCode24();
    void onCode26();
    void onCode34();
    void onCode35();
    void onCode65();
    void onCode66();
    void onCode72();
    void onCode74();
    void onCode80();
    void onCode96();
    void onCode128();
    void onCode195();
    void onCode199();
    void onCode209();
    void onCode222();
    void onCode228();
    void onCode229();
    void onCode234();
    void onCode236();
    void onCode237();
    void onCode244();
    void onCode245();
    void onCode249();
    void onCode250();
    void onCode254();
    void onCode255();
}
