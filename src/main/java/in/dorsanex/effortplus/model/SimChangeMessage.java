/*
 * Holds one message row (receiver number, body and sent status), filled only by readFromCursor.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;

import java.io.Serializable;

public class SimChangeMessage implements Serializable{

	private Long id;
	private String receiverNumber;
	private String messageBody;
	private String sentStatus;
	
	public Long getId() {
		return id;
	}

	/**
	 * Column 0 is the id, which becomes null when the column is NULL; columns 1 to 3 are read as
	 * strings in the order receiver, body, status.
	 */
	public void readFromCursor(Cursor cursor) {
		id = (cursor.isNull(0)? null : cursor.getLong(0));
		receiverNumber = cursor.getString(1);
		messageBody = cursor.getString(2);
		sentStatus = cursor.getString(3);
	}

	public String getReceiverNumber() {
		return receiverNumber;
	}

	public String getMessageBody() {
		return messageBody;
	}

	@Override
	public String toString() {
		return "SimChangeMessage [id=" + id + ", receiverNumber="
				+ receiverNumber + ", messageBody=" + messageBody
				+ ", sentStatus=" + sentStatus + "]";
	}
}
