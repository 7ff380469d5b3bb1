/*
 * Holds one row of customer_status: whether a customer on a route was visited or completed, with
 * the local and server customer ids and the modification time.
 */
package in.dorsanex.effortplus.model;

import android.database.Cursor;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class CheckInRecord extends TableRecord {
    @Override
    protected String table() {
        return "customer_status";
    }

    private Boolean completed;
    private Long customerId;
    private Long id;
    private Long remoteCustomerId;
    private Long routeId;
    private Boolean visited;
    private Date modificationTime;

    /**
     * Returns the boxed flag, which can be null.
     */
    public Boolean isVisited() { return visited; }
    public void populateFrom(Cursor cursor) { read(cursor); }
}
