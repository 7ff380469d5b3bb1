/*
 * Serializable holder for three optional strings, first, second and third, filled through setters.
 */
package in.dorsanex.effortplus.model;

import java.io.Serializable;

public class Details implements Serializable {
    String first;
    String second;
    String third;

    /**
     * Static factory returning a new instance with all three fields null.
     */
    public static Details create() {
        return new Details();
    }

    public void setFirst(String first) {
        this.first = first;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }


    public String getThird() {
        return third;
    }

    public void setThird(String third) {
        this.third = third;
    }
}
