/*
 * Serializable value object that holds a title, an action string, a local customer id and a
 * CheckInOutContinueOptionsDto, all set and read through plain accessors.
 */
package in.dorsanex.effortplus.model;

import android.content.Context;

import in.dorsanex.effortplus.a.OnResultListener;

import java.io.Serializable;

public class CurrentLocationCallback implements Serializable {
    private OnResultListener checkInActivityInterface;
    private String title;
    /**
     * Boxed Long, so null means no customer id has been set.
     */
    private Long localCustomerID;
    private String action;
    private Context context;
    private CheckInOutContinueOptionsDto checkInOutContinueOptionsDto;

    public String getAction() {
        return action;
    }

    public void setCheckInOutContinueOptionsDto(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto) {
        this.checkInOutContinueOptionsDto = checkInOutContinueOptionsDto;
    }

    public void setLocalCustomerID(Long localCustomerID) {
        this.localCustomerID = localCustomerID;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getLocalCustomerID() {
        return localCustomerID;
    }

    public CheckInOutContinueOptionsDto getCheckInOutContinueOptionsDto() {
        return checkInOutContinueOptionsDto;
    }

    /**
     * Prints every field, including the context and listener fields, which have no accessors in
     * this class.
     */
    @Override
    public String toString() {
        return "CurentLocationCallBack{" +
                "title='" + title + '\'' +
                ", localCustomerID=" + localCustomerID +
                ", context=" + context +
                ", checkInActivityInterface=" + checkInActivityInterface +
                ", action='" + action + '\'' +
                ", checkInOutContinueOptionsDto=" + checkInOutContinueOptionsDto +
                '}';
    }
}
