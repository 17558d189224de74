/*
 * Holds a push payload with two parts: a PushTypeEntity in the field askcar and an UnreadEntity
 * with unread ids.
 */
package com.ixvofen.askteacher.entity;

public class PushEntity {

    private PushTypeEntity askcar;


    private UnreadEntity unread;


    public UnreadEntity getUnread() {
        return unread;
    }

    public void setUnread(UnreadEntity unread) {
        this.unread = unread;
    }

    public PushTypeEntity getAskCar() {
        return askcar;
    }

    public void setAskCar(PushTypeEntity askCar) {
        this.askcar = askCar;
    }

    @Override
    public String toString() {
        // Prints the askcar field under the label askCar, matching the accessor names rather than
        // the field name.
        return "PushEntity{" +
                "askCar=" + askcar +
                ", unread=" + unread +
                '}';
    }
}
