package unnamed;

import java.util.*;
import javax.microedition.lcdui.*;
import javax.microedition.rms.*;

public class RemoteApi {

    public RemoteApi(String p0) {
    }

    public byte[] acceptRequest(String p0) {
        return null;
    }

    public byte[] addRequest(String p0, String p1) {
        return null;
    }

    public byte[] blockRequest(String p0, boolean p1) {
        return null;
    }

    public byte[] broadcastRequest(String p0, String p1, String[] p2) {
        return null;
    }

    public byte[] closeRequest() {
        return null;
    }

    public byte[] declineRequest(String p0) {
        return null;
    }

    public byte[] deleteRequest(String p0) {
        return null;
    }

    public byte[] fetchRequest(String p0) {
        return null;
    }

    public byte[] flagRequest(String p0, boolean p1) {
        return null;
    }

    public byte[] groupRequest(String p0, String[] p1) {
        return null;
    }

    public byte[] infoRequest(String p0) {
        return null;
    }

    public byte[] inviteRequest(String p0, String p1, String p2, String[] p3, String p4) {
        return null;
    }

    public byte[] joinRequest(String p0) {
        return null;
    }

    public byte[] leaveRequest(String p0) {
        return null;
    }

    public byte[] linkRequest(String p0, String p1) {
        return null;
    }

    public byte[] listRequest() {
        return null;
    }

    public byte[] loginRequest(String p0, String p1) {
        return null;
    }

    public byte[] lookupRequest(String p0) {
        return null;
    }

    public byte[] messageRequest(String p0, String p1, String p2, String p3) {
        return null;
    }

    public byte[] moveRequest(String p0, String p1) {
        return null;
    }

    public byte[] optionsRequest(boolean p0, boolean p1, String p2) {
        return null;
    }

    public byte[] pageRequest(String p0, int p1) {
        return null;
    }

    public byte[] profileRequest(String p0, String p1, String p2, String p3, String p4, boolean p5, String p6, boolean p7, boolean p8, boolean p9) {
        return null;
    }

    public byte[] rangeRequest(String p0, String p1, int p2, String p3, int p4) {
        return null;
    }

    public byte[] recipientsRequest(String p0, String p1, String[] p2, String p3, int p4) {
        return null;
    }

    public byte[] refreshRequest() {
        return null;
    }

    public byte[] registerRequest(String p0, String p1, String p2, String p3, String p4) {
        return null;
    }

    public byte[] removeRequest(String p0) {
        return null;
    }

    public byte[] renameRequest(String p0, String p1, String p2, String p3) {
        return null;
    }

    public byte[] replyRequest(String p0, String p1) {
        return null;
    }

    public byte[] sessionRequest(String p0) {
        return null;
    }

    public byte[] settingsRequest(boolean p0, boolean p1, boolean p2, boolean p3, String[] p4, String[] p5, boolean p6) {
        return null;
    }

    public byte[] statusRequest() {
        return null;
    }

    public byte[] toggleRequest(boolean p0) {
        return null;
    }

    public byte[] updateRequest(String p0, String p1, String p2, String p3, boolean p4) {
        return null;
    }

}
