// Stand-in for the platform: a short message (SMS) to send.
package kd.bos.message.api;

import java.io.Serializable;
import java.util.List;

public class ShortMessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String countryCode;
    private String message;
    private List<String> phone;
    private String signature;

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
