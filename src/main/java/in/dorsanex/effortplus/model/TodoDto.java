/*
 * Holds three item counts for a to-do summary (overdue, upcoming and ongoing), each set and read
 * through plain accessors.
 */
package in.dorsanex.effortplus.model;

public class TodoDto {

    /**
     * Primitive ints, so an unset count reads as 0 rather than null.
     */
    private int overDueItemsCount ;
    private int upcomingItemsCount;
    private int onGoingItemsCount;

    public int getOverDueItemsCount() {
        return overDueItemsCount;
    }

    public void setOverDueItemsCount(int overDueItemsCount) {
        this.overDueItemsCount = overDueItemsCount;
    }

    public int getUpcomingItemsCount() {
        return upcomingItemsCount;
    }

    public void setUpcomingItemsCount(int upcomingItemsCount) {
        this.upcomingItemsCount = upcomingItemsCount;
    }

    public int getOnGoingItemsCount() {
        return onGoingItemsCount;
    }

    public void setOnGoingItemsCount(int onGoingItemsCount) {
        this.onGoingItemsCount = onGoingItemsCount;
    }

    @Override
    public String toString() {
        return "TodoDto{" +
                "overDueItemsCount=" + overDueItemsCount +
                ", upcomingItemsCount=" + upcomingItemsCount +
                ", onGoingItemsCount=" + onGoingItemsCount +
                '}';
    }

}
