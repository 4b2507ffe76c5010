// Stand-in for the platform: an operation-log record with an operation key and multi-language texts.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private static final long serialVersionUID = 1L;

    private String opKey;

    public String getOpKey() {
        return opKey;
    }

    /** The operation key and its name (stored as the text in the current language). */
    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        this.opKey = opKey;
        setOpName(opName == null ? null : opName.getDescription());
    }

    /** The description, its %s placeholders filled with the arguments. */
    public void setOpDesc(MultiLangEnumBridge opDesc, String... args) {
        String text = opDesc == null ? null : opDesc.getDescription();
        setOpDescription(text == null || args == null || args.length == 0 ? text : String.format(text, (Object[]) args));
    }
}
