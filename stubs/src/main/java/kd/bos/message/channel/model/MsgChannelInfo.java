// Stand-in for the platform: a configured message channel (number, name, category).
package kd.bos.message.channel.model;

import java.io.Serializable;

public class MsgChannelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final String category;

    public MsgChannelInfo(String number, String name, String category) {
        this.number = number;
        this.name = name;
        this.category = category;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

}
