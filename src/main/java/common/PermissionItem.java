package common;

/**
 * One row of the permission screen: the permission, the string that explains it, whether the
 * app needs it, and whether it is granted on a settings page instead of the runtime dialog.
 */
public class PermissionItem {

    public String permission;
    public int detailStringRes;
    public boolean required;
    public boolean needsSettings;

    public PermissionItem(String permission, int detailStringRes, boolean required) {
        // needsSettings defaults to false, so the runtime dialog is used.
        this(permission, detailStringRes, required, false);
    }

    public PermissionItem(String permission, int detailStringRes, boolean required, boolean needsSettings) {
        this.permission = permission;
        this.detailStringRes = detailStringRes;
        this.required = required;
        this.needsSettings = needsSettings;
    }
}
