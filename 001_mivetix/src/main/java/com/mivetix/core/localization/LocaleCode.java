package com.mivetix.core.localization;

/**
 * The locales the client offers, with their code such as "en_US" and a name to show.
 */
public enum LocaleCode {
    EN_US("en_US", "English (US)"),
    ES_ES("es_ES", "Español"),
    FR_FR("fr_FR", "Français"),
    DE_DE("de_DE", "Deutsch"),
    ZH_CN("zh_CN", "中文 (简体)");

    private final String code;
    private final String displayName;

    LocaleCode(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String code() {
        return code;
    }

    public String displayName() {
        return displayName;
    }
}
