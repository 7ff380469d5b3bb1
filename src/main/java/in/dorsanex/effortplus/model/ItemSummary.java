/*
 * Mutable holder for a titled entry with a count, a total, an enabled flag, a server id and an
 * index, exposed through plain getters and setters with no checks.
 */
package in.dorsanex.effortplus.model;

public class ItemSummary {
    private String title;

    private int count;
    private int total;
    private boolean enabled;
    /**
     * Boxed, so it stays null until set, while the int and boolean fields start at zero and false.
     */
    private Long serverId;
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public Long getServerId() {
        return serverId;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
