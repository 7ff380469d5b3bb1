package in.dorsanex.effortplus;

/** Check-in/out actions a host screen offers to its check-in helpers. */
public interface CheckInActionListener {
    void showCheckoutOptionDialog();

    void toggleLocationClient();
}
