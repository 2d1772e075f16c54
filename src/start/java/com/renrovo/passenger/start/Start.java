/*
 * Runs an interactive session as a JUnit test: it opens LoginActivity on a Phone, then reads
 * standard input line by line and hands each command's first word either to a Phone call or to a
 * POST against the server's /standin endpoints. After each handled command it prints the screen
 * again. Blank and # lines are skipped silently, and an unknown word reprints the help without the
 * screen. A RuntimeException from any command is printed after "!", and the loop goes on.
 */
package com.renrovo.passenger.start;

import com.renrovo.passenger.LoginActivity;
import com.renrovo.passenger.rest.RestApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher activity on the Robolectric phone, prints what the screen shows, and
 * then takes the user's actions from standard input, one a line, printing the screen after each.
 * Run through JUnit (see README); the server is the renrovo.server system property.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String HELP = "commands: screen | restart | tap <id or text> | type <id> <text> | pick <n> | back\n"
            + "  | allow | deny | gps <lat> <lng> | drag <lat> <lng> | location on|off | online | offline | wait <seconds>\n"
            + "  | page (the login page posts the typed e-mail and password) | rider <accept|onboard|complete|cancel|miss> [km minutes]\n"
            + "  | expire <voucher> | quit";

    @Test
    public void run() throws Exception {
        // Read once at start; with the property unset this is empty, so page, rider and expire
        // build paths with no host.
        String server = System.getProperty(RestApi.SERVER_PROPERTY, "");
        Phone phone = new Phone();
        phone.launch(LoginActivity.class);
        System.out.println(HELP);
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // At most three pieces, so the third keeps the rest of the line with its spaces: "type
            // et_name Ravi Shankar" gives ["type", "et_name", "Ravi Shankar"].
            String[] words = line.trim().split("\\s+", 3);
            // A blank line trims to "" and splits to [""], so it lands here too.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                switch (words[0]) {
                    case "quit": return;
                    case "screen": break;
                    case "restart": phone.restart(LoginActivity.class); break;
                    // Cut from the line rather than from words, so a target with spaces stays
                    // whole: "tap Log in" taps "Log in".
                    case "tap": phone.tap(line.trim().substring(4).trim()); break;
                    case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "pick": phone.pick(Integer.parseInt(words[1])); break;
                    case "back": phone.back(); break;
                    case "allow": phone.answerPermission(true); break;
                    case "deny": phone.answerPermission(false); break;
                    case "gps": phone.setLocation(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
                    case "drag": phone.drag(Double.parseDouble(words[1]), Double.parseDouble(words[2])); break;
                    case "location": phone.setLocationEnabled(words[1].equals("on")); break;
                    case "online": phone.setOnline(true); break;
                    case "offline": phone.setOnline(false); break;
                    case "wait": phone.waitSeconds(Integer.parseInt(words[1])); break;
                    case "page": phone.submitLoginPage(server); break;
                    case "rider":
                        // "rider complete 12 30" has words[2] = "12 30", giving
                        // "?km=12&minutes=30"; with only an action there is no query.
                        String query = words.length > 2 ? "?km=" + words[2].replace(" ", "&minutes=") : "";
                        System.out.println(Phone.http("POST", server + "/standin/bookings/latest/" + words[1] + query, ""));
                        break;
                    case "expire":
                        System.out.println(Phone.http("POST", server + "/standin/vouchers/" + words[1] + "/expire", ""));
                        break;
                    // continue, not break, so the screen is not printed after the help.
                    default: System.out.println(HELP); continue;
                }
            } catch (RuntimeException e) {
                // Bad numbers and missing words (NumberFormatException,
                // ArrayIndexOutOfBoundsException) land here, and the screen below is still
                // printed.
                System.out.println("! " + e);
            }
            System.out.print(phone.screen());
        }
    }
}
