// Stand-in for the platform: looks up the enabled message channels (entity msg_channel) by number.
package kd.bos.message.channel.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MsgServiceCache {

    /** The enabled channel with this number, or null when there is none. */
    public static MsgChannelInfo getMsgChannel(String number) {
        DynamicObject channel = QueryServiceHelper.queryOne("msg_channel", "number,name,category",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")});
        return channel == null ? null
                : new MsgChannelInfo(channel.getString("number"), channel.getString("name"), channel.getString("category"));
    }
}
