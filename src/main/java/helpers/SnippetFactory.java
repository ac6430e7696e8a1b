package helpers;

import android.content.Context;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.LocationSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;

import java.util.Locale;

/** Builds map snippets for things that are not backend content. */
public final class SnippetFactory {
    private SnippetFactory() {
    }

    /** A location snippet at [location], titled with its coordinates ("47.26800, 11.39300"). */
    public static OoiSnippet fromLocation(Context context, ApiLocation location) {
        String title = String.format(Locale.ROOT, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
        return OtherSnippet.builder()
                .id("location:" + title.replace(" ", ""))
                .title(title)
                .point(location)
                .data(LocationSnippetData.builder().ownPosition(false).build())
                .build();
    }
}
