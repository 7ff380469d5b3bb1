/*
 * Callbacks for connect and disconnect events, received frames and integer error codes.
 */
package app.comm;

public interface ResponseListener {
    void onConnected();
    void onDisconnected();
    void onFrame(Frame frame);
    void onError(int errorID);
}
