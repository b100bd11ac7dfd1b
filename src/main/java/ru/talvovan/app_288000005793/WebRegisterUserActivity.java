/*
 * Adapts the web URL activity to user registration by supplying an auth listener that reads the
 * server's JSON reply. A reply with an error_code of 0 or above, an empty error_text, a data
 * object and a non-empty email has its credentials stored, and the activity then closes with
 * result -1. Any other reply, or one that fails to parse, is logged and the listener returns
 * false. responseForLog masks the password before any reply is written to the log.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;

import app.element.tabs.AppUrlController;

import strings.StringUtils;

import app.animation.JsonUtils;
import app.animation.Log;

import org.json.JSONObject;

public class WebRegisterUserActivity extends WebAppUrlActivity {

    @Override
    public AppUrlController.AuthListener createAuthListener() {
        return new AppUrlController.AuthListener() {

            @Override
            public boolean handle(String response) {
                // Stays false unless one of the two storing branches runs; an exception leaves it
                // false.
                boolean goBack = false;
                try {
                    JSONObject json = new JSONObject(response);
                    int error_code = JsonUtils.getInt(json, "error_code", -1);
                    // A missing error_code reads as -1 and rejects the reply; any value from 0 up
                    // is accepted.
                    if (error_code < 0) {
                        Log.warn("WRUA", String.format("no error_code webReg.response = \"%s\"", responseForLog(response)));
                        return false;
                    }
                    String error = JsonUtils.getString(json, "error_text", "");
                    // A non-empty error_text rejects the reply even when error_code was present.
                    if (error.length() > 0) {
                        Log.warn("WRUA", String.format("no error_text webReg.response = \"%s\"", responseForLog(response)));
                        return false;
                    }
                    String email;
                    String pwd;
                    JSONObject data = JsonUtils.getObject(json, "data", null);
                    if (data == null) {
                        Log.warn("WRUA", String.format("no data webReg.response = \"%s\"", responseForLog(response)));
                        return false;
                    }
                    email = JsonUtils.getString(data, "email", "");
                    pwd = JsonUtils.getString(data, "pwd", "");
                    // The email is required, while the password may be empty.
                    if (email.length() == 0) {
                        Log.warn("WRUA", String.format("no email webReg.response = \"%s\"", responseForLog(response)));
                        return false;
                    }
                    String tag;
                    Intent intent;
                    // An empty pwd stores the sanitized email with an empty password; otherwise
                    // both are sanitized and stored, with the same trailing arguments in either
                    // case.
                    if (pwd.length() == 0) {
                        tag = "webReg.storeEmailAndExit";
                        BaseActivity.logStep(tag);
                        String v_login = StringUtils.sanitize(email);
                        String v_pwd = "";
                        BaseActivity.storeCredentials(true, v_login, v_pwd, 0, "", "");
                        Log.info("WRUA", String.format("webReg.email_store registration completed! email=%s pwd_length=0", v_login));
                        intent = new Intent();
                        // -1 is Activity.RESULT_OK, telling the caller registration succeeded
                        // before this activity finishes.
                        WebRegisterUserActivity.this.setResult(-1, intent);
                        WebRegisterUserActivity.this.finish();
                        goBack = true;
                    } else {
                        tag = "webReg.storeLoginPasswordAndExit";
                        BaseActivity.logStep(tag);
                        String v_login = StringUtils.sanitize(email);
                        String v_pwd = StringUtils.sanitize(pwd);
                        BaseActivity.storeCredentials(true, v_login, v_pwd, 0, "", "");
                        // Only the password length is logged, never its value.
                        Log.info("WRUA", String.format("webReg.login/pwd_store registration completed! email=%s pwd_length=%d", v_login, v_pwd.length()));
                        intent = new Intent();
                        WebRegisterUserActivity.this.setResult(-1, intent);
                        WebRegisterUserActivity.this.finish();
                        goBack = true;
                    }
                } catch (Exception e) {
                    Log.exception(e);
                    Log.error("WRUA", String.format("!!! except webReg.register_user = \"%s\"", responseForLog(response)), e);
                }
                return goBack;
            }
        };
    }

    /**
     * Parses the reply and replaces data.pwd with "***" before re-serialising it; a null reply
     * gives "(null)" and a reply that is not JSON is reduced to its length, e.g. a 42-character
     * body becomes "(42 chars)".
     */
    private static String responseForLog(String response) {
        if (response == null) {
            return "(null)";
        }
        try {
            JSONObject json = new JSONObject(response);
            JSONObject data = json.optJSONObject("data");
            if (data != null && data.has("pwd")) {
                data.put("pwd", "***");
            }
            return json.toString();
        } catch (Exception e) {
            return String.format("(%d chars)", response.length());
        }
    }

    public boolean isRegistration() {
        return true;
    }

    @Override
    public String describeState() {
        // Prefixes the parent's description so logs show which subclass is active.
        return String.format("WebRegisterUserActivity>%s", super.describeState());
    }
}
