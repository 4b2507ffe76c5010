// Stand-in for the platform: a multi-language text field (holds the text of the current language).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ILocaleProperty;

public class MuliLangTextProp extends TextProp implements ILocaleProperty {

    private static final long serialVersionUID = 1L;
}
