// Stand-in for TedPermission 2.x (com.gun0912.tedpermission), written for this project,
// with only the members the app calls.
package com.gun0912.tedpermission;

import java.util.ArrayList;

/**
 * Result of a TedPermission check: either every permission is granted, or the list of those
 * that are still denied.
 */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
