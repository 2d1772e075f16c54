// Stand-in for the support library's FragmentCompat (support-v13), which no registry here serves:
// only the permission-result callback interface the app implements.
package android.support.v13.app;

public class FragmentCompat {

    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
