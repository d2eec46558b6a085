/*
 * Wraps Android runtime permission requests for one activity and reports the outcome through a
 * Callback. A caller runs initPermission, which adds the requested permissions to an accumulated
 * list and stores the request code. On API 23 and above it then finds the permissions not yet
 * granted and either reports them at once or shows an explanatory dialog before asking the system
 * for them. The activity must forward its onRequestPermissionsResult to this object, which matches
 * the stored code and turns the grant array into a success or failure callback. Static helpers map
 * denied permissions to messages, test for base permissions and join arrays.
 */
package com.alsatro.fms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PermissionUtil {

    /**
     * Stays -1 until initPermission stores a code, and each later call replaces it; results
     * carrying any other code are ignored.
     */
    protected int mPermissionsRequestCode = -1;
    /**
     * Grows with every initPermission call through concat, so permissions from earlier calls are
     * checked again later; duplicates are kept.
     */
    protected String[] mRequestPermissionList = {};

    protected Activity mActivity;
    protected Callback mCallback;

    public PermissionUtil(Activity activity, Callback callback) {
        mActivity = activity;
        mCallback = callback;
    }



    /**
     * Maps each permission to a group message and skips permissions not listed, then keeps unique
     * messages in first-seen order. For example, READ and WRITE_EXTERNAL_STORAGE plus CAMERA give
     * two messages, storage then camera, and an empty input gives an empty list.
     */
    public static List<String> getFailMsg(List<String> permissions) {
        List<String> failMsgs = new ArrayList<>();
        List<String> tmp = new ArrayList<>();
        for (int i = 0; i < permissions.size(); i++) {
            String perm = permissions.get(i);
            switch (perm) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    failMsgs.add("Permission denied: storage");
                    break;
                case Manifest.permission.INTERNET:
                case Manifest.permission.ACCESS_NETWORK_STATE:
                case Manifest.permission.ACCESS_WIFI_STATE:
                    failMsgs.add("Permission denied: internet");
                    break;

                case Manifest.permission.ACCESS_COARSE_LOCATION:
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    failMsgs.add("Permission denied: location");
                    break;

                case Manifest.permission.READ_PHONE_STATE:
                    failMsgs.add("Permission denied: phone state");
                    break;

                case Manifest.permission.CAMERA:
                    failMsgs.add("Permission denied: camera");
                    break;

                case Manifest.permission.SEND_SMS:
                case Manifest.permission.RECEIVE_SMS:
                case Manifest.permission.READ_SMS:
                    failMsgs.add("Permission denied: SMS");
                    break;
            }

        }
        // remove duplicate messages while keeping their order
        Set<String> set = new LinkedHashSet<>();
        set.addAll(failMsgs);

        failMsgs.clear();
        failMsgs.addAll(set);

        return failMsgs;
    }

    /**
     * Returns true only when none of the eight listed permissions appears in the argument. A
     * failure list holding only CAMERA yields true, one holding INTERNET yields false, and an
     * empty list yields true.
     */
    public static boolean checkBasePermission(List<String> permissions) {
        List<String> neededPermission = new ArrayList<>();
        neededPermission.add(Manifest.permission.ACCESS_NETWORK_STATE);
        neededPermission.add(Manifest.permission.ACCESS_WIFI_STATE);
        neededPermission.add(Manifest.permission.INTERNET);
        neededPermission.add(Manifest.permission.READ_PHONE_STATE);
        neededPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        neededPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        neededPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        neededPermission.add(Manifest.permission.ACCESS_FINE_LOCATION);
        
        // retainAll leaves only the listed permissions that also occur in the argument, so any
        // survivor means a base permission is missing.
        neededPermission.retainAll(permissions);
        return neededPermission.size() <= 0;
    }

    /**
     * Same as the three-argument form with the explanatory dialog enabled.
     */
    public void initPermission(String[] requestPermissionList, int requestCode) {
        initPermission(requestPermissionList, requestCode, true);
    }

    /**
     * Below API 23 the code and list are stored but the callback is never invoked. With dialogTip
     * false, missing permissions are reported through the callback instead of being requested,
     * which leaves the next step to the caller.
     */
    public void initPermission(String[] requestPermissionList, int requestCode, boolean dialogTip) {
        // Appends rather than replaces, so the check below also covers permissions from earlier
        // calls.
        mRequestPermissionList = concat(mRequestPermissionList, requestPermissionList);
        mPermissionsRequestCode = requestCode;

        // check permission by build version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Holds every accumulated permission not granted to the activity, in list order.
            List<String> failPermission = getFailPermission();

            if (!failPermission.isEmpty()) {
                if (dialogTip) {

                    showDialogTipUserRequestPermission(failPermission, "Please allow all permissions for normal use");
                } else {
                    returnFailPermission(failPermission);
                }
            } else {
                // Everything is already held, so success is reported with a null list, unlike the
                // system-result path, which passes the whole requested list.
                if (mCallback != null) {
                    mCallback.requestPermissionResult(true, null);
                }
            }
        }
    }

    private List<String> getFailPermission() {
        List<String> failPermission = new ArrayList<>();

        for (int i = 0; i < mRequestPermissionList.length; i++) {
            if (ContextCompat.checkSelfPermission(mActivity, mRequestPermissionList[i]) != PackageManager.PERMISSION_GRANTED) {
                failPermission.add(mRequestPermissionList[i]);
            }
        }

        return failPermission;
    }

    private void returnFailPermission(List<String> failPermission) {
        if (mCallback != null) {
            mCallback.requestPermissionResult(false, failPermission);
        }
    }

    /**
     * OK dismisses the dialog and starts the system request for permissionList. Cancel reports
     * failure with a null list, so the caller cannot tell which permissions were missing.
     */
    private void showDialogTipUserRequestPermission(final List<String> permissionList, String tip) {

        new AlertDialog.Builder(mActivity)
            .setMessage(tip)
            .setPositiveButton(mActivity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    startRequestPermission(permissionList);
                }
            })
            .setNegativeButton(mActivity.getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mCallback != null) mCallback.requestPermissionResult(false, null);
                }
            })
            .show();
    }

    /**
     * An empty list reports success without a system round trip. When reached from initPermission
     * the list is not empty, because the dialog only opens for missing permissions.
     */
    private void startRequestPermission(List<String> permissionList) {
        if (!permissionList.isEmpty()) {
            final String[] requestPermission = permissionList.toArray(new String[permissionList.size()]);

            // The answer arrives later in the activity's onRequestPermissionsResult, which must
            // pass it to the method below for the callback to fire.
            ActivityCompat.requestPermissions(mActivity, requestPermission, mPermissionsRequestCode);
        } else {

            if (mCallback != null) mCallback.requestPermissionResult(true, null);
        }
    }

    /**
     * Results with a different request code, or on versions below M, are dropped without any
     * callback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == mPermissionsRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (grantResults.length > 0) {
                List<String> permissionList = new ArrayList<>();

                // Treats permissions and grantResults as parallel arrays, index for index, as the
                // platform delivers them.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Log.d("Permissions", "Permissions : Fail"
                            + permissions[i]);
                        permissionList.add(permissions[i]);
                    }
                }
                if (mCallback != null) {
                    if (permissionList.size() > 0) {
                        mCallback.requestPermissionResult(false, permissionList);
                    } else {
                        // On a full grant the callback receives the whole accumulated request
                        // list, not only the permissions granted in this round.
                        mCallback.requestPermissionResult(true, Arrays.asList(mRequestPermissionList));
                    }
                }
            } else if (mCallback != null) {
                // An interrupted request gives empty results: it counts as refused.
                mCallback.requestPermissionResult(false, Arrays.asList(permissions));
            }
        }
    }

    /**
     * Returns a new array with A's elements followed by B's; for example, {x} and {y, z} give {x,
     * y, z}. Neither argument may be null.
     */
    public static String[] concat(String[] A, String[] B) {
        String[] C = new String[A.length + B.length];
        System.arraycopy(A, 0, C, 0, A.length);
        System.arraycopy(B, 0, C, A.length, B.length);

        return C;
    }

    public interface Callback {

        /**
         * success is true when nothing is missing. failPermission is null on an immediate success
         * or on Cancel, and otherwise lists the permissions that were refused.
         */
        void requestPermissionResult(Boolean success, List<String> failPermission);
    }
}
