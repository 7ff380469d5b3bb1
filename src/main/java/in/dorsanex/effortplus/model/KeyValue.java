/*
 * Mutable pair of a Long key and an Integer value, set and read through plain accessors, with a
 * toString for logging.
 */
package in.dorsanex.effortplus.model;

public class KeyValue {
    private Long key;
    private Integer value;
    private String stringKey;

    public Long getKey() {
        return key;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Also prints stringKey, which none of these accessors set.
     */
    @Override
    public String toString() {
        return "KeyValue{" +
                "key=" + key +
                ", value=" + value +
                ", stringKey='" + stringKey + '\'' +
                '}';
    }

}
