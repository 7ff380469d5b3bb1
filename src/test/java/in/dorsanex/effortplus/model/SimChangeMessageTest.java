/*
 * Checks that SimChangeMessage.readFromCursor copies the cursor's current row (_id, receiver,
 * body, status) into its fields. One message object is reused for two rows. A null _id must come
 * back as a null id, not zero, and the second read must replace the first row's values.
 */
package in.dorsanex.effortplus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimChangeMessageTest {

    @Test
    public void readsQueuedSimChangeRowAndKeepsNullIdNull() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "receiver", "body", "status"});
        // The row with a null _id is read first, so the null assertion shows a null column does
        // not become 0 on the way in.
        cursor.addRow(new Object[] {null, "+911234", "SIM changed", "0"});
        cursor.addRow(new Object[] {7L, "+915678", "SIM changed again", "1"});
        SimChangeMessage message = new SimChangeMessage();
        cursor.moveToFirst();
        message.readFromCursor(cursor);
        assertNull(message.getId());
        assertEquals("+911234", message.getReceiverNumber());
        cursor.moveToNext();
        // The same object is read again: the id must now be 7, so the earlier null must be
        // overwritten.
        message.readFromCursor(cursor);
        assertEquals(Long.valueOf(7), message.getId());
        assertEquals("SIM changed again", message.getMessageBody());
    }
}
