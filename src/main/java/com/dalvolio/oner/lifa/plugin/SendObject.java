package com.dalvolio.oner.lifa.plugin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TimerTask;

/**
 * Represents a message wrapper including message receivers and some other settings.
 */
public class SendObject implements Parcelable
{
    /**
     * identity number of the message.
     */
    public int id;

    /**
     * Optional bound router plugin, to determine the right router to send over.
     */
    public int plugin_id;

    /**
     * destination address in special AddressString format.<br>
     * <li>Contact:4</li> to address a contact with id 4 <li>Contactlist:1</li>
     * to address the contact list with id 1 <li>Group:3</li> to address the
     * group with id 3 <li>Contact:4,Contactlist:1,Group:3</li> to address
     * all at once
     */
    public String Address;
    public String toSend;
    public int prio;
    public String created;

    /**
     * 0 to keep sending until the message is answered, any other value to not wait for an answer
     */
    public int flag_no_answer;

    /**
     * True only when flag_no_answer is exactly 0; any other value, including negative ones, means
     * the message is not resent while waiting for an answer.
     */
    public boolean getSendUntilAnswer() {
        return flag_no_answer == 0;
    }

    /**
     * number of tries given for this message.
     */
    public int trys_to_alert;

    /**
     * true if this message has been answered.
     */
    public boolean isAnswered;

    public TimerTask sendTask;

    private int currentRetrys;

    public SendObject() {
        currentRetrys = 0;
        trys_to_alert = 0;
        isAnswered = false;
    }

    /**
     * reserved1 and reserved2 are accepted but never stored. created stays null and sendTask is
     * not set here.
     */
    public SendObject(int id, int plugin_ID, String destination, String message, int reserved1, int reserved2,
            int prio, int flag_no_answer, int retrys) {
        this.id = id;
        this.plugin_id = plugin_ID;
        this.Address = destination;
        this.toSend = message;
        this.currentRetrys = 0;
        this.isAnswered = false;
    this.trys_to_alert = retrys;
        this.prio = prio;
        this.flag_no_answer = flag_no_answer;
    }

    public SendObject(Parcel outbox) {
        readFromParcel(outbox);
    }

    public static final Parcelable.Creator<SendObject> CREATOR = new Parcelable.Creator<SendObject>() {
        @Override
        public SendObject createFromParcel(Parcel source) {
            return new SendObject(source);
        }

        @Override
        public SendObject[] newArray(int size) {
            return new SendObject[size];
        }
    };

    /**
     * Only resets the retry counter; isAnswered and trys_to_alert keep their values.
     */
    public void Repeat() {
        currentRetrys = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id, plugin_id, Address, toSend, prio and created travel through the parcel.
        // flag_no_answer, trys_to_alert, isAnswered and sendTask do not, so a received copy has
        // default values for them. The order here must match readFromParcel exactly.
        dest.writeInt(id);
        dest.writeInt(plugin_id);
        dest.writeString(Address);
        dest.writeString(toSend);
        dest.writeInt(prio);
        dest.writeString(created);
    }

    public void readFromParcel(Parcel source) {
        id = source.readInt();
        plugin_id = source.readInt();
        Address = source.readString();
        toSend = source.readString();
        prio = source.readInt();
        created = source.readString();
        // A copy rebuilt from a parcel always starts unanswered with no retries counted.
        currentRetrys = 0;
        isAnswered = false;
    }
}
