package push.message;

/**
 * Adds a label, a code and a value to a push message (MessageData). extraCode is 0 until it is set.
 */
public class PushExtra extends MessageData {

    public String extraLabel;

    public int extraCode;

    public String extraValue;

    public String getExtraLabel() {
        return extraLabel;
    }

    public int getExtraCode() {
        return extraCode;
    }

    public String getExtraValue() {
        return extraValue;
    }

    public void setExtraLabel(String extraLabel) {
        this.extraLabel = extraLabel;
    }

    public void setExtraCode(int extraCode) {
        this.extraCode = extraCode;
    }

    public void setExtraValue(String extraValue) {
        this.extraValue = extraValue;
    }
}
