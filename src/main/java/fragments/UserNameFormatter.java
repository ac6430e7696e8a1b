package fragments;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.ooi.LogonOrganization;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.User;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Names, organizations, membership tier and permissions of a community user. */
public final class UserNameFormatter {

    private static final int LEVEL_PRO_PLUS = 2;

    private UserNameFormatter() {
    }

    private static String trimmed(@Nullable String s) {
        return s == null ? "" : s.trim();
    }

    /** The user's display name; null for no user or an empty name. */
    @Nullable
    public static String format(@Nullable User user) {
        String name = user == null ? "" : trimmed(user.getTitle());
        return name.isEmpty() ? null : name;
    }

    /** The first word of the display name, e.g. "Anna" for "Anna Berger". */
    @Nullable
    public static String formatShort(@Nullable User user) {
        String name = format(user);
        return name == null ? null : name.split("\\s+")[0];
    }

    /** The full name usable as a file name: letters, digits, '-' and '_' only. */
    public static String formatName(@Nullable User user) {
        String name = format(user);
        return name == null ? "user" : name.replaceAll("[^\\p{L}\\p{N}_-]+", "_");
    }

    @Nullable
    public static LogonOrganization findOrganization(User user, String organizationId) {
        if (user.getLogonOrganizations() == null) return null;
        for (LogonOrganization organization : user.getLogonOrganizations()) {
            if (organizationId.equals(organization.getId())) return organization;
        }
        return null;
    }

    public static boolean isProPlus(@Nullable User.Membership membership) {
        return membership != null && membership.getLevel() >= LEVEL_PRO_PLUS;
    }

    /** The permissions for content of [type] that any of the user's organizations grants. */
    public static Set<Permission> getPermissions(@Nullable User user, OoiType type) {
        Set<Permission> result = EnumSet.noneOf(Permission.class);
        if (user == null || user.getLogonOrganizations() == null) return result;
        for (LogonOrganization organization : user.getLogonOrganizations()) {
            List<Permission> granted = organization.getPermissions() != null ? organization.getPermissions().get(type.mRawValue) : null;
            if (granted != null) result.addAll(granted);
        }
        return result;
    }
}
