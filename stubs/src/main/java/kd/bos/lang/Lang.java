// Stand-in for the platform: the languages of multi-language text.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
