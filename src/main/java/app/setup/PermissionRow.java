package app.setup;

import java.util.Arrays;

public final class PermissionRow {
    public final int label;
    /**
     * The array is stored as given, not copied. Changing its contents later changes equals and
     * hashCode, which breaks lookups in hashed collections.
     */
    public final String[] permissions;
    public final boolean isRequired;

    public PermissionRow(int label, String[] permissions, boolean isRequired) {
        this.label = label;
        this.permissions = permissions;
        this.isRequired = isRequired;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PermissionRow)) {
            return false;
        }
        PermissionRow other = (PermissionRow) obj;
        if (this.label != other.label) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(permissions, other.permissions)) {
            return false;
        }
        return isRequired == other.isRequired;
    }

    @Override
    public final int hashCode() {
        // Example: label 1, Arrays.hashCode 0 and isRequired true give (1*31 + 0)*31 + 1231 =
        // 2192.
        int result = (Integer.hashCode(label) * 31 + Arrays.hashCode(permissions)) * 31;
        return Boolean.hashCode(isRequired) + result;
    }

    @Override
    public final String toString() {
        String s = Arrays.toString(permissions);
        return "PermissionRow(label=" + label + ", permissions=" + s + ", isRequired=" + isRequired + ")";
    }
}
