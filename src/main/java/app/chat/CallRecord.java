/*
 * Serializable data holder for one call: its id, room, start and end times, transfer amount,
 * caller side, type, status, note and archived flag. Identity rests on the room name alone, so two
 * records with the same room compare equal and hash alike whatever their other fields hold.
 */
package app.chat;

import java.io.Serializable;

public class CallRecord implements Serializable {

    private String callId;
    private String roomName;
    private Long startTime;
    private Long endTime;
    private Long transferData;
    private int callerSide;
    /**
     * Boxed, so it is null until set, and unboxing it to a plain boolean before then throws
     * NullPointerException.
     */
    private Boolean newFlag;
    private String callType;
    private int callStatus;
    private String note;
    /**
     * Starts false, so unlike the boxed fields it never reads as null.
     */
    private boolean archived = false;

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Long getTransferData() {
        return transferData;
    }

    public void setTransferData(Long transferData) {
        this.transferData = transferData;
    }

    public int getCallerSide() {
        return callerSide;
    }

    public void setCallerSide(int callerSide) {
        this.callerSide = callerSide;
    }

    public Boolean getNewFlag() { return newFlag; }

    public void setNewFlag(Boolean flag) {
        this.newFlag = flag;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void setCallStatus(int callStatus) {
        this.callStatus = callStatus;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isArchived() { return archived; }
    public void setArchived(boolean archived) { this.archived = archived; }

    @Override
    public boolean equals(Object o) {
        if(o instanceof CallRecord){
            CallRecord call = (CallRecord) o;
            // Only the room names are compared; this record's room name must be non-null here,
            // while a null room name on the other record simply gives false.
            if(this.getRoomName().equals(call.getRoomName()))
                return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only the room name to agree with equals; a null room name hashes to 0.
        return roomName == null ? 0 : roomName.hashCode();
    }

    @Override
    public String toString() {
        // Debug text; the note and the archived flag are left out.
        return "Call{" +
                "cid='" + callId + '\'' +
                ", room name='" + roomName + '\'' +
                ", callStartTime='" + startTime + '\'' +
                ", callendTime='" + endTime + '\'' +
                ", calltransferedData='" + transferData + '\'' +
                ", gelengiden=" + callerSide +
                ", isnew=" + newFlag +
                ", callType='" + callType + '\'' +
                ", callStatus=" + callStatus +
                '}';
    }
}
