/*
 * The outer class has no members of its own and only holds MagazineProductExtsub: one provider's
 * subscription as Gson fills it, together with the texts of its login page. The two input-type
 * getters turn the server's field kinds into EditText input types, so the server's data decides
 * the login form's keyboard.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.text.InputType;

// The kiosk's products as the server sends them.
public class MagazineProductsApiCall {

    // A print subscription of an outside provider, linked with a code (and for some, a code parameter).
    public static class MagazineProductExtsub {
        /**
         * Names must match the server's JSON keys exactly, mixed snake and camel case included,
         * because Gson binds by field name. A renamed field stays null, or false for the boolean.
         */
        private String group_id;
        private String group_name;
        /**
         * False when the key is absent.
         */
        private boolean activated;
        private String providerId;
        private String codeName;
        private String codeType;
        private String codeParamName;
        private String codeParamType;
        private String loginpage_headline;
        private String loginpage_form_title;
        private String loginpage_button_label;
        private String forget_password_url;
        private String forget_password_label;
        private String description;
        private String headline;
        private String webDescription;
        private String webButton;
        private String webButtonUrl;

        // The server names a field's kind: "number", "password" or (else) text.
        static int inputType(String type) {
            // For example, "password" gives TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD, a
            // masked text field. A null kind from a missing key also gives plain text.
            if ("number".equals(type)) {
                return InputType.TYPE_CLASS_NUMBER;
            }
            if ("password".equals(type)) {
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }
            return InputType.TYPE_CLASS_TEXT;
        }

        public String getGroup_id() { return group_id; }
        public String getGroup_name() { return group_name; }
        public boolean isActivated() { return activated; }
        public String getProviderId() { return providerId; }
        public String getCodeName() { return codeName; }
        /**
         * Computed on every call from the raw codeType string; nothing is cached.
         */
        public int getCodeInputType() { return inputType(codeType); }
        public String getCodeParamName() { return codeParamName; }
        public int getCodeParamInputType() { return inputType(codeParamType); }
        public String getLoginpage_headline() { return loginpage_headline; }
        public String getLoginpage_form_title() { return loginpage_form_title; }
        public String getLoginpage_button_label() { return loginpage_button_label; }
        public String getForget_password_url() { return forget_password_url; }
        public String getForget_password_label() { return forget_password_label; }
        public String getDescription() { return description; }
        public String getHeadline() { return headline; }
        public String getWebDescription() { return webDescription; }
        public String getWebButton() { return webButton; }
        public String getWebButtonUrl() { return webButtonUrl; }
    }
}
