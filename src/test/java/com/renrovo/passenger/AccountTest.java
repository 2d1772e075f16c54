package com.renrovo.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.WindowManager;

import com.renrovo.passenger.db.DbHelper;
import com.renrovo.passenger.utils.CommonMethods;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in and the forgotten password. */
public class AccountTest extends AppTest {

    /**
     * Returns the first non-space word after the last match of the pattern, so the newest message
     * wins when several were printed. The pattern is used as a regex unescaped. If nothing
     * matches, it fails with the whole printed text as the message.
     */
    private static String lastNumberIn(String printed, String after) {
        Matcher matcher = Pattern.compile(after + "\\s*(\\S+)").matcher(printed);
        String last = null;
        while (matcher.find()) {
            last = matcher.group(1);
        }
        assertNotNull(printed, last);
        return last;
    }

    @Test
    public void signUpSendsTheOtpAndCreatesTheAccount() throws Exception {
        phone.launch(LoginActivity.class);
        // Nine digits, one short, must be refused before any OTP is sent.
        phone.type("et_mobile", "912345678");
        phone.tap("btnRegistration");
        assertShows("! Please enter a valid mobile number");

        phone.type("et_mobile", "9123456780");
        String sms = printedBy(() -> { phone.tap("btnRegistration"); return null; });
        String otp = lastNumberIn(sms, "OTP is");
        // Picks a code that cannot equal the real one: 111111 when the real OTP happens to be
        // 000000, otherwise 000000.
        phone.type("et_otp", "000000".equals(otp) ? "111111" : "000000");
        phone.type("et_name", "Ravi Shankar");
        phone.type("et_email", "ravi@example.com");
        phone.type("et_password", "secret99");
        phone.tap("btnRegister");
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());

        phone.type("et_otp", otp);
        phone.tap("btnRegister");
        assertShows("btnLogin: <Log in>", "btn_forgot_password");
        // The account exists only if the server now hands out a code for these credentials.
        assertNotNull(loginCode("ravi@example.com", "secret99"));
    }

    @Test
    public void loginChecksTheFieldsAndTheCodeFromThePageOpensTheMainScreen() throws Exception {
        phone.launch(LoginActivity.class);
        phone.tap("btn_login");
        // A missing @ and a four-character password are both reported on the same tap.
        phone.type("et_mobile", "asha.example.com");
        phone.type("et_password", "abcd");
        phone.tap("btnLogin");
        assertShows("! Please enter valid email id", "! Password should be more than 4 characters");

        phone.type("et_mobile", "asha@example.com");
        phone.type("et_password", "secret1");
        String printed = printedBy(() -> { phone.tap("btnLogin"); return null; });
        // The server prints the registration line, which must carry this device's ANDROID_ID.
        assertTrue(printed, printed.contains("Device " + Settings.Secure.getString(phone.app.getContentResolver(),
                Settings.Secure.ANDROID_ID) + " registered for asha@example.com"));
        // A code the server never issued must fail and leave no access token stored.
        phone.callLoginBridge("processContent", String.class, "made-up-code");
        assertShows("! Could not log in. Please try again.");
        assertNull(CommonMethods.getUserAccessToken(phone.app).getAccessToken());

        phone.tap("btnLogin");
        phone.callLoginBridge("processContent", String.class, loginCode("asha@example.com", "secret1"));
        assertTrue(phone.top() instanceof Master_Activity);
        assertNotNull(CommonMethods.getUserAccessToken(phone.app).getAccessToken());
        // Logging in also fills the local database with cities from the server seed.
        assertEquals("Bengaluru", DbHelper.get(phone.app).getCities().get(0).getName());
        phone.tap("sliding_menu_btn");
        assertShows("txtName: \"Asha \"", "txtPhone: \"9876543210\"");
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheTemporaryOne() throws Exception {
        phone.launch(LoginActivity.class);
        phone.tap("btn_login");
        phone.tap("btn_forgot_password");
        phone.type("et_email", "asha@example.com");
        String mail = printedBy(() -> { phone.tap("btn_reset"); return null; });
        // The temporary password is read from the mail the server printed.
        String temporary = lastNumberIn(mail, "password is");

        phone.type("et_temp_password", "wrong-one");
        phone.type("et_new_password", "newsecret");
        phone.tap("btn_login");
        assertShows("! Invalid temporary password");

        phone.type("et_temp_password", temporary);
        phone.tap("btn_login");
        assertShows("Success !");
        // The success screen must not leave FLAG_KEEP_SCREEN_ON set on the window.
        assertEquals(0, phone.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        phone.tap("btn_ok");
        assertShows("btnLogin: <Log in>");
        // The new password, not the old one, now logs in.
        assertNotNull(loginCode("asha@example.com", "newsecret"));
    }
}
