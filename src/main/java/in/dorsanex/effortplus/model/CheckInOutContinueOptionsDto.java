/*
 * Bundles a check-in/out state and history with a work, work action spec, work status, activity
 * spec and form spec id so they can be passed around as one object. It has no logic beyond
 * getters, setters and toString. No constructor sets anything, so every field starts as null until
 * its setter is called.
 */
package in.dorsanex.effortplus.model;

import java.io.Serializable;

/**
 * Java serialization of this object fails with NotSerializableException if any non-null field's
 * type is not itself Serializable.
 */
public class CheckInOutContinueOptionsDto implements Serializable {
    private CheckInOutState state;
    private CheckInOutHistory history;
    private WorkActionSpec workActionSpec;
    private WorkStatusDto workStatusDto;
    private Work work;
    private ActivitySpec activity;
    private Long formSpecId;

    public CheckInOutHistory getHistory() {
        return history;
    }

    public void setActivity(ActivitySpec activity) {
        this.activity = activity;
    }

    public void setHistory(CheckInOutHistory history) {
        this.history = history;
    }

    public void setState(CheckInOutState state) {
        this.state = state;
    }

    public void setWork(Work work) {
        this.work = work;
    }

    public void setWorkActionSpec(WorkActionSpec workActionSpec) {
        this.workActionSpec = workActionSpec;
    }

    public void setWorkStatusDto(WorkStatusDto workStatusDto) {
        this.workStatusDto = workStatusDto;
    }

    public void setFormSpecId(Long formSpecId) {
        this.formSpecId = formSpecId;
    }

    public CheckInOutState getState() {
        return state;
    }
    public WorkActionSpec getWorkActionSpec() {
        return workActionSpec;
    }

    public Work getWork() {
        return work;
    }

    public WorkStatusDto getWorkStatusDto() {
        return workStatusDto;
    }

    public ActivitySpec getActivity() {
        return activity;
    }

    public Long getFormSpecId() {
        return formSpecId;
    }


    /**
     * Calls toString on each nested object, so the output is only as detailed as those types make
     * it.
     */
    @Override
    public String toString() {
        return "CheckInOutContinueOptionsDto{" +
                "state=" + state +
                ", history=" + history +
                ", workActionSpec=" + workActionSpec +
                ", workStatusDto=" + workStatusDto +
                ", work=" + work +
                ", activity=" + activity +
                ", formSpecId=" + formSpecId +
                '}';
    }
}
