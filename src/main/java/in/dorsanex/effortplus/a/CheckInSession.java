/*
 * Declares a check-in session. startSession or startSessionWithFlags opens one against a
 * DatabaseWrapper and returns its id. The record methods store location, details, flags, times and
 * status for a check-in id with sync options. end, pause and reset change the session's state,
 * which isActive, isPaused and getSessionId report.
 */
package in.dorsanex.effortplus.a;

import in.dorsanex.effortplus.DatabaseWrapper;

public interface CheckInSession {

	Long startSession(DatabaseWrapper db, boolean useSyncModeOfPendingRecords);

    Long startSessionWithFlags(DatabaseWrapper db, boolean timed, boolean directoryMode);
	
	void setMode(int mode);
	
	void recordLocation(Long checkInId, Long lastSyncTime, boolean complete, Long accountId);

	void recordDetails(Long checkInId, Long lastSyncTime, boolean useSyncModeOfPendingRecords, boolean fullSync, Long serverId, Long currentSyncTime, boolean checkCustomerPhoto);

	void recordFlags(Long checkInId, Long lastSyncTime, boolean complete, boolean fullSync, boolean checkCustomerPhoto);
	
	void recordTimed(Long checkInId, Long lastSyncTime, boolean useSyncModeOfPendingRecords, boolean fullSync, boolean checkCustomerPhoto, long checkInTime, Long serverId);
	
	/**
	 * Takes recordTimed's arguments in the same order, plus checkOutTime at the end.
	 */
	void recordTimedRange(Long checkInId, Long lastSyncTime, boolean useSyncModeOfPendingRecords,
                          boolean fullSync, boolean checkCustomerPhoto, long checkInTime,
                          Long serverId, long checkOutTime);
	
	void recordStatus(Long checkInId, Long lastSyncTime, boolean useSyncModeOfPendingRecords,
			boolean syncChildren, boolean fullSync, boolean checkCustomerPhoto);
	
	Long getSessionId();
	
	void end();
	
	boolean isActive();
	
	void pause();
	
	boolean isPaused();

	void reset();

}
