package com.renrovo.passenger.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.renrovo.passenger.service.TrackerService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the phone and its system around the app under Robolectric: it starts the activities the
 * app asks for and reveals the one below when the top finishes, runs the services and due alarms,
 * lets background work finish, takes the user's taps and typing, and reads the screen as text.
 */
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final List<Context> everStarted = new ArrayList<>(List.of(app));
    /** Intents for other apps (dialler, settings), which this phone only records. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    private int toastsSeen;

    /** Background tasks run one at a time in the order they were started, so a run goes the same way each time. */
    private final ThreadPoolExecutor background = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

    public Phone() {
        // A phone without Google Play services refuses the advertising-id binding the Facebook SDK asks for.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Every phone has an Android ID of its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
    }

    /** The phone's geocoder names every point, as a phone with a geocoding service does (robolectric.properties gives it to every run). */
    @Implements(Geocoder.class)
    public static class NamingGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, String.format(Locale.US, "Street at %.4f, %.4f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }

    public Activity launch(Class<? extends Activity> activityClass) {
        activities.push(show(Robolectric.buildActivity(activityClass, new Intent(app, activityClass)).setup()));
        settle();
        return top();
    }

    /** The user closes the app and opens it again; its stored data stays. */
    public Activity restart(Class<? extends Activity> activityClass) {
        for (Activity activity : new ArrayList<>(activities).stream().map(ActivityController::get).toList()) {
            activity.finish();
        }
        settle();
        return launch(activityClass);
    }

    /** The window manager's part: the activity's window has the focus. */
    private ActivityController<? extends Activity> show(ActivityController<? extends Activity> controller) {
        if (!everStarted.contains(controller.get())) {
            everStarted.add(controller.get());
        }
        return controller.windowFocusChanged(true);
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** Lets everything that is due run until the app is quiet: background tasks, main-looper messages, started activities and services, finished activities. */
    public void settle() {
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = background.getActiveCount() > 0 || !background.getQueue().isEmpty();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            busy |= startActivities() | runServices() | closeFinished();
            quiet = busy ? 0 : quiet + 1;
            sleep(busy ? 20 : 5);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean startActivities() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return false;
        }
        ComponentName component = intent.getComponent();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            System.out.println("(the phone asks the user to allow " + String.join(", ",
                    intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ": allow or deny)");
            return true;
        }
        if (component == null) {
            outsideIntents.add(intent);
            System.out.println("(the phone hands to another app: " + intent + ")");
            return true;
        }
        try {
            Class<? extends Activity> activityClass = Class.forName(component.getClassName()).asSubclass(Activity.class);
            boolean running = activities.stream().anyMatch(controller -> controller.get().getClass() == activityClass);
            if (running && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                // The running instance and all above it close; a new one takes its place.
                for (ActivityController<? extends Activity> controller : activities) {
                    controller.get().finish();
                    if (controller.get().getClass() == activityClass) {
                        break;
                    }
                }
                closeFinished();
            }
            if (!activities.isEmpty() && !top().isFinishing()) {
                activities.peek().pause().stop();
            }
            activities.push(show(Robolectric.buildActivity(activityClass, intent).setup()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private boolean runServices() {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        Robolectric.buildIntentService(TrackerService.class, intent).create().handleIntent().destroy();
        return true;
    }

    private boolean closeFinished() {
        boolean changed = false;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == activities.peek();
                if (wasTop) {
                    controller.pause();
                }
                controller.stop().destroy();
                activities.remove(controller);
                if (wasTop && !activities.isEmpty()) {
                    show(activities.peek().restart().resume());
                }
                changed = true;
            }
        }
        return changed;
    }

    /** Time passes for real (the app times its tries with the system clock), and each alarm fires when it comes due. */
    public void waitSeconds(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            sleep(Math.min(500, end - System.currentTimeMillis()));
            fireAlarms(System.currentTimeMillis());
        }
    }

    /** Fires the alarms due by the given wall-clock time, then lets their work run. */
    public void fireAlarms(long now) {
        // Each activity has an AlarmManager of its own here, and the app schedules through its activities, closed ones too.
        for (Context context : everStarted) {
            ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
                if (alarm.triggerAtTime <= now) {
                    alarms.fireAlarm(alarm);
                }
            }
        }
        settle();
    }

    // ---- the user's input ----

    /** What the screen shows under that id or text, topmost window first. */
    public View find(String idOrText) {
        return find(windows(), idOrText);
    }

    /** Only the top window takes the user's input: the dialog that is up, else the top activity. */
    private View findTouchable(String idOrText) {
        List<View> roots = windows();
        return find(roots.subList(Math.max(0, roots.size() - 1), roots.size()), idOrText);
    }

    private View find(List<View> roots, String idOrText) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), idOrText);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("Nothing on the screen is called " + idOrText);
    }

    private View find(View view, String idOrText) {
        if (!view.isShown()) {
            return null;
        }
        if (idOrText.equals(idName(view)) || (view instanceof TextView
                && idOrText.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), idOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger's tap: a row of a list is clicked as a list item, anything else gets the touch down and up. */
    public void tap(String idOrText) {
        View view = findTouchable(idOrText);
        View row = view;
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        if (row.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            while (!view.isClickable() && view.getParent() instanceof View && ((View) view.getParent()).isClickable()) {
                view = (View) view.getParent();
            }
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        settle();
    }

    /** Types the text one key at a time, so watchers and suggestions react as they do to a user. */
    public void type(String id, String text) {
        EditText field = (EditText) findTouchable(id);
        field.requestFocus();
        field.setText("");
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
            settle();
        }
        // Robolectric draws no window, so the box that filtered its suggestions is shown them here, as a visible window would.
        if (field instanceof AutoCompleteTextView && ((AutoCompleteTextView) field).getAdapter() != null
                && ((AutoCompleteTextView) field).getAdapter().getCount() > 0 && ((AutoCompleteTextView) field).enoughToFilter()) {
            ((AutoCompleteTextView) field).showDropDown();
        }
    }

    /** Picks suggestion number n (from 1) of the shown drop-down. */
    public void pick(int n) {
        for (View root : windows()) {
            AutoCompleteTextView box = findSuggesting(root);
            if (box != null) {
                box.showDropDown();
                // Robolectric lays out no pop-up window, so its list is laid out here, as the window would.
                ListPopupWindow popup = ReflectionHelpers.getField(box, "mPopup");
                ListView list = popup.getListView();
                list.measure(View.MeasureSpec.makeMeasureSpec(box.getWidth() > 0 ? box.getWidth() : 480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
                list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
                popup.performItemClick(n - 1);
                settle();
                return;
            }
        }
        throw new IllegalStateException("No suggestions are shown");
    }

    private AutoCompleteTextView findSuggesting(View view) {
        if (view instanceof AutoCompleteTextView && view.isShown() && ((AutoCompleteTextView) view).getAdapter() != null) {
            return (AutoCompleteTextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AutoCompleteTextView found = findSuggesting(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle();
    }

    /** Answers the app's last permission request as the user would. */
    public void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The answer comes back the way the system's permission screen sends it, which also ends the request.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(top()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        settle();
    }

    /** The finger drags the map until its centre is over the point; the camera moves as for any gesture. */
    public void drag(double lat, double lng) {
        ((MapView) findTouchable("mapview")).getMapAsync(map -> map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lng), map.getCameraPosition() == null ? 15f : map.getCameraPosition().zoom)));
        settle();
    }

    /**
     * The phone is now at the point. Its GPS keeps reporting where it is, so a fix that comes
     * sooner than the app's update interval allows reaches the app once that interval has passed.
     */
    public void setLocation(double lat, double lng) {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        reportFix(gps, lat, lng);
        long interval = gps.getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .mapToLong(android.location.LocationRequest::getIntervalMillis).max().orElse(0);
        if (interval > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval));
            reportFix(gps, lat, lng);
        }
        settle();
    }

    private static void reportFix(ShadowLocationManager gps, double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
    }

    public void setLocationEnabled(boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
    }

    public void setOnline(boolean online) {
        NetworkInfo network = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /**
     * The login page in the WebView: posts the e-mail and password typed on the login screen to
     * the server's form, then, as the page's script does, hands the code to the app's bridge, or
     * reports the page's error.
     */
    public void submitLoginPage(String server) throws Exception {
        String code = loginCode(server, ((TextView) find("et_mobile")).getText().toString(),
                ((TextView) find("et_password")).getText().toString());
        if (code != null) {
            callLoginBridge("processContent", String.class, code);
        } else {
            callLoginBridge("isError", boolean.class, true);
        }
    }

    /** The login form's post: the code the server's page holds for these credentials, or null when it refuses them. */
    public static String loginCode(String server, String email, String password) throws Exception {
        String page = http("POST", server + "/passenger/oauth2/auth", "username=" + URLEncoder.encode(email, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8") + "&response_type=code&client_id=YOUR_CLIENT_ID");
        Matcher code = Pattern.compile("name=\"code\" value=\"([^\"]+)\"").matcher(page);
        return code.find() ? code.group(1) : null;
    }

    /** Calls the login WebView's script bridge as the page's script does. */
    public void callLoginBridge(String name, Class<?> type, Object arg) throws Exception {
        Object bridge = shadowOf((WebView) find("loginWebView")).getJavascriptInterface("INTERFACE");
        Method method = bridge.getClass().getDeclaredMethod(name, type);
        method.setAccessible(true);
        method.invoke(bridge, arg);
        settle();
    }

    /** A plain HTTP request, as another program (the rider's app, the login page) makes it. */
    public static String http(String method, String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString("UTF-8");
    }

    // ---- the screen ----

    /** The dialogs shown over the top activity, bottom first; those of other activities are not on the screen. */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && dialog.getWindow() != null && owner == top()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** The top activity's window and the dialogs shown over it, bottom first. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** What the screen shows, as lines of text: each visible view with an id or text, then new toasts. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (top() == null) {
            return "(the app is closed)\n";
        }
        out.append("== ").append(top().getClass().getSimpleName()).append(" ==\n");
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                out.append("-- dialog --\n");
            }
            describe(roots.get(i), out);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast: ").append((Object) ReflectionHelpers.getField(shadowOf(toasts.get(toastsSeen)), "text")).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        String line = null;
        if (view instanceof MapView) {
            line = String.valueOf(view.getContentDescription());
        } else if (view instanceof RatingBar) {
            line = "rating " + ((RatingBar) view).getRating();
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            line = "[" + field.getText() + "]" + (field.length() == 0 && field.getHint() != null ? " (" + field.getHint() + ")" : "")
                    + (field.getError() != null ? "  ! " + field.getError() : "");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            line = (view.isClickable() ? "<" + text.getText() + ">" : "\"" + text.getText() + "\"")
                    + (view.isEnabled() ? "" : " (disabled)") + (view instanceof Checkable && ((Checkable) view).isChecked() ? " (on)" : "");
        } else if (view instanceof ImageView && id != null) {
            line = "(image)";
        }
        if (line != null && (id != null || !(line.startsWith("(")))) {
            out.append(id == null ? "" : id + ": ").append(line).append('\n');
        }
        if (view instanceof ViewGroup && !(view instanceof MapView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
        if (view instanceof AutoCompleteTextView && ((AutoCompleteTextView) view).isPopupShowing()) {
            android.widget.ListAdapter adapter = ((AutoCompleteTextView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                out.append("  suggestion ").append(i + 1).append(": ")
                        .append(adapter.getItem(i) instanceof java.util.Map ? ((java.util.Map<?, ?>) adapter.getItem(i)).get("description")
                                : adapter.getItem(i)).append('\n');
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() <= 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
